/*
 * Holds one device-fingerprint record as 76 mutable fields and derives a Spark SQL schema for it
 * by reflection. A record is built either empty, through the no-argument constructor and then
 * filled field by field, or all at once, through the positional constructor whose parameters
 * follow the field order. The companion object maps each field's JVM type to a Spark column type.
 * The field names, order and types here therefore define the column layout, and changing a field
 * changes the schema.
 */
package com.obsadex.profile.parquet.fp

import org.apache.spark.sql.types._

/**
 * Extends Serializable so instances can pass through Java serialization, which Spark uses by
 * default for objects held in RDDs and closures.
 */
class Fingerprint extends Serializable {
  /**
   * Each field starts at its type's default through `= _`: null for the String and Seq fields, 0
   * for Int and Long, and 0.0 for Double. A record built with the no-argument constructor keeps
   * these values until they are assigned. Keep each field's type to String, Long, Int, Double or
   * Seq, because the schema looks types up in a fixed map.
   */
  var smid :String =_
  var os :String =_
  var requestId :String =_
  var ts :Long =_
  var ip :String =_
  var finger_emu :Int =_
  var cpu_freq_emu :Int =_
  var hit_emu_ssid :Int =_
  var hit_emu_sensor :Int =_
  var hit_emu_app :Int =_
  var hit_emu_build :Int =_
  var hit_emu_cpu :Int =_
  var hit_emu_aps :Int =_
  var hit_emu_wifiip :Int =_
  var cj_mac_agree :String =_
  var cj_serialno_agree :String =_
  /**
   * Becomes an array-of-strings column, and stays null when never set.
   */
  var apps :Seq[String] =_
  var adid :String =_
  var iccid :String =_
  var imsi :String =_
  var deviceId :String =_
  var imei :String =_
  var altered :Int =_
  var mac :String =_
  var cell :String =_
  var rom :String =_
  var sym_hook :Int =_
  var hook :Int =_
  var debug_rom :Int =_
  var test_rom :Int =_
  var debuggable :Int =_
  var bssid_aps_agree :String =_
  /**
   * Fields typed Double, like this one, map to DoubleType columns, while the Int fields map to
   * IntegerType.
   */
  var aps_cnt :Double =_
  var adb :Int =_
  var charging :Int =_
  var sim_absent :Int =_
  var user_app_cnt :Double =_
  var hook_app_cnt :Double =_
  var alter_loc_app_cnt :Double =_
  var alter_apk_app_cnt :Double =_
  var remote_ctr_app_cnt :Double =_
  var multi_boxing_app_cnt :Double =_
  var int_sec_app_cnt :Double =_
  var unint_sec_app_cnt :Double =_
  var collected_app_cnt :Double =_
  var collect_app_int_sec_rate :Double =_
  var cpu_cnt :Double =_
  var sensor_cnt :Double =_
  var reset_interval :Double =_
  var boot_interval :Double =_
  var activeApp :String =_
  var activeAppVer :String =_
  var activeAppUtm :String =_
  var appName :String =_
  var orgnization :String =_
  var early_boot :Int =_
  var memory_cnt :Double =_
  var alter_app_cnt :Double =_
  var monkey_app_cnt :Double =_
  var vpn_app_cnt :Double =_
  var model :String =_
  var vpn :Int =_
  var hit_emu_model :Int =_
  var emu :Int =_
  var boot :String =_
  var model_empty :Int =_
  var bssid :String =_
  var os_ver :String =_
  var os_low_ver :Int =_
  var root :Int =_
  var inline_hook :Int =_
  var space_use_too_few :Int =_
  var space_free_rate :Double =_
  var space_cnt :Double =_
  var idfa :String =_
  var idfv :String =_

  /**
   * Takes one argument per field in the same order as the declarations, so positional callers line
   * up with the schema columns: smid comes first and idfv last. A field added to the class must
   * also be added here, or it stays at its default in records built this way.
   */
  def this (smid :String, os :String,requestId :String,ts :Long,ip :String, finger_emu:Int,
            cpu_freq_emu: Int,
            hit_emu_ssid: Int,
            hit_emu_sensor: Int,
            hit_emu_app: Int,
            hit_emu_build: Int,
            hit_emu_cpu :Int,
            hit_emu_aps :Int,
            hit_emu_wifiip :Int,
            cj_mac_agree :String,
            cj_serialno_agree :String,
            apps :Seq[String],
            adid :String,
            iccid :String,
            imsi :String,
            deviceId :String,
            imei :String,
            altered :Int,
            mac :String,
            cell :String,
            rom :String,
            sym_hook :Int,
            hook :Int,
            debug_rom :Int,
            test_rom :Int,
            debuggable :Int,
            bssid_aps_agree :String,
            aps_cnt :Double,
            adb :Int,
            charging :Int,
            sim_absent :Int,
            user_app_cnt :Double,
            hook_app_cnt :Double,
            alter_loc_app_cnt :Double,
            alter_apk_app_cnt :Double,
            remote_ctr_app_cnt :Double,
            multi_boxing_app_cnt :Double,
            int_sec_app_cnt :Double,
            unint_sec_app_cnt :Double,
            collected_app_cnt :Double,
            collect_app_int_sec_rate :Double,
            cpu_cnt :Double,
            sensor_cnt :Double,
            reset_interval :Double,
            boot_interval :Double,
            activeApp :String,
            activeAppVer :String,
            activeAppUtm :String,
            appName :String,
            orgnization :String,
            early_boot :Int,
            memory_cnt :Double,
            alter_app_cnt :Double,
            monkey_app_cnt :Double,
            vpn_app_cnt :Double,
            model :String,
            vpn :Int,
            hit_emu_model :Int,
            emu :Int,
            boot :String,
            model_empty :Int,
            bssid :String,
            os_ver :String,
            os_low_ver :Int,
            root :Int,
            inline_hook :Int,
            space_use_too_few :Int,
            space_free_rate :Double,
            space_cnt :Double,
            idfa :String,
            idfv:String
           ) {
    // Scala requires an auxiliary constructor to call another constructor first. The primary
    // constructor sets every field to its default, and each line below then overwrites one field.
    this()
    // The parameters shadow the fields of the same name, so the `this.` prefix makes each line
    // assign the field rather than assigning the parameter to itself.
    this.smid = smid
    this.os = os
    this.requestId = requestId
    this.ts = ts
    this.ip = ip
    this.finger_emu = finger_emu
    this.cpu_freq_emu = cpu_freq_emu
    this.hit_emu_ssid = hit_emu_ssid
    this.hit_emu_sensor = hit_emu_sensor
    this.hit_emu_app = hit_emu_app
    this.hit_emu_build = hit_emu_build
    this.hit_emu_cpu  = hit_emu_cpu
    this.hit_emu_aps  = hit_emu_aps
    this.hit_emu_wifiip  = hit_emu_wifiip
    this.cj_mac_agree  = cj_mac_agree
    this.cj_serialno_agree  = cj_serialno_agree
    this.apps  = apps
    this.adid = adid
    this.iccid = iccid
    this.imsi = imsi
    this.deviceId = deviceId
    this.imei = imei
    this.altered = altered
    this.mac = mac
    this.cell = cell
    this.rom = rom
    this.sym_hook = sym_hook
    this.hook = hook
    this.debug_rom = debug_rom
    this.test_rom = test_rom
    this.debuggable = debuggable
    this.bssid_aps_agree = bssid_aps_agree
    this.aps_cnt = aps_cnt
    this.adb = adb
    this.charging = charging
    this.sim_absent = sim_absent
    this.user_app_cnt = user_app_cnt
    this.hook_app_cnt = hook_app_cnt
    this.alter_loc_app_cnt = alter_loc_app_cnt
    this.alter_apk_app_cnt = alter_apk_app_cnt
    this.remote_ctr_app_cnt = remote_ctr_app_cnt
    this.multi_boxing_app_cnt = multi_boxing_app_cnt
    this.int_sec_app_cnt = int_sec_app_cnt
    this.unint_sec_app_cnt = unint_sec_app_cnt
    this.collected_app_cnt = collected_app_cnt
    this.collect_app_int_sec_rate = collect_app_int_sec_rate
    this.cpu_cnt = cpu_cnt
    this.sensor_cnt = sensor_cnt
    this.reset_interval = reset_interval
    this.boot_interval = boot_interval
    this.activeApp = activeApp
    this.activeAppVer = activeAppVer
    this.activeAppUtm = activeAppUtm
    this.appName = appName
    this.orgnization = orgnization
    this.early_boot = early_boot
    this.memory_cnt = memory_cnt
    this.alter_app_cnt = alter_app_cnt
    this.monkey_app_cnt = monkey_app_cnt
    this.vpn_app_cnt = vpn_app_cnt
    this.model = model
    this.vpn = vpn
    this.hit_emu_model = hit_emu_model
    this.emu = emu
    this.boot = boot
    this.model_empty = model_empty
    this.bssid = bssid
    this.os_ver = os_ver
    this.os_low_ver = os_low_ver
    this.root = root
    this.inline_hook = inline_hook
    this.space_use_too_few = space_use_too_few
    this.space_free_rate = space_free_rate
    this.space_cnt = space_cnt
    this.idfa = idfa
    this.idfv = idfv
  }
}

/**
 * The schema is computed once, on first access to this object. getDeclaredFields returns only
 * fields declared on Fingerprint itself. StructField's default leaves every column nullable, even
 * those from primitive fields, so ts becomes StructField("ts", LongType, true).
 */
object Fingerprint {
  /**
   * The keys are the fields' runtime classes. classOf[Long], classOf[Int] and classOf[Double] are
   * the primitive classes that Scala vars of those types compile to, and classOf[Seq[_]] is the
   * erased Seq class, so apps matches. A field of any other type makes the schema lookup throw
   * NoSuchElementException while the object initialises.
   */
  private val columnTypes: Map[Class[_], DataType] = Map(classOf[String] -> StringType, classOf[Long] -> LongType,
    classOf[Int] -> IntegerType, classOf[Double] -> DoubleType, classOf[Seq[_]] -> ArrayType(StringType))

  /**
   * One column a declared field, named and typed as the field, in declaration order: the columns
   * FingerprintFpParquetReader reads back by name.
   */
  val schema: StructType = StructType(classOf[Fingerprint].getDeclaredFields.map(field =>
    StructField(field.getName, columnTypes(field.getType))))
}
