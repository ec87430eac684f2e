/*
 * Checks that FingerprintFpParquetReader turns three JSON lines into Fingerprint rows and reads
 * them back whole, with only chosen fields, or grouped by smid. Each test builds a reader over a
 * fresh JSON file in a temporary folder and fills a column map per line with parse. Results are
 * compared as tuples sorted by ts, since row order across partitions is not fixed.
 */
package com.obsadex.profile.parquet.fp

import java.io.File

import com.fasterxml.jackson.databind.ObjectMapper
import com.obsadex.profile.parquet.fp.LocalSpark._
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable

object FingerprintFpParquetReaderTest {
  private val mapper = new ObjectMapper()

  /** Sets every Fingerprint column: the line's value, or the type's empty one where the line lacks it. */
  def parse(line: String, record: mutable.Map[String, Any]): Unit = {
    val json = mapper.readTree(line)
    Fingerprint.schema.fields.foreach { field =>
      val value = json.path(field.name)
      record(field.name) = field.dataType match {
        case LongType => value.asLong
        case IntegerType => value.asInt
        case DoubleType => value.asDouble
        case _: ArrayType => value.elements.asScala.map(_.asText).toList
        case _ => value.asText
      }
    }
  }
}

class FingerprintFpParquetReaderTest {
  private val folder = new TemporaryFolder
  @Rule def temporaryFolder: TemporaryFolder = folder

  /**
   * Tuples are in ts order: smid, ts, root, cpu_cnt, apps. The two "a" rows are split by "b", so
   * grouping has rows to move.
   */
  private val expected = List(("a", 1L, 1, 1.5, List("x")), ("b", 2L, 2, 2.5, Nil), ("a", 3L, 3, 3.5, List("y", "z")))

  private def input() = jsonFile(folder, """{"smid":"a","ts":1,"root":1,"cpu_cnt":1.5,"apps":["x"]}""",
    """{"smid":"b","ts":2,"root":2,"cpu_cnt":2.5,"apps":[]}""",
    """{"smid":"a","ts":3,"root":3,"cpu_cnt":3.5,"apps":["y","z"]}""")

  private def values(fps: Array[Fingerprint]) = fps.map(fp => (fp.smid, fp.ts, fp.root, fp.cpu_cnt, fp.apps.toList)).toList

  @Test def readsFingerprintsBackWhole(): Unit = {
    val reader = new FingerprintFpParquetReader(sc, input(), folder.getRoot + "/out.parquet", true,
      FingerprintFpParquetReaderTest.parse, Fingerprint.schema)
    assertEquals(expected, values(reader.getRDD().collect()).sortBy(_._2))
    val grouped = values(reader.getRDD(Some("smid")).collect())
    assertEquals(expected, grouped.sortBy(_._2))
    // Passes only if both "a" rows end up adjacent: a,a,b has two runs for two keys, while a,b,a
    // has three.
    assertGrouped(grouped.map(_._1))
  }

  @Test def readsChosenFieldsAndLeavesTheRestEmpty(): Unit = {
    val reader = new FingerprintFpParquetReader(sc, input(), folder.getRoot + "/out.parquet", true,
      FingerprintFpParquetReaderTest.parse, Fingerprint.schema)
    // Unchosen fields come back as 0 for root and null for apps, in both the plain and the
    // smid-partitioned read.
    val chosen = List(("a", 1L, 0, null), ("b", 2L, 0, null), ("a", 3L, 0, null))
    for (fps <- List(reader.getRDD(List("smid", "ts")), reader.getRDD(List("smid", "ts"), Some("smid"))))
      assertEquals(chosen, fps.collect().map(fp => (fp.smid, fp.ts, fp.root, fp.apps)).toList.sortBy(_._2))
  }

  @Test def applyWritesOnlyWhenAskedWithFingerprintSchema(): Unit = {
    val reader = FingerprintFpParquetReader(sc, input(), folder.getRoot + "/out.parquet", false,
      FingerprintFpParquetReaderTest.parse)
    // With the flag false, nothing is written until writeToParquet is called.
    assertFalse(new File(folder.getRoot, "out.parquet").exists)
    reader.writeToParquet()
    assertEquals(expected, values(reader.getRDD().collect()).sortBy(_._2))
  }
}
