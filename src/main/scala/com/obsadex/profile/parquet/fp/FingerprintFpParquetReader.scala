package com.obsadex.profile.parquet.fp

import org.apache.spark.SparkContext
import org.apache.spark.rdd.{PairRDDFunctions, RDD}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import scala.collection.mutable.{ArrayBuffer, Map => MMap}
import scala.reflect.ClassTag

class FingerprintFpParquetReader (sc: SparkContext,
                                jsonPath: String,
                                parquetPath: String,
                                autoWriteToParquet: Boolean,
                                recordParseFunc: (String, MMap[String, Any]) => Unit,
                                schema: StructType) (implicit classTag: ClassTag[Fingerprint])
  extends FpParquetReader[String, Fingerprint](sc, parquetPath, autoWriteToParquet, recordParseFunc, schema) {

  /**
   * Each element is one text line, matching the String input type U.
   */
  override def getOriginRDD = sc.textFile(jsonPath)

  /**
   * Calls the zero-argument accessor named after the field; getDeclaredMethod finds only methods
   * declared on Fingerprint itself, not inherited ones.
   */
  private def getFieldValue(field: String, fp: Fingerprint): Any = fp.getClass.getDeclaredMethod(field).invoke(fp)

  // Field and Constructor are not serializable: these are looked up again wherever the reader is
  // deserialized, in the tasks that use them, instead of being shipped with it.
  @transient private lazy val fpFields = classOf[Fingerprint].getDeclaredFields
  // the constructor whose parameters follow the declared field order; row values are read by field name
  @transient private lazy val fpConstructor = classOf[Fingerprint].getConstructor(fpFields.map(_.getType): _*)

  @transient private lazy val emptyFingerprint = new Fingerprint

  // The column's value when the field was read (all of them for an empty list, as getSchema does).
  private def fieldParam(row: Row, fields: List[String], field: String): AnyRef =
    if (fields.isEmpty || fields.contains(field)) row.getAs(field)
    else getFieldValue(field, emptyFingerprint).asInstanceOf[AnyRef]

  override protected[parquet] def rowRDDToPairGenericRDD(rowRDD: RDD[Row],
                                                         fields: List[String],
                                                         partitionKey: Option[String]): PairRDDFunctions[String, Fingerprint] = {
    // partitionKey must be defined here; getRDD only calls this when it is. The key is that
    // field's value cast to String.
    new PairRDDFunctions(rowRDD.map { row =>
      val params: ArrayBuffer[AnyRef] = ArrayBuffer()
      // A field that was not read keeps the value an empty Fingerprint holds (null, 0 or 0.0).
      fpFields.foreach { field => params += fieldParam(row, fields, field.getName) }
      // Values are passed in field-declaration order, the same order used to select the
      // constructor.
      val fp = fpConstructor.newInstance(params.toSeq: _*)
      (getFieldValue(partitionKey.get, fp).asInstanceOf[String], fp)
    })
  }

  /**
   * Same reflective construction as the keyed variant, without producing a key.
   */
  override protected[parquet] def rowRDDToGenericRDD(rowRDD: RDD[Row], fields: List[String]) = {
    rowRDD.map { row =>
      val params: ArrayBuffer[AnyRef] = ArrayBuffer()
      fpFields.foreach { field => params += fieldParam(row, fields, field.getName) }
      fpConstructor.newInstance(params.toSeq: _*)
    }
  }

}

object FingerprintFpParquetReader {
  def apply(sc: SparkContext,
            jsonPath: String,
            parquetPath: String,
            autoWriteToParquet: Boolean,
            recordParseFunc: (String, MMap[String, Any]) => Unit) =
    new FingerprintFpParquetReader(sc, jsonPath, parquetPath, autoWriteToParquet, recordParseFunc, Fingerprint.schema)
}
