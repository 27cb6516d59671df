/*
 * Reads and writes FastDataConfig as JSON using the keys h, c, pt, bt and st. fromJson walks the
 * object once, storing each known field and clearing that field's bit in a presence mask. When
 * every field was seen it calls the primary constructor. Otherwise it calls the Kotlin defaults
 * constructor, found by reflection and cached, so the missing fields get their declared defaults.
 * toJson always writes all five keys in a fixed order.
 */
package com.npaw.analytics.core.fastdata

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class FastDataConfigJsonAdapter(moshi: Moshi) : JsonAdapter<FastDataConfig>() {
    /**
     * The order here fixes the selectName results 0 to 4 used in fromJson, and the field at index
     * i clears mask bit i.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("h",
            "c",
            "pt",
            "bt",
            "st")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "host")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "token")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "pingTime")

    /**
     * Cached after the first reflective lookup and marked volatile so other threads see it,
     * although simultaneous first calls may each do the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FastDataConfig>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("FastDataConfig").append(')') }

    override fun fromJson(reader: JsonReader): FastDataConfig {
        var host: String? = null
        var token: String? = null
        // These zeros are placeholders: when a key is absent its bit stays set, and the defaults
        // constructor ignores the value passed for it.
        var pingTime: Int? = 0
        var beatTime: Int? = 0
        var sessionTime: Int? = 0
        // Every bit starts set, and a bit that is still set means its field was absent and takes
        // its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // A JSON null for h, pt, bt or st throws, whereas c accepts null.
                    host = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("host", "h",
                            reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    pingTime = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pingTime",
                            "pt", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    beatTime = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("beatTime",
                            "bt", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    sessionTime = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sessionTime", "st", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All five low bits cleared means every key was present. For example, with only h and pt
        // present, mask0 ends as 0xfffffffa, so bits 1, 3 and 4 remain set and token, beatTime and
        // sessionTime take their defaults.
        return if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            FastDataConfig(
                host = host!!,
                token = token,
                pingTime = pingTime!!,
                beatTime = beatTime!!,
                sessionTime = sessionTime!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<FastDataConfig> = this.constructorRef ?:
                    FastDataConfig::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.java, Int::class.java, Int::class.java,
                    Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
                    it }
            // The arguments are the five fields, then the mask, then null for the constructor
            // marker parameter.
            localConstructor.newInstance(
                host,
                token,
                pingTime,
                beatTime,
                sessionTime,
                mask0,
                null
            )
        }
    }

    /**
     * A null value is rejected instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: FastDataConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("h")
        stringAdapter.toJson(writer, value_.host)
        writer.name("c")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("pt")
        intAdapter.toJson(writer, value_.pingTime)
        writer.name("bt")
        intAdapter.toJson(writer, value_.beatTime)
        writer.name("st")
        intAdapter.toJson(writer, value_.sessionTime)
        writer.endObject()
    }
}
