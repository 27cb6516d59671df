package com.npaw.shared.utils

import org.json.JSONArray
import org.json.JSONObject

/** Turns a param value into the string sent to the collector: maps and lists as JSON. */
open class StringUtils {
    open fun toString(value: Any?): String = when (value) {
        null -> ""
        is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }).toString()
        is Collection<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
