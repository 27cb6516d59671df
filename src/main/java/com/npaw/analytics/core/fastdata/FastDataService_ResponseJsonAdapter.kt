/*
 * Converts FastDataService.Response to and from a JSON object whose only recognized key "q" holds
 * a FastDataConfig. The nested value is read and written by an adapter obtained from the Moshi
 * instance passed in.
 */
package com.npaw.analytics.core.fastdata

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

class FastDataService_ResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FastDataService.Response>() {
    /**
     * selectName returns 0 for "q" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("q")

    private val fastDataConfigAdapter: JsonAdapter<FastDataConfig> =
        moshi.adapter(FastDataConfig::class.java, emptySet(), "config")

    override fun fromJson(reader: JsonReader): FastDataService.Response {
        var config: FastDataConfig? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null "q" value throws instead of being stored, and a repeated "q" replaces the
                // earlier value.
                0 -> config = fastDataConfigAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("config", "q", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "q" never appeared, config is still null here, so missingProperty is thrown.
        return FastDataService.Response(
            config = config ?: throw Util.missingProperty("config", "q", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: FastDataService.Response?) {
        // A null response is rejected with a NullPointerException before anything is written.
        Objects.requireNonNull(value_, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("q")
        fastDataConfigAdapter.toJson(writer, value_!!.config)
        writer.endObject()
    }

    /**
     * 46 only sets the builder's starting capacity.
     */
    override fun toString(): String =
        buildString(46) {
            append("GeneratedJsonAdapter(").append("FastDataService.Response")
            append(')')
        }
}
