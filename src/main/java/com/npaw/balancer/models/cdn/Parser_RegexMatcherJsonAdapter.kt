/*
 * Converts JSON objects to and from Parser.RegexMatcher with Moshi, where both "header" and
 * "pattern" are single strings. One string adapter therefore serves both fields. Reading tolerates
 * any field order and unknown names, but it rejects nulls and fails if either field is absent.
 * Writing uses a fixed field order.
 */
package com.npaw.balancer.models.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Parser_RegexMatcherJsonAdapter(moshi: Moshi) : JsonAdapter<Parser.RegexMatcher>() {
    /**
     * The indices 0 and 1 returned by selectName correspond to this order in fromJson's branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("header", "pattern")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "header")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("Parser.RegexMatcher").append(')')
    }

    override fun fromJson(reader: JsonReader): Parser.RegexMatcher {
        var header_: String? = null
        var pattern: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> header_ = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("header_", "header", reader)
                // Pattern reuses the header's string adapter, so a non-string value such as an
                // array makes the read fail instead of being skipped.
                1 -> pattern = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("pattern", "pattern", reader)
            }
        }
        reader.endObject()
        // Missing fields are detected only once the whole object has been consumed, so a later
        // unknown field never hides an absent one.
        return Parser.RegexMatcher(
                header = header_ ?: throw Util.missingProperty("header_", "header", reader),
                pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader)
                )
    }

    override fun toJson(writer: JsonWriter, value_: Parser.RegexMatcher?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        stringAdapter.toJson(writer, value_.header)
        writer.name("pattern")
        // The same string adapter writes both values, so pattern comes out as a plain JSON string
        // after header.
        stringAdapter.toJson(writer, value_.pattern)
        writer.endObject()
    }
}
