package com.obsadex.profile.parquet

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Row, SQLContext}

import scala.collection.mutable
import scala.reflect.ClassTag

/**
  * Parent of Parquet Reader.
  *
  * CAUTION:
  * ${recordParseFunc} should be implemented with totally token-in-token-out logic.
  * Nothing better than a singleton of static function.
  */
abstract class ParquetReader[U, T](@transient val sc:SparkContext,
                                   val parquetPath: String,
                                   recordParseFunc: (U, mutable.Map[String, Any]) => Unit) extends Serializable {
  private val sqlContext = new SQLContext(sc)

  /**
    * Get original RDD to be parsed.
    */
  def getOriginRDD: RDD[U]

  /**
    * Get generic RDD for complete dataset.
    */
  def getRDD()
            (implicit classTag: ClassTag[T]): RDD[T] = {
    // Nil selects all fields and None means no partition key.
    getRDD(Nil, None)
  }

  /**
    * Get generic RDD for complete dataset.
    */
  def getRDD(partitionKey: Option[String])
            (implicit classTag: ClassTag[T]): RDD[T] = {
    getRDD(Nil, partitionKey)
  }

  /**
    * Get generic RDD for specific fields.
    */
  def getRDD(fields: List[String])
            (implicit classTag: ClassTag[T]): RDD[T] = {
    getRDD(fields, None)
  }

  /**
    * Get generic RDD for specific fields.
    */
  def getRDD(fields: List[String], partitionKey: Option[String])
            (implicit classTag: ClassTag[T]): RDD[T]

  /**
    * Write structured RDD into parquets.
    */
  final def writeToParquet(): Unit = {

    val rowRDD = makeRowRDD(getOriginRDD)

    // Uses the same full schema as makeRowRDD, so row positions match the columns.
    sqlContext.createDataFrame(rowRDD, getSchema())
      .write
      .parquet(parquetPath)
  }

  /**
    * User declared customized K/V transform logic.
    * Offer key according to specified field name.
    */
  protected[parquet] def rowRDDToPairGenericRDD(rowRDD: RDD[Row], fields: List[String] = Nil, partitionKey: Option[String]): org.apache.spark.rdd.PairRDDFunctions[String, T]

  /**
    * User declared customized transform logic.
    */
  protected[parquet] def rowRDDToGenericRDD(rowRDD: RDD[Row], fields: List[String] = Nil): RDD[T]

  /**
    * Load related columns from parquet file
    */
  final protected[parquet] def getParquetDataFrame(schema: StructType) = {
    sqlContext.read.schema(schema).parquet(parquetPath)
  }

  /**
    * User declared schema.
    */
  protected[parquet] def getSchema(fields: List[String] = Nil): StructType

  /**
    * Parse and extract records according to schema.
    */
  private def makeRowRDD(originRDD: RDD[U]): RDD[Row] = {

    // This closure runs on executors and uses recordParseFunc and getSchema(), so the reader
    // itself is serialized; sc is @transient and is not shipped.
    originRDD.map{ record =>
      // A new map for each record keeps values from one record out of the next.
      val maps = mutable.Map[String, Any]()
      recordParseFunc(record, maps)
      // Values are placed in the order of getSchema() fields, and a field the parser did not set
      // becomes null. A record that yields no fields gives an empty Row, which the filter below
      // drops.
      if (maps.nonEmpty) Row(getSchema().fields.map(field => maps.getOrElse(field.name, null)):_*)
      else Row()
    }.filter(_.length != 0)
  }
}
