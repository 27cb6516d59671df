/*
 * Converts ISO-8601 instant strings in JSON to epoch milliseconds for Gson, and turns a missing
 * element into 0.
 */
package se.tv4.nordicplayer.service.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * JSON deserializer that parses an ISO-8601 instant to a UNIX timestamp in milliseconds.
 */
internal class EpochTimeAdapter : JsonDeserializer<Long> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Long {
        // A null element gives 0 without parsing.
        val time = json?.asString ?: return 0
        // ISO_INSTANT parses text such as "1970-01-01T00:00:01Z", and toEpochMilli turns that into
        // 1000; text it cannot parse makes parse throw.
        return DateTimeFormatter.ISO_INSTANT.parse(time)?.let { Instant.from(it).toEpochMilli() }
            ?: 0
    }
}
