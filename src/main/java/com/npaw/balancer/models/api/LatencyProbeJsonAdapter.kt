/*
 * Converts LatencyProbe to and from a JSON object, reading and writing its three millisecond
 * fields through one shared Long adapter. While reading, a bit mask records which fields appeared.
 * If all three did, the ordinary constructor runs; otherwise a reflected constructor fills the
 * missing fields with their defaults and is cached for later calls. Writing always emits all three
 * fields.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LatencyProbeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LatencyProbe>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "callTimeoutMilliseconds",
            "timeBetweenCallsMilliseconds",
            "timeBetweenBurstsMilliseconds"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "callTimeoutMilliseconds")

    /**
     * Cached after the first lookup and volatile so other threads see it; a race between threads
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LatencyProbe>? = null

    override fun toString(): String {
        val sb = StringBuilder(34)
        sb.append("GeneratedJsonAdapter(").append("LatencyProbe").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): LatencyProbe {
        var callTimeoutMilliseconds: Long = 0
        var timeBetweenCallsMilliseconds: Long = 0
        var timeBetweenBurstsMilliseconds: Long = 0
        // All bits are set at first, and reading the call timeout, call spacing and burst spacing
        // clears bits 0, 1 and 2, so a bit still set marks a missing field.
        var mask0 = -1 
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null throws here instead of falling back to the default.
                    callTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callTimeoutMilliseconds", "callTimeoutMilliseconds", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    timeBetweenCallsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeBetweenCallsMilliseconds", "timeBetweenCallsMilliseconds", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    timeBetweenBurstsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeBetweenBurstsMilliseconds", "timeBetweenBurstsMilliseconds", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has only the three low bits cleared, which means every field was read.
        if (mask0 == 0xfffffff8.toInt()) {
            return LatencyProbe(callTimeoutMilliseconds, timeBetweenCallsMilliseconds, timeBetweenBurstsMilliseconds)
        }
        // The int argument is the mask, where a set bit makes Kotlin use that parameter's default.
        // For example, if only callTimeoutMilliseconds is given the mask is -2, so the two
        // spacings become 1000 and 5000.
        val localConstructor: Constructor<LatencyProbe> = this.constructorRef ?:
                LatencyProbe::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            callTimeoutMilliseconds,
            timeBetweenCallsMilliseconds,
            timeBetweenBurstsMilliseconds,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: LatencyProbe?) {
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
        writer.endObject()
    }
}
