/*
 * Checks MapFpParquetReader with the example's parse and schema. Records come back as maps holding
 * only the keys their line had, and lines with no schema key are dropped. Reads can also pick
 * columns or group by smid.
 */
package com.obsadex.profile.parquet.fp

import java.io.File

import com.obsadex.profile.parquet.fp.LocalSpark._
import com.obsadex.profile.parquet.fp.MapFpParquetReaderExample.{parse, schema}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class MapFpParquetReaderTest {
  private val folder = new TemporaryFolder
  @Rule def temporaryFolder: TemporaryFolder = folder

  private val records = Set[Map[String, Any]](
    Map("smid" -> "a", "os" -> "android", "apps" -> List("x", "y")),
    Map("smid" -> "b", "os" -> "ios"),
    Map("smid" -> "a", "apps" -> Nil))

  private def reader() = {
    // The {"other":1} line has no schema key, so parse fills nothing and the reader yields three
    // records from four lines.
    val json = jsonFile(folder, """{"smid":"a","os":"android","apps":["x","y"]}""", """{"smid":"b","os":"ios"}""",
      """{"other":1}""", """{"smid":"a","apps":[]}""")
    new MapFpParquetReader(sc, json, folder.getRoot + "/out.parquet", true, parse, schema)
  }

  @Test def writesAtConstructionOnlyWhenAsked(): Unit = {
    reader()
    // Spark writes _SUCCESS only after the job finishes, so its presence shows the constructor
    // wrote the output.
    assertTrue(new File(folder.getRoot, "out.parquet/_SUCCESS").exists)
    val later = MapFpParquetReader(sc, folder.getRoot + "/in.json", folder.getRoot + "/later.parquet", parse, schema)
    assertFalse(new File(folder.getRoot, "later.parquet").exists)
    later.writeToParquet()
    assertEquals(records, later.getRDD().collect().toSet)
  }

  @Test def readsAllColumnsLeavingOutMissingOnesAndDroppingEmptyLines(): Unit = {
    val read = reader().getRDD().collect()
    assertEquals(3, read.length)
    assertEquals(records, read.toSet)
    assertTrue(read.flatMap(_.get("apps")).forall(_.isInstanceOf[List[_]]))
  }

  @Test def readsChosenFields(): Unit =
    // Each expected map loses os; for example, b's record becomes just smid b.
    assertEquals(records.map(_ - "os"), reader().getRDD(List("smid", "apps")).collect().toSet)

  @Test def groupsByPartitionKey(): Unit = {
    val read = reader().getRDD(Some("smid")).collect()
    assertEquals(3, read.length)
    assertEquals(records, read.toSet)
    assertGrouped(read.map(_("smid").toString))
  }
}
