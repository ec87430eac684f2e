/*
 * Reads records of type T from Parquet data, writing that data first on construction when asked.
 * getRDD narrows the schema to the requested fields, and subclass hooks turn the rows into T. With
 * a partition key, records are grouped by key and then flattened.
 */
package com.obsadex.profile.parquet.fp

import com.obsadex.profile.parquet.ParquetReader
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._

import scala.collection.JavaConversions._
import scala.collection.mutable.{ArrayBuffer, Map => MMap}
import scala.reflect.ClassTag

abstract class FpParquetReader[U, T] (@transient sc: SparkContext,
                                    parquetPath: String,
                                    autoWriteToParquet: Boolean,
                                    recordParseFunc: (U, MMap[String, Any]) => Unit,
                                    schema: StructType) (implicit classTag: ClassTag[T])
  extends ParquetReader[U, T](sc, parquetPath, recordParseFunc) {

  if (autoWriteToParquet) writeToParquet()

  override def getRDD(fields: List[String], partitionKey: Option[String]) (implicit classTag: ClassTag[T]): RDD[T] = {
    val rowRDD = getParquetDataFrame(getSchema(fields)).rdd
    // With a key, aggregateByKey gathers each key's records into one buffer, so records with the
    // same key come out next to each other.
    if (partitionKey.isEmpty) rowRDDToGenericRDD(rowRDD, fields)
    else rowRDDToPairGenericRDD(rowRDD, fields, partitionKey)
      .aggregateByKey[ArrayBuffer[T]](ArrayBuffer[T]())((buf, record) => buf += record, (b1, b2) => b1 ++= b2).flatMap(_._2)
  }

  override protected[parquet] def getSchema(fields: List[String]) = {
    // An empty list keeps every column. Requested names missing from the schema are dropped.
    if (fields.isEmpty) schema
    else new StructType(schema.fields.filter(sf => fields.contains(sf.name)))
  }
}
