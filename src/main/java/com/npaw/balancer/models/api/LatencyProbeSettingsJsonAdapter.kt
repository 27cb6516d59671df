/*
 * Converts LatencyProbeSettings to and from a JSON object with Moshi, using one Long adapter for
 * three millisecond settings and a nullable Int adapter for chunkExpirationProbingMs. fromJson
 * accepts names in any order, skips unknown ones and tracks in a four-bit mask which properties
 * appeared. That mask selects either the direct constructor or the reflective Kotlin defaults
 * constructor, which is cached after its first lookup.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LatencyProbeSettingsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LatencyProbeSettings>() {
    private val options: JsonReader.Options = JsonReader.Options.of("callTimeoutMilliseconds",
        "timeBetweenCallsMilliseconds", "timeBetweenBurstsMilliseconds", "chunkExpirationProbingMs")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "callTimeoutMilliseconds")

    /**
     * The boxed Int type lets this adapter read and write JSON null for the one nullable property.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "chunkExpirationProbingMs")

    @Volatile
    private var constructorRef: Constructor<LatencyProbeSettings>? = null

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("LatencyProbeSettings").append(')')
    }

    override fun toJson(writer: JsonWriter, value_: LatencyProbeSettings?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("callTimeoutMilliseconds")
        longAdapter.toJson(writer, value_.callTimeoutMilliseconds)
        writer.name("timeBetweenCallsMilliseconds")
        longAdapter.toJson(writer, value_.timeBetweenCallsMilliseconds)
        writer.name("timeBetweenBurstsMilliseconds")
        longAdapter.toJson(writer, value_.timeBetweenBurstsMilliseconds)
        writer.name("chunkExpirationProbingMs")
        // The nullable adapter deals with a null value here, while the three Long settings are
        // always written as numbers.
        nullableIntAdapter.toJson(writer, value_.chunkExpirationProbingMs)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): LatencyProbeSettings {
        var callTimeoutMilliseconds: Long? = 0L
        var timeBetweenCallsMilliseconds: Long? = 0L
        var timeBetweenBurstsMilliseconds: Long? = 0L
        // Starts as null rather than a number because the property is nullable; like the other
        // placeholders, it is ignored when its bit stays set.
        var chunkExpirationProbingMs: Int? = null
        // Bits 1, 2, 4 and 8 stand for the four options in order, and reading a name clears its
        // bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    callTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "callTimeoutMilliseconds", "callTimeoutMilliseconds", reader)

                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    timeBetweenCallsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timeBetweenCallsMilliseconds", "timeBetweenCallsMilliseconds", reader)

                    mask0 = mask0 and (2).inv()
                }
                2 -> {
                    timeBetweenBurstsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timeBetweenBurstsMilliseconds", "timeBetweenBurstsMilliseconds", reader)

                    mask0 = mask0 and (4).inv()
                }
                3 -> {
                    // There is no null check here: an explicit JSON null is accepted and still
                    // clears bit 8, so null overrides the declared default, while an absent key
                    // keeps that default.
                    chunkExpirationProbingMs = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (8).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -16 is -1 with the low four bits cleared, meaning all four names were present. Example:
        // with only callTimeoutMilliseconds given, the mask is -1 & ~1 = -2, so the defaults
        // constructor fills in the other three.
        if (mask0 == -16) {
            // All parameters with defaults are set, invoke the constructor directly
            return LatencyProbeSettings(
                callTimeoutMilliseconds = callTimeoutMilliseconds as Long,
                timeBetweenCallsMilliseconds = timeBetweenCallsMilliseconds as Long,
                timeBetweenBurstsMilliseconds = timeBetweenBurstsMilliseconds as Long,
                chunkExpirationProbingMs = chunkExpirationProbingMs
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LatencyProbeSettings> = this.constructorRef ?:
                LatencyProbeSettings::class.java.getDeclaredConstructor(Long::class.java, Long::class.java,
                    Long::class.java, Int::class.javaObjectType, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The lookup needs the exact synthetic signature, with the boxed Int for the nullable
            // property followed by the Int mask and the marker class, and the call passes values
            // in that order with null for the marker.
            return localConstructor.newInstance(
                callTimeoutMilliseconds,
                timeBetweenCallsMilliseconds,
                timeBetweenBurstsMilliseconds,
                chunkExpirationProbingMs,
                mask0,
                null
            )
        }
    }
}
