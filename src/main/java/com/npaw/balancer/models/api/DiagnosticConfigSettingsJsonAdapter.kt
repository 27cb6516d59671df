/*
 * Converts DiagnosticConfigSettings to and from a JSON object with Moshi, reading four flags
 * through one Boolean adapter and reportTriggerTimeoutMilliseconds, under the JSON name "timeout",
 * through a Long adapter. fromJson records in a bitmask which names it saw, and that mask chooses
 * between the plain constructor and the Kotlin defaults constructor, which is found by reflection
 * once and cached in constructorRef.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class DiagnosticConfigSettingsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiagnosticConfigSettings>() {
    /**
     * The index of each name here is what selectName returns and what the when branches in
     * fromJson match on, so reordering the names would route values to the wrong properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("balancerEnabled",
        "videoAnalyticsEnabled", "adAnalyticsEnabled", "appAnalyticsEnabled", "timeout")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "balancerEnabled")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "reportTriggerTimeoutMilliseconds")

    /**
     * Filled on first use by fromJson; Volatile makes one thread's write visible to others, and a
     * race between threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<DiagnosticConfigSettings>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("DiagnosticConfigSettings").append(')')
    }

    override fun toJson(writer: JsonWriter, value_: DiagnosticConfigSettings?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every property on each call, so output holds all five names even when the values
        // equal their defaults, with the timeout written under the same "timeout" key that
        // fromJson reads.
        writer.beginObject()
        writer.name("balancerEnabled")
        booleanAdapter.toJson(writer, value_.balancerEnabled)
        writer.name("videoAnalyticsEnabled")
        booleanAdapter.toJson(writer, value_.videoAnalyticsEnabled)
        writer.name("adAnalyticsEnabled")
        booleanAdapter.toJson(writer, value_.adAnalyticsEnabled)
        writer.name("appAnalyticsEnabled")
        booleanAdapter.toJson(writer, value_.appAnalyticsEnabled)
        writer.name("timeout")
        longAdapter.toJson(writer, value_.reportTriggerTimeoutMilliseconds)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): DiagnosticConfigSettings {
        // These starting values are placeholders: a property left absent keeps its mask bit set,
        // and the defaults constructor then uses its declared default.
        var balancerEnabled: Boolean? = false
        var videoAnalyticsEnabled: Boolean? = false
        var adAnalyticsEnabled: Boolean? = false
        var appAnalyticsEnabled: Boolean? = false
        var reportTriggerTimeoutMilliseconds: Long? = 0L
        // Starts with every bit set; option n clears bit 2^n (1, 2, 4, 8, 16), so a set bit means
        // the name was absent, and a repeated name just overwrites the earlier value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a non-null property throws the error built by
                    // Util.unexpectedNull, which gets both the property name and the JSON key.
                    balancerEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("balancerEnabled",
                        "balancerEnabled", reader)

                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    videoAnalyticsEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("videoAnalyticsEnabled",
                        "videoAnalyticsEnabled", reader)

                    mask0 = mask0 and (2).inv()
                }
                2 -> {
                    adAnalyticsEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adAnalyticsEnabled",
                        "adAnalyticsEnabled", reader)

                    mask0 = mask0 and (4).inv()
                }
                3 -> {
                    appAnalyticsEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appAnalyticsEnabled",
                        "appAnalyticsEnabled", reader)

                    mask0 = mask0 and (8).inv()
                }
                4 -> {
                    reportTriggerTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "reportTriggerTimeoutMilliseconds", "timeout", reader)

                    mask0 = mask0 and (16).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are discarded together with their whole value, nested objects
                    // included, so extra fields do not break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -32 is -1 with the low five bits cleared, so every name was present. Example: reading
        // only balancerEnabled and timeout gives -1 & ~1 & ~16 = -18, so the reflective path runs
        // and the other three flags take their defaults.
        if (mask0 == -32) {
            // All parameters with defaults are set, invoke the constructor directly
            return DiagnosticConfigSettings(
                balancerEnabled = balancerEnabled as Boolean,
                videoAnalyticsEnabled = videoAnalyticsEnabled as Boolean,
                adAnalyticsEnabled = adAnalyticsEnabled as Boolean,
                appAnalyticsEnabled = appAnalyticsEnabled as Boolean,
                reportTriggerTimeoutMilliseconds = reportTriggerTimeoutMilliseconds as Long
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DiagnosticConfigSettings> = this.constructorRef ?:
                DiagnosticConfigSettings::class.java.getDeclaredConstructor(Boolean::class.java,
                    Boolean::class.java, Boolean::class.java, Boolean::class.java, Long::class.java,
                    Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the declared parameter order, then the mask that tells Kotlin which
            // parameters to replace with defaults, then null for the marker parameter.
            return localConstructor.newInstance(
                balancerEnabled,
                videoAnalyticsEnabled,
                adAnalyticsEnabled,
                appAnalyticsEnabled,
                reportTriggerTimeoutMilliseconds,
                mask0,
                null
            )
        }
    }
}
