/*
 * Reads the source file at jsonPath as text lines for the FpParquetReader base and converts Spark
 * Rows back into immutable Scala Maps. The constructor passes parquetPath, the write flag, the
 * per-line parse function and the schema on to the base class. Both row conversions go through
 * transferRowToMap, which copies either the requested field names or every schema field into a
 * mutable map. The companion object's factories build readers, defaulting autoWriteToParquet to
 * false.
 */
package com.obsadex.profile.parquet.fp

import org.apache.spark.rdd.{PairRDDFunctions, RDD}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.SparkContext

import scala.collection.mutable
import scala.reflect.ClassTag

/**
  * 这是一个将Json文件读取并以Map的形式保存到Parquet文件的类。Json文件必须已保存到HDFS,否则会抛出异常。
  *
  * @param sc SparkContext对象
  * @param jsonPath 源文件地址(HDFS)
  * @param parquetPath 目标parquet文件地址(HDFS)
  * @param autoWriteToParquet 是否自动向Parquet写入数据
  * @param recordParseFunc  解析函数，用户将源文件的每一行解析并转换为一个Map对象用以生成DataFrame。
  *                         函数的第一个参数为源文件的一行数据，
  *                         第二个参数为需要返回的Map。
  *                         因为spark只能通过StructType生成类型固定的DataFrame，而数据文件经常需要通过条件选择的方式决定哪些字段应该包含到DataFrame中，
  *                         所以用户需要在此函数中，定义此逻辑。
  * @param schema StructType。定义了返回值的Schema，用户提供的recordParseFunc函数中定义的字段必须和Schema一一对应。
  */
class MapFpParquetReader(sc: SparkContext,
                         jsonPath: String,
                         parquetPath: String,
                         autoWriteToParquet: Boolean,
                         recordParseFunc: (String, mutable.Map[String, Any]) => Unit,
                         schema: StructType
                        )(implicit classTag: ClassTag[Map[String, Any]]) extends FpParquetReader[String, Map[String, Any]](
  sc, parquetPath, autoWriteToParquet, recordParseFunc, schema) {

  /**
    * 得到原始数据文件的RDD
    *
    * @return
    */
  override def getOriginRDD: RDD[String] = sc.textFile(jsonPath)

  /**
   * Array columns come back as WrappedArray and are stored as a List. Null values are dropped, so
   * that key is absent from the map rather than mapped to null.
   */
  private def putIntoMap(key: String, value: Any, result: mutable.Map[String, Any]): Unit = {
    value match {
      case wa: mutable.WrappedArray[_] => result.put(key, wa.toList)
      case null =>
      case _ => result.put(key, value)
    }
  }

  /**
   * An empty fields list means every schema field, in schema order. Otherwise only the named
   * fields are read, so the result holds at most fields.size entries.
   */
  private def transferRowToMap(row: Row, fields: List[String]) = {
    val result = mutable.Map[String, Any]()
    if (fields.isEmpty) {
      this.schema.fields.foreach(field => {
        putIntoMap(field.name, row.getAs(field.name), result)
      })
    } else {
      fields.foreach(field => {
        putIntoMap(field, row.getAs(field), result)
      })
    }
    result
  }

  override protected[parquet] def rowRDDToPairGenericRDD(rowRDD: RDD[Row],
                                                         fields: List[String],
                                                         partitionKey: Option[String]) = {
    // partitionKey must be Some, and that column must hold a non-null String in every row. A null
    // value was never put into the map, so result(key) throws for that row.
    new PairRDDFunctions[String, Map[String, Any]](rowRDD.map { row =>
      val result = transferRowToMap(row, fields)
      (result(partitionKey.get).asInstanceOf[String], result.toMap)
    })
  }

  /**
   * Same conversion as the pair variant, but without a key, giving one immutable Map per Row.
   */
  override protected[parquet] def rowRDDToGenericRDD(rowRDD: RDD[Row],
                                                     fields: List[String]) = {
    rowRDD.map { row =>
      transferRowToMap(row, fields).toMap
    }
  }
}

object MapFpParquetReader extends Serializable {
  def apply(sc: SparkContext,
            jsonPath: String,
            parquetPath: String,
            recordParseFunc: (String, mutable.Map[String, Any]) => Unit,
            schema: StructType) = {
    // Defaults autoWriteToParquet to false.
    new MapFpParquetReader(sc, jsonPath, parquetPath, false, recordParseFunc, schema)
  }

  def apply(sc: SparkContext,
            jsonPath: String,
            parquetPath: String,
            autoWriteToParquet: Boolean,
            recordParseFunc: (String, mutable.Map[String, Any]) => Unit,
            schema: StructType) = {
    new MapFpParquetReader(sc, jsonPath, parquetPath, autoWriteToParquet, recordParseFunc, schema)
  }
}
