/*
 * Converts CustomData to and from a JSON object through Moshi, handing each of its six properties
 * to a per-type adapter fetched once at construction. fromJson accepts keys in any order and
 * records which ones it saw in a bit mask. It then uses the plain constructor when all six
 * appeared, or otherwise a reflective default-argument constructor that is cached across calls.
 * toJson always writes the six keys in one fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CustomDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CustomData>() {
    /**
     * The name order here fixes the indices returned by selectName, so branch 0 is "latencyProbe"
     * and branch 5 is "options"; reordering one list without the other sends values to the wrong
     * property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("latencyProbe",
        "cdnBWEstimation", "bolina", "cdnTimeout", "diagnosticTool", "options")

    private val latencyProbeSettingsAdapter: JsonAdapter<LatencyProbeSettings> =
        moshi.adapter(LatencyProbeSettings::class.java, emptySet(), "latencyProbeSettings")

    private val cdnBandwidthEstimationSettingsAdapter: JsonAdapter<CdnBandwidthEstimationSettings>
        = moshi.adapter(CdnBandwidthEstimationSettings::class.java, emptySet(),
        "cdnBandwidthEstimationSettings")

    private val bolinaSettingsAdapter: JsonAdapter<BolinaSettings> =
        moshi.adapter(BolinaSettings::class.java, emptySet(), "bolinaSettings")

    private val cdnTimeoutSettingsAdapter: JsonAdapter<CdnTimeoutSettings> =
        moshi.adapter(CdnTimeoutSettings::class.java, emptySet(), "cdnTimeoutSettings")

    /**
     * Unlike the four settings adapters, results from this adapter and the map adapter are stored
     * as they are, so a JSON null becomes a null property instead of an error.
     */
    private val nullableDiagnosticConfigSettingsAdapter:
            JsonAdapter<DiagnosticConfigSettings?> =
        moshi.adapter(DiagnosticConfigSettings::class.java, emptySet(), "diagnosticConfigSettings")

    /**
     * Values keep whatever Moshi maps plain JSON to, such as nested maps, lists, strings, doubles
     * or booleans.
     */
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "options")

    /**
     * Caches the reflective lookup; if two threads race here, at worst both resolve and store the
     * same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CustomData>? = null

    override fun toString(): String {
        return buildString(32) { append("GeneratedJsonAdapter(CustomData)") }
    }

    override fun fromJson(reader: JsonReader): CustomData? {
        // Each cleared bit marks a property that was present in the JSON
        var mask1 = -1
        var latencyProbeSettings: LatencyProbeSettings? = null
        var cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings? = null
        var bolinaSettings: BolinaSettings? = null
        var cdnTimeoutSettings: CdnTimeoutSettings? = null
        var diagnosticConfigSettings: DiagnosticConfigSettings? = null
        var options: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Keys outside the six known names are dropped along with their values instead
                    // of failing the read.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for this non-null property raises a JsonDataException naming
                    // both the property and its JSON key; the next three branches behave the same
                    // way.
                    latencyProbeSettings = this.latencyProbeSettingsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latencyProbeSettings", "latencyProbe",
                        reader)
                    mask1 = mask1 and 0x00000001.inv()
                }
                1 -> {
                    cdnBandwidthEstimationSettings = this.cdnBandwidthEstimationSettingsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cdnBandwidthEstimationSettings", "cdnBWEstimation",
                        reader)
                    mask1 = mask1 and 0x00000002.inv()
                }
                2 -> {
                    bolinaSettings = this.bolinaSettingsAdapter.fromJson(reader) ?: throw Util
                        .unexpectedNull("bolinaSettings", "bolina", reader)
                    mask1 = mask1 and 0x00000004.inv()
                }
                3 -> {
                    cdnTimeoutSettings = this.cdnTimeoutSettingsAdapter.fromJson(reader) ?: throw Util
                        .unexpectedNull("cdnTimeoutSettings", "cdnTimeout", reader)
                    mask1 = mask1 and 0x00000008.inv()
                }
                4 -> {
                    diagnosticConfigSettings = this.nullableDiagnosticConfigSettingsAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000010.inv()
                }
                5 -> {
                    options = this.nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000020.inv()
                }
            }
        }
        reader.endObject()
        // All six properties present: call the primary constructor directly
        return if (mask1 == 0xFFFFFFC0.toInt()) {
            // The !! casts hold because each of these bits is cleared only after a non-null value
            // was assigned.
            CustomData(
                latencyProbeSettings = latencyProbeSettings!!,
                cdnBandwidthEstimationSettings = cdnBandwidthEstimationSettings!!,
                bolinaSettings = bolinaSettings!!,
                cdnTimeoutSettings = cdnTimeoutSettings!!,
                diagnosticConfigSettings = diagnosticConfigSettings,
                options = options
            )
        } else {
            // Example: JSON containing only "bolina" leaves mask1 at 0xFFFFFFFB. The still-set
            // bits 0, 1, 3, 4 and 5 tell Kotlin's default-argument constructor to use the declared
            // defaults for those five parameters and ignore the nulls passed for them.
            val localConstructor = constructorRef ?:
            CustomData::class.java.getDeclaredConstructor(LatencyProbeSettings::class.java,
                CdnBandwidthEstimationSettings::class.java, BolinaSettings::class.java,
                CdnTimeoutSettings::class.java, DiagnosticConfigSettings::class.java, Map::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { constructorRef = it }
            // The trailing null fills the marker parameter that sets this constructor apart from
            // the primary one.
            localConstructor.newInstance(latencyProbeSettings, cdnBandwidthEstimationSettings,
                bolinaSettings, cdnTimeoutSettings, diagnosticConfigSettings, options, mask1,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CustomData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        // Nulls in the last two properties are passed on to their adapters; whether the key is
        // then written depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("latencyProbe")
        this.latencyProbeSettingsAdapter.toJson(writer, value_.latencyProbeSettings)
        writer.name("cdnBWEstimation")
        this.cdnBandwidthEstimationSettingsAdapter.toJson(writer, value_.cdnBandwidthEstimationSettings)
        writer.name("bolina")
        this.bolinaSettingsAdapter.toJson(writer, value_.bolinaSettings)
        writer.name("cdnTimeout")
        this.cdnTimeoutSettingsAdapter.toJson(writer, value_.cdnTimeoutSettings)
        writer.name("diagnosticTool")
        this.nullableDiagnosticConfigSettingsAdapter.toJson(writer, value_.diagnosticConfigSettings)
        writer.name("options")
        this.nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.options)
        writer.endObject()
    }
}
