/*
 * Converts Parser.Cache to and from a JSON object with optional hit and miss keys. Each matcher is
 * passed to the Moshi adapter for the abstract matcher type, which picks the subtype from its type
 * label.
 */
package com.npaw.balancer.models.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class Parser_CacheJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Parser.Cache>() {
    private val options: JsonReader.Options = JsonReader.Options.of("hit", "miss")

    /**
     * One nullable adapter serves both keys. An absent key, a JSON null or a matcher with an
     * unrecognized type leaves that matcher null, which Cache.status treats as having no matcher.
     */
    private val nullableStringMatcherAdapter: JsonAdapter<Parser.StringMatcher?> =
            moshi.adapter(Parser.StringMatcher::class.java, emptySet(), "hitMatcher")

    override fun toString(): String {
        val sb = StringBuilder(34)
        sb.append("GeneratedJsonAdapter(").append("Parser.Cache").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): Parser.Cache {
        var hitMatcher: Parser.StringMatcher? = null
        var missMatcher: Parser.StringMatcher? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys other than hit and miss are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> hitMatcher = nullableStringMatcherAdapter.fromJson(reader)
                1 -> missMatcher = nullableStringMatcherAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return Parser.Cache(
            hitMatcher = hitMatcher,
            missMatcher = missMatcher
        )
    }

    override fun toJson(writer: JsonWriter, value_: Parser.Cache?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are passed to the matcher adapter even when a matcher is null.
        writer.beginObject()
        writer.name("hit")
        nullableStringMatcherAdapter.toJson(writer, value_.hitMatcher)
        writer.name("miss")
        nullableStringMatcherAdapter.toJson(writer, value_.missMatcher)
        writer.endObject()
    }
}
