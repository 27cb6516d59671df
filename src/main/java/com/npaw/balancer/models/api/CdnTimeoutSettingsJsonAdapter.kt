/*
 * Converts CdnTimeoutSettings to and from a JSON object with Moshi, mapping the property
 * decisionCallWaitTime to the JSON name apiWaitTimeMilliseconds in both directions. fromJson skips
 * unknown names, throws on a JSON null, and clears one mask bit for each field it reads. A full
 * read uses the primary constructor; any missing field routes through the cached default-arguments
 * constructor, so that field keeps its default. toJson writes all three names.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CdnTimeoutSettingsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CdnTimeoutSettings>() {
  /**
   * Lists JSON names, not property names: index 2 is apiWaitTimeMilliseconds, which feeds
   * decisionCallWaitTime.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("connectTimeoutMilliseconds", "readTimeoutMilliseconds",
      "apiWaitTimeMilliseconds")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "connectTimeoutMilliseconds")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "decisionCallWaitTime")

  @Volatile
  private var constructorRef: Constructor<CdnTimeoutSettings>? = null

  override fun toString(): String = "GeneratedJsonAdapter(CdnTimeoutSettings)"

  override fun fromJson(reader: JsonReader): CdnTimeoutSettings {
    var connectTimeoutMilliseconds: Int = 0
    var readTimeoutMilliseconds: Int = 0
    var decisionCallWaitTime: Long = 0L
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          connectTimeoutMilliseconds = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("connectTimeoutMilliseconds", "connectTimeoutMilliseconds",
                  reader)
          mask = mask and 1.inv()
        }
        1 -> {
          readTimeoutMilliseconds = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("readTimeoutMilliseconds", "readTimeoutMilliseconds", reader)
          mask = mask and 2.inv()
        }
        2 -> {
          decisionCallWaitTime = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("decisionCallWaitTime", "apiWaitTimeMilliseconds", reader)
          mask = mask and 4.inv()
        }
      }
    }
    reader.endObject()
    // For example, an object with only connectTimeoutMilliseconds clears bit 0 alone, giving
    // 0xfffffffe, so readTimeoutMilliseconds and decisionCallWaitTime come from the defaults
    // constructor.
    if (mask == 0xfffffff8.toInt()) {
      return CdnTimeoutSettings(connectTimeoutMilliseconds, readTimeoutMilliseconds,
          decisionCallWaitTime)
    }
    var localConstructor: Constructor<CdnTimeoutSettings>? = constructorRef
    if (localConstructor == null) {
      // The parameter types must match the primary constructor in order (Int, Int, Long), followed
      // by the Int mask and the marker, or getDeclaredConstructor throws.
      localConstructor = this.constructorRef ?:
          CdnTimeoutSettings::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    }
    return localConstructor.newInstance(connectTimeoutMilliseconds, readTimeoutMilliseconds,
        decisionCallWaitTime, mask, null)
  }

  override fun toJson(writer: JsonWriter, value_: CdnTimeoutSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("connectTimeoutMilliseconds")
    intAdapter.toJson(writer, value_.connectTimeoutMilliseconds)
    writer.name("readTimeoutMilliseconds")
    intAdapter.toJson(writer, value_.readTimeoutMilliseconds)
    // Written under its JSON name so that fromJson can read the output back.
    writer.name("apiWaitTimeMilliseconds")
    longAdapter.toJson(writer, value_.decisionCallWaitTime)
    writer.endObject()
  }
}
