/*
 * Converts between JSON objects and BalancerPing.Cdn values with Moshi, mapping snake_case keys
 * such as "profile_name" and "resource" onto constructor parameters. fromJson reads the object key
 * by key through the options table and fills one local per key. It also records in a bit mask
 * which optional keys appeared. It then builds the value with the plain constructor or, when some
 * optional keys were absent, through a cached reflective handle to the synthetic constructor that
 * applies defaults. toJson writes the same twenty-two keys in the same order.
 */
package com.npaw.balancer.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BalancerPing_CdnJsonAdapter(moshi: Moshi) : JsonAdapter<BalancerPing.Cdn>() {
  
  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson depend on this exact order; inserting or moving a name shifts every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options
      .of("provider", "profile_name", "is_banned", "is_active", "resource", "banned", "unbanned",
          "time", "downloaded_bytes", "downloaded_chunks", "response_time", "video_time",
          "video_downloaded_bytes", "video_downloaded_chunks", "cache_hit_chunks",
          "cache_miss_chunks", "errors", "min_bandwidth", "max_bandwidth", "min_ping_time",
          "avg_ping_time", "max_ping_time")
  
  /**
   * One adapter per value type is shared by every property of that type; the trailing name given
   * to the lookup is just one of those properties.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "provider")
  
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isBanned")
  
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "lastDownloadedVideoOriginalUrl")
  
  /**
   * Boxed classes are used for the optional numbers so that the adapters match the nullable Int?,
   * Long? and Double? locals they fill.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "bannedCount")
  
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "responseTimeMilliseconds")
  
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "averageResponseTimeMilliseconds")
  
  @Volatile
  private var constructorRef: Constructor<BalancerPing.Cdn>? = null
  
  /**
   * The capacity 38 is exactly the result's length: 21 characters for "GeneratedJsonAdapter(", 16
   * for "BalancerPing.Cdn" and 1 for ")".
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("BalancerPing.Cdn").append(')')
    }
  
  /**
   * Keys may arrive in any order and may repeat, with the last value read winning; the four
   * required keys must appear with non-null values, and every other key is optional and may be
   * null.
   */
  override fun fromJson(reader: JsonReader): BalancerPing.Cdn {
    var provider: String? = null
    var name: String? = null
    var isBanned: Boolean? = null
    var isActive: Boolean? = null
    var lastDownloadedVideoOriginalUrl: String? = null
    var bannedCount: Int? = null
    var unbannedCount: Int? = null
    var responseTimeMilliseconds: Long? = null
    var responseBodyBytes: Long? = null
    var responseCount: Int? = null
    var averageResponseTimeMilliseconds: Double? = null
    var videoResponseTimeMilliseconds: Long? = null
    var videoResponseBodyBytes: Long? = null
    var videoResponseCount: Int? = null
    var cacheHitResponseCount: Int? = null
    var cacheMissResponseCount: Int? = null
    var errors: Int? = null
    var minimumBandwidthBitsPerSecond: Double? = null
    var maximumBandwidthBitsPerSecond: Double? = null
    var minimumLatencyMilliseconds: Long? = null
    var averageLatencyMilliseconds: Double? = null
    var maximumLatencyMilliseconds: Long? = null
    // Starts with all 32 bits set; each optional key seen clears its own bit, from bit 4 for
    // "resource" up to bit 21 for "max_ping_time", so bit n matches options index n. Bits 0 to 3
    // and 22 to 31 are never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null for a required key fails here with unexpectedNull, while an absent key
            // is caught only after endObject by missingProperty, so the two cases raise different
            // errors.
            provider = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("provider", "provider", reader)
          }
        1 -> {
            name = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("name", "profile_name", reader)
          }
        2 -> {
            isBanned = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("isBanned", "is_banned", reader)
          }
        3 -> {
            isActive = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("isActive", "is_active", reader)
          }
        4 -> {
            // The bit is cleared even when the value read is null, so an explicit "resource": null
            // passes null to the constructor rather than its default; only a missing key keeps the
            // default.
            lastDownloadedVideoOriginalUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and -0x11
          }
        5 -> {
            bannedCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x21
          }
        6 -> {
            unbannedCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x41
          }
        7 -> {
            responseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and -0x81
          }
        8 -> {
            responseBodyBytes = nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and -0x101
          }
        9 -> {
            responseCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x201
          }
        10 -> {
            averageResponseTimeMilliseconds = nullableDoubleAdapter.fromJson(reader)
            mask0 = mask0 and -0x401
          }
        11 -> {
            videoResponseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and -0x801
          }
        12 -> {
            videoResponseBodyBytes = nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and -0x1001
          }
        13 -> {
            videoResponseCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x2001
          }
        14 -> {
            cacheHitResponseCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x4001
          }
        15 -> {
            cacheMissResponseCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x8001
          }
        16 -> {
            errors = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and -0x10001
          }
        17 -> {
            minimumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
            mask0 = mask0 and -0x20001
          }
        18 -> {
            maximumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
            mask0 = mask0 and -0x40001
          }
        19 -> {
            minimumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and -0x80001
          }
        20 -> {
            averageLatencyMilliseconds = nullableDoubleAdapter.fromJson(reader)
            mask0 = mask0 and -0x100001
          }
        21 -> {
            maximumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and -0x200001
          }
        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            // skipValue consumes the whole value, including any nested object or array, so unknown
            // keys of any shape are ignored.
            reader.skipValue()
          }
      }
    }
    // Closes the object before the required-key checks, so a missing required key is reported only
    // once the whole object has been read.
    reader.endObject()
    // -0x3ffff1 is -1 with bits 4 through 21 (0x3ffff0) cleared, meaning all eighteen optional
    // keys appeared, possibly with null values. Example: an object with only the four required
    // keys plus "banned": 3 leaves mask0 at -0x21, so this test fails and the reflective path
    // runs.
    if (mask0 == -0x3ffff1) {
      // All parameters with defaults are set, invoke the constructor directly
      return BalancerPing.Cdn(
          provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
          name = name ?: throw Util.missingProperty("name", "profile_name", reader),
          isBanned = isBanned ?: throw Util.missingProperty("isBanned", "is_banned", reader),
          isActive = isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
          lastDownloadedVideoOriginalUrl =  lastDownloadedVideoOriginalUrl,
          bannedCount =  bannedCount,
          unbannedCount =  unbannedCount,
          responseTimeMilliseconds =  responseTimeMilliseconds,
          responseBodyBytes =  responseBodyBytes,
          responseCount =  responseCount,
          averageResponseTimeMilliseconds =  averageResponseTimeMilliseconds,
          videoResponseTimeMilliseconds =  videoResponseTimeMilliseconds,
          videoResponseBodyBytes =  videoResponseBodyBytes,
          videoResponseCount =  videoResponseCount,
          cacheHitResponseCount =  cacheHitResponseCount,
          cacheMissResponseCount =  cacheMissResponseCount,
          errors =  errors,
          minimumBandwidthBitsPerSecond =  minimumBandwidthBitsPerSecond,
          maximumBandwidthBitsPerSecond =  maximumBandwidthBitsPerSecond,
          minimumLatencyMilliseconds =  minimumLatencyMilliseconds,
          averageLatencyMilliseconds =  averageLatencyMilliseconds,
          maximumLatencyMilliseconds =  maximumLatencyMilliseconds
      )
    }
    // Reflection inlined here to avoid a hard dependency on Kotlin's reflect;
    // the synthetic defaults constructor takes the mask and a DefaultConstructorMarker
    val localConstructor = this.constructorRef ?:
        BalancerPing.Cdn::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
            Int::class.javaObjectType, Int::class.javaObjectType, Long::class.javaObjectType,
            Long::class.javaObjectType, Int::class.javaObjectType, Double::class.javaObjectType,
            Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Double::class.javaObjectType, Double::class.javaObjectType,
            Long::class.javaObjectType, Double::class.javaObjectType, Long::class.javaObjectType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Stored only after a successful lookup; if getDeclaredConstructor throws, nothing is
        // cached and the next call looks it up again.
        this.constructorRef = it
      }
    // A set bit in mask0 tells the synthetic constructor to use that parameter's default. In the
    // example above only bit 5 is clear, so bannedCount stays 3 and the other seventeen optional
    // parameters take defaults. Bits 0 to 3 stay set, but those parameters have no defaults, so
    // the synthetic constructor does not consult them. The trailing null fills the
    // DefaultConstructorMarker slot.
    return localConstructor.newInstance(
        provider ?: throw Util.missingProperty("provider", "provider", reader),
        name ?: throw Util.missingProperty("name", "profile_name", reader),
        isBanned ?: throw Util.missingProperty("isBanned", "is_banned", reader),
        isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
        lastDownloadedVideoOriginalUrl,
        bannedCount,
        unbannedCount,
        responseTimeMilliseconds,
        responseBodyBytes,
        responseCount,
        averageResponseTimeMilliseconds,
        videoResponseTimeMilliseconds,
        videoResponseBodyBytes,
        videoResponseCount,
        cacheHitResponseCount,
        cacheMissResponseCount,
        errors,
        minimumBandwidthBitsPerSecond,
        maximumBandwidthBitsPerSecond,
        minimumLatencyMilliseconds,
        averageLatencyMilliseconds,
        maximumLatencyMilliseconds,
        mask0,
        /* DefaultConstructorMarker */ null)
  }
  
  /**
   * Rejects a null value outright; a caller that must write a nullable Cdn wraps this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: BalancerPing.Cdn?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes every key in the same order as options. For a null optional value, the nullable
    // adapter emits JSON null, and the writer drops that pair unless serializeNulls is on, so
    // readers of this output must accept missing optional keys.
    writer.beginObject()
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("profile_name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("is_banned")
    booleanAdapter.toJson(writer, value_.isBanned)
    writer.name("is_active")
    booleanAdapter.toJson(writer, value_.isActive)
    writer.name("resource")
    nullableStringAdapter.toJson(writer, value_.lastDownloadedVideoOriginalUrl)
    writer.name("banned")
    nullableIntAdapter.toJson(writer, value_.bannedCount)
    writer.name("unbanned")
    nullableIntAdapter.toJson(writer, value_.unbannedCount)
    writer.name("time")
    nullableLongAdapter.toJson(writer, value_.responseTimeMilliseconds)
    writer.name("downloaded_bytes")
    nullableLongAdapter.toJson(writer, value_.responseBodyBytes)
    writer.name("downloaded_chunks")
    nullableIntAdapter.toJson(writer, value_.responseCount)
    writer.name("response_time")
    nullableDoubleAdapter.toJson(writer, value_.averageResponseTimeMilliseconds)
    writer.name("video_time")
    nullableLongAdapter.toJson(writer, value_.videoResponseTimeMilliseconds)
    writer.name("video_downloaded_bytes")
    nullableLongAdapter.toJson(writer, value_.videoResponseBodyBytes)
    writer.name("video_downloaded_chunks")
    nullableIntAdapter.toJson(writer, value_.videoResponseCount)
    writer.name("cache_hit_chunks")
    nullableIntAdapter.toJson(writer, value_.cacheHitResponseCount)
    writer.name("cache_miss_chunks")
    nullableIntAdapter.toJson(writer, value_.cacheMissResponseCount)
    writer.name("errors")
    nullableIntAdapter.toJson(writer, value_.errors)
    writer.name("min_bandwidth")
    nullableDoubleAdapter.toJson(writer, value_.minimumBandwidthBitsPerSecond)
    writer.name("max_bandwidth")
    nullableDoubleAdapter.toJson(writer, value_.maximumBandwidthBitsPerSecond)
    writer.name("min_ping_time")
    nullableLongAdapter.toJson(writer, value_.minimumLatencyMilliseconds)
    writer.name("avg_ping_time")
    nullableDoubleAdapter.toJson(writer, value_.averageLatencyMilliseconds)
    writer.name("max_ping_time")
    nullableLongAdapter.toJson(writer, value_.maximumLatencyMilliseconds)
    writer.endObject()
  }
}
