/*
 * Converts Parser to and from a JSON object holding a single required cache entry, whose contents
 * are handled by the Parser.Cache adapter obtained from Moshi.
 */
package com.npaw.balancer.models.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ParserJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Parser>() {
    private val options: JsonReader.Options = JsonReader.Options.of("cache")

    private val cacheAdapter: JsonAdapter<Parser.Cache> = moshi.adapter(Parser.Cache::class.java,
            emptySet(), "cache")

    override fun toString(): String {
        val sb = StringBuilder(28)
        sb.append("GeneratedJsonAdapter(").append("Parser").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): Parser {
        var cache: Parser.Cache? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unrecognized keys are skipped, and if cache appears more than once, the last value
            // read is kept.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null for cache throws here, while an absent cache is caught after
                // the loop as a missing property.
                0 -> cache = cacheAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cache",
                        "cache", reader)
            }
        }
        reader.endObject()
        return Parser(
            cache = cache ?: throw Util.missingProperty("cache", "cache", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Parser?) {
        if (value_ == null) {
            // Null parsers are rejected, so callers that want null output must use the null-safe
            // wrapper named in the message.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cache")
        cacheAdapter.toJson(writer, value_.cache)
        writer.endObject()
    }
}
