/*
 * Converts CdnBandwidthEstimationSettings to and from a JSON object with Moshi; the two Double
 * fields share one adapter and the Long field uses another. fromJson skips unknown names, throws
 * on a JSON null, and clears mask bit 0, 1 or 2 as each of the three fields is read. With all
 * three read, it calls the primary constructor. Otherwise it calls Kotlin's default-arguments
 * constructor with the mask, looking it up by reflection the first time it is needed and caching
 * it. toJson writes all three fields in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CdnBandwidthEstimationSettingsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CdnBandwidthEstimationSettings>() {
  /**
   * The index order here decides what selectName returns: 0, 1 and 2 map to the when branches
   * below, so reordering these names without reordering the branches would assign values to the
   * wrong fields.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("lastMeasurementWeight",
      "minimumDurationSinceLastUsedForTrialMilliseconds", "maximumRelativeDeltaForTrial")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "lastMeasurementWeight")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "minimumDurationSinceLastUsedForTrialMilliseconds")

  @Volatile
  private var constructorRef: Constructor<CdnBandwidthEstimationSettings>? = null

  override fun toString(): String = "GeneratedJsonAdapter(CdnBandwidthEstimationSettings)"

  override fun fromJson(reader: JsonReader): CdnBandwidthEstimationSettings {
    var lastMeasurementWeight: Double = 0.0
    var minimumDurationSinceLastUsedForTrialMilliseconds: Long = 0L
    var maximumRelativeDeltaForTrial: Double = 0.0
    // Starts as all ones; a bit that is still set marks a field missing from the JSON, so the
    // defaults constructor fills it in.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          lastMeasurementWeight = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("lastMeasurementWeight", "lastMeasurementWeight", reader)
          mask = mask and 1.inv()
        }
        1 -> {
          minimumDurationSinceLastUsedForTrialMilliseconds =
              longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("minimumDurationSinceLastUsedForTrialMilliseconds",
              "minimumDurationSinceLastUsedForTrialMilliseconds", reader)
          mask = mask and 2.inv()
        }
        2 -> {
          maximumRelativeDeltaForTrial = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("maximumRelativeDeltaForTrial", "maximumRelativeDeltaForTrial", reader)
          mask = mask and 4.inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is all ones with bits 0 to 2 cleared. For example, JSON lacking
    // maximumRelativeDeltaForTrial leaves 0xfffffffc and takes the reflective path.
    if (mask == 0xfffffff8.toInt()) {
      return CdnBandwidthEstimationSettings(lastMeasurementWeight,
          minimumDurationSinceLastUsedForTrialMilliseconds,
          maximumRelativeDeltaForTrial)
    }
    // Reads the volatile field once; a race can only cause a duplicate lookup, since every thread
    // stores an equivalent constructor.
    var localConstructor: Constructor<CdnBandwidthEstimationSettings>? = constructorRef
    if (localConstructor == null) {
      localConstructor = this.constructorRef ?:
          CdnBandwidthEstimationSettings::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
              Long::class.javaPrimitiveType, Double::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
    }
    return localConstructor.newInstance(lastMeasurementWeight,
        minimumDurationSinceLastUsedForTrialMilliseconds, maximumRelativeDeltaForTrial, mask, null)
  }

  override fun toJson(writer: JsonWriter, value_: CdnBandwidthEstimationSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lastMeasurementWeight")
    doubleAdapter.toJson(writer, value_.lastMeasurementWeight)
    writer.name("minimumDurationSinceLastUsedForTrialMilliseconds")
    longAdapter.toJson(writer, value_.minimumDurationSinceLastUsedForTrialMilliseconds)
    writer.name("maximumRelativeDeltaForTrial")
    doubleAdapter.toJson(writer, value_.maximumRelativeDeltaForTrial)
    writer.endObject()
  }
}
