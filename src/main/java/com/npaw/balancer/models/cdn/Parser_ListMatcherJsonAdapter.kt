/*
 * Converts JSON objects to and from Parser.ListMatcher with Moshi, where "header" is a string and
 * "pattern" is a list of strings. Reading accepts the two fields in any order and skips names it
 * does not know. It rejects an explicit null in either field, and after the object closes it fails
 * if either field never appeared. Writing always emits header then pattern and refuses a null
 * matcher.
 */
package com.npaw.balancer.models.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class Parser_ListMatcherJsonAdapter(moshi: Moshi) : JsonAdapter<Parser.ListMatcher>() {
    /**
     * selectName maps "header" to 0, "pattern" to 1 and any other name to -1, so the branches in
     * fromJson must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("header", "pattern")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "header")

    /**
     * Built once per adapter instance and reused for every read and write of the pattern list.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
                    "pattern")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("Parser.ListMatcher").append(')')
    }

    override fun fromJson(reader: JsonReader): Parser.ListMatcher {
        var header_: String? = null
        var pattern: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For {"header":"X","extra":1,"pattern":["a"]}, the "extra" name and its value are
            // skipped; if a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> header_ = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("header_", "header", reader)
                1 -> pattern = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("pattern", "pattern", reader)
            }
        }
        reader.endObject()
        // Presence is checked only after endObject, so {"header":"X"} is read through and then
        // fails as missing "pattern".
        return Parser.ListMatcher(
                header = header_ ?: throw Util.missingProperty("header_", "header", reader),
                pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader)
                )
    }

    override fun toJson(writer: JsonWriter, value_: Parser.ListMatcher?) {
        // A null matcher is never written as JSON null here; callers that need that must wrap this
        // adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        stringAdapter.toJson(writer, value_.header)
        writer.name("pattern")
        listOfStringAdapter.toJson(writer, value_.pattern)
        writer.endObject()
    }
}
