package com.obsadex.profile.parquet.fp

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Example caller: turns a JSON-lines file into Parquet with MapFpParquetReader and prints it back.
 * args(0) is the JSON-lines input file, args(1) the Parquet output directory (which must not exist).
 */
object MapFpParquetReaderExample {
  private val mapper = new ObjectMapper()

  val schema = StructType(Seq(
    StructField("smid", StringType), StructField("os", StringType), StructField("apps", ArrayType(StringType))))

  /** Puts only the keys the line has: apps as a list of strings, the others as text. */
  def parse(line: String, record: mutable.Map[String, Any]): Unit = {
    val json = mapper.readTree(line)
    schema.fieldNames.filter(json.has).foreach { name =>
      val value = json.get(name)
      record(name) = if (value.isArray) value.elements.asScala.map(_.asText).toList else value.asText
    }
  }

  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[*]").setAppName("MapFpParquetReaderExample"))
    try {
      val reader = new MapFpParquetReader(sc, args(0), args(1), true, parse, schema)
      println("all columns:")
      reader.getRDD().collect().foreach(println)
      println("smid and apps:")
      reader.getRDD(List("smid", "apps")).collect().foreach(println)
      println("partitioned by smid:")
      reader.getRDD(Some("smid")).collect().foreach(println)
    } finally sc.stop()
  }
}
