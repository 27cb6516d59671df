/*
 * Gives Gson fields typed as org.json JSONObject by turning the Gson tree back into text and
 * parsing that text with org.json.
 */
package se.tv4.nordicplayer.service.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import org.json.JSONObject

/**
 * JSON deserializer that parses JSON data to a JSONObject.
 */
internal class JSONObjectAdapter : JsonDeserializer<JSONObject> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): JSONObject? {
        // A null element yields a null JSONObject instead of an exception.
        return json?.let {
            // Only a JSON object parses here; an array or a primitive makes the JSONObject
            // constructor throw.
            JSONObject(json.toString())
        }
    }
}
