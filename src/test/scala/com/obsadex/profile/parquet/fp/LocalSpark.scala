package com.obsadex.profile.parquet.fp

import java.nio.file.Files

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder

import scala.collection.JavaConverters._

/** The tests' shared local context, input files and checks. */
object LocalSpark {
  lazy val sc: SparkContext = SparkContext.getOrCreate(new SparkConf().setMaster("local[2]").setAppName("tests"))

  def jsonFile(folder: TemporaryFolder, lines: String*): String =
    Files.write(folder.newFile("in.json").toPath, lines.asJava).toString

  /** Equal keys stand next to each other: as many runs of a key as distinct keys. */
  def assertGrouped(keys: Seq[String]): Unit =
    assertEquals(keys.distinct.size, keys.zip(keys.tail).count { case (a, b) => a != b } + 1)
}
