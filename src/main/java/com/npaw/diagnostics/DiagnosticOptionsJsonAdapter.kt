/*
 * Converts DiagnosticOptions to and from a JSON object with Moshi. The JSON key "timeout" maps to
 * reportTriggerTimeoutMilliseconds, and the other three keys match their property names. Reading
 * throws if any of the four keys is absent or null, and it skips unknown keys. Writing always
 * emits all four keys and throws on a null value.
 */
package com.npaw.diagnostics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class DiagnosticOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<DiagnosticOptions>() {
  /**
   * The position of each name is the index that selectName returns below, so this order must match
   * the branches of the when.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("proBalancerEnabled",
      "videoAnalyticsEnabled", "adAnalyticsEnabled", "timeout")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "proBalancerEnabled")

  private val longAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.java, emptySet(), "reportTriggerTimeoutMilliseconds")

  public override fun fromJson(reader: JsonReader): DiagnosticOptions {
    // Each value starts as null so that a key absent from the JSON can be detected after the
    // object ends and reported as a missing property.
    var proBalancerEnabled: Boolean? = null
    var videoAnalyticsEnabled: Boolean? = null
    var adAnalyticsEnabled: Boolean? = null
    var reportTriggerTimeoutMilliseconds: Long? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a known key throws straight away instead of leaving the value unset.
        0 -> proBalancerEnabled = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("proBalancerEnabled", "proBalancerEnabled", reader)
        1 -> videoAnalyticsEnabled = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("videoAnalyticsEnabled", "videoAnalyticsEnabled", reader)
        2 -> adAnalyticsEnabled = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("adAnalyticsEnabled", "adAnalyticsEnabled", reader)
        3 -> reportTriggerTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("reportTriggerTimeoutMilliseconds", "timeout", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DiagnosticOptions(
        proBalancerEnabled = proBalancerEnabled ?: throw
            Util.missingProperty("proBalancerEnabled", "proBalancerEnabled", reader),
        videoAnalyticsEnabled = videoAnalyticsEnabled ?: throw
            Util.missingProperty("videoAnalyticsEnabled", "videoAnalyticsEnabled", reader),
        adAnalyticsEnabled = adAnalyticsEnabled ?: throw
            Util.missingProperty("adAnalyticsEnabled", "adAnalyticsEnabled", reader),
        reportTriggerTimeoutMilliseconds = reportTriggerTimeoutMilliseconds ?: throw
            Util.missingProperty("reportTriggerTimeoutMilliseconds", "timeout", reader)
        )
  }

  /**
   * Writes the keys in the same order as options, with reportTriggerTimeoutMilliseconds under
   * "timeout", so the output reads back through fromJson.
   */
  public override fun toJson(writer: JsonWriter, value_: DiagnosticOptions?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("proBalancerEnabled")
    booleanAdapter.toJson(writer, value_.proBalancerEnabled)
    writer.name("videoAnalyticsEnabled")
    booleanAdapter.toJson(writer, value_.videoAnalyticsEnabled)
    writer.name("adAnalyticsEnabled")
    booleanAdapter.toJson(writer, value_.adAnalyticsEnabled)
    writer.name("timeout")
    longAdapter.toJson(writer, value_.reportTriggerTimeoutMilliseconds)
    writer.endObject()
  }

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("DiagnosticOptions").append(')') }
}
