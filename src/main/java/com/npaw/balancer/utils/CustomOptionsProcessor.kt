/*
 * Copies an untyped map of options from the backend's customData onto a caller-owned
 * BalancerOptions, mutating it in place. applyCustomOptionsToBalancerOptions walks the map and
 * picks a branch by key. Each branch passes the raw value to a converter that returns null for
 * both a missing and a wrong-typed value. The branch then either writes the field or logs a
 * warning and leaves the field as it was. List options also go through processListWithAddFeature,
 * which appends to the current list or replaces it. The object holds no state of its own, so calls
 * are independent apart from the options object they modify.
 */
package com.npaw.balancer.utils

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.utils.extensions.Balancer
import com.npaw.shared.extensions.Log

/**
 * Utility to process custom options received from backend customData.options field
 */
object CustomOptionsProcessor {

    /**
     * Processes customData.options and applies them to balancerOptions
     * Type-safe conversion with null checks
     */
    fun applyCustomOptionsToBalancerOptions(
        balancerOptions: BalancerOptions,
        customOptions: Map<String, Any?>?
    ) {
        // A null or empty map returns here without touching balancerOptions. isNullOrEmpty also
        // lets the compiler treat customOptions as non-null below, which is why size and forEach
        // need no null checks.
        if (customOptions.isNullOrEmpty()) {
            Log.Balancer.debug("No customData.options received from backend")
            return
        }

        Log.Balancer.debug("Processing ${customOptions.size} customData.options from backend")

        // Keys are matched exactly and case-sensitively. Each entry is handled on its own, so a
        // wrong-typed or unknown entry only logs and never stops the remaining entries. If a later
        // entry writes the same field, it overwrites the earlier one in map iteration order.
        customOptions.forEach { (key, value) ->
            when (key) {
                // Boolean options (a null value resets to the default)
                "forceDecisionCall" -> {
                    // A null from the converter is ambiguous, so the extra value == null test
                    // separates the two cases. An explicit null writes the fallback. A non-null
                    // value of the wrong type keeps the current field. For example, the string
                    // "true" converts to null while value is non-null, so the field is unchanged
                    // and a warning is logged.
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.forceDecisionCall = boolValue ?: false
                            // The log shows boolValue, which prints null for an explicit null even
                            // though the field was set to the false fallback.
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            // This branch is reached only when value is non-null, so
                            // value.javaClass cannot fail here.
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "signManifestUsingApi" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.signManifestUsingApi = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "isLive" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.isLive = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "balanceManifests" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.balanceManifests = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "balanceSubtitles" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            // balanceSubtitles and balanceAudio fall back to true on a null value,
                            // while the other Boolean options fall back to false.
                            balancerOptions.balanceSubtitles = boolValue ?: true
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "balanceAudio" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.balanceAudio = boolValue ?: true
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "probeOnlyOnBanned" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.probeOnlyOnBanned = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "isDev" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.isDev = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "noProbing" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.noProbing = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "allowSpecialDelimitersInUrl" -> {
                    convertToBoolean(value).let { boolValue ->
                        if (boolValue != null || value == null) {
                            balancerOptions.allowSpecialDelimitersInUrl = boolValue ?: false
                            Log.Balancer.debug("Applied backend option $key: $boolValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Boolean, got ${value.javaClass.simpleName}")
                        }
                    }
                }

                // String options
                "profileName" -> {
                    convertToString(value).let { strValue ->
                        if (strValue != null || value == null) {
                            // String options other than jwtAuthType have no fallback, so a null
                            // value stores null. An empty string is accepted and stored as is.
                            balancerOptions.profileName = strValue
                            Log.Balancer.debug("Applied backend option $key: $strValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected String, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "videoId" -> {
                    convertToString(value).let { strValue ->
                        if (strValue != null || value == null) {
                            balancerOptions.videoId = strValue
                            Log.Balancer.debug("Applied backend option $key: $strValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected String, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "bucketName" -> {
                    convertToString(value).let { strValue ->
                        if (strValue != null || value == null) {
                            balancerOptions.bucketName = strValue
                            Log.Balancer.debug("Applied backend option $key: $strValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected String, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "jwtAuthType" -> {
                    convertToString(value).let { strValue ->
                        if (strValue != null || value == null) {
                            // When value is null, the field becomes "Bearer", but the log line
                            // below still prints null.
                            balancerOptions.jwtAuthType = strValue ?: "Bearer"
                            Log.Balancer.debug("Applied backend option $key: $strValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected String, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "jwtToken" -> {
                    convertToString(value).let { strValue ->
                        if (strValue != null || value == null) {
                            balancerOptions.jwtToken = strValue
                            // The token itself is not written to the log
                            Log.Balancer.debug("Applied backend option $key: ${if (strValue != null) "***" else null}")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected String, got ${value.javaClass.simpleName}")
                        }
                    }
                }
                "stripPathRegex" -> {
                    convertToString(value).let { strValue ->
                        if (strValue != null || value == null) {
                            balancerOptions.stripPathRegex = strValue
                            Log.Balancer.debug("Applied backend option $key: $strValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected String, got ${value.javaClass.simpleName}")
                        }
                    }
                }

                // Integer options
                "chunkExpirationProbingMs" -> {
                    // convertToInt accepts an Int or a numeric String. For example, "15000" stores
                    // 15000, while a Long or Double such as 15000.0 is rejected with a warning. A
                    // null value stores 30000.
                    convertToInt(value).let { intValue ->
                        if (intValue != null || value == null) {
                            balancerOptions.chunkExpirationProbingMs = intValue ?: 30000
                            Log.Balancer.debug("Applied backend option $key: $intValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Int, got ${value.javaClass.simpleName}")
                        }
                    }
                }

                // Long options
                "updateTime" -> {
                    // convertToLong accepts a Long, an Int widened to Long, or a numeric String. A
                    // null value stores 0L.
                    convertToLong(value).let { longValue ->
                        if (longValue != null || value == null) {
                            balancerOptions.updateTime = longValue ?: 0L
                            Log.Balancer.debug("Applied backend option $key: $longValue")
                        } else {
                            Log.Balancer.warn("Invalid type for $key: expected Long, got ${value.javaClass.simpleName}")
                        }
                    }
                }

                // List<String> options with special processing
                "domainWhitelist" -> {
                    // A null value gives a null listValue, which processListWithAddFeature turns
                    // into null and so clears the field. Non-string items have already been
                    // dropped by convertToStringList.
                    val listValue = convertToStringList(value)
                    if (listValue != null || value == null) {
                        // The current field is read as the second argument before the assignment
                        // runs, so "__add__" merges into the value held before this call.
                        balancerOptions.domainWhitelist = processListWithAddFeature(
                            listValue,
                            balancerOptions.domainWhitelist
                        )
                        // The log shows the resulting list after merge or replace, not the raw
                        // backend value.
                        Log.Balancer.debug("Applied backend option $key: ${balancerOptions.domainWhitelist}")
                    } else {
                        Log.Balancer.warn("Invalid type for $key: expected List<String>, got ${value.javaClass.simpleName}")
                    }
                }
                "domainWhitelistRegex" -> {
                    val listValue = convertToStringList(value)
                    if (listValue != null || value == null) {
                        balancerOptions.domainWhitelistRegex = processListWithAddFeature(
                            listValue,
                            balancerOptions.domainWhitelistRegex
                        )
                        Log.Balancer.debug("Applied backend option $key: ${balancerOptions.domainWhitelistRegex}")
                    } else {
                        Log.Balancer.warn("Invalid type for $key: expected List<String>, got ${value.javaClass.simpleName}")
                    }
                }
                "stripPathForDomainRegex" -> {
                    val listValue = convertToStringList(value)
                    if (listValue != null || value == null) {
                        balancerOptions.stripPathForDomainRegex = processListWithAddFeature(
                            listValue,
                            balancerOptions.stripPathForDomainRegex
                        )
                        Log.Balancer.debug("Applied backend option $key: ${balancerOptions.stripPathForDomainRegex}")
                    } else {
                        Log.Balancer.warn("Invalid type for $key: expected List<String>, got ${value.javaClass.simpleName}")
                    }
                }

                // Map<String, Any> options
                "authData" -> {
                    // A map passes only if every key is a String. It is stored as the same
                    // instance returned by the cast, and a null value clears authData.
                    val mapValue = convertToMap(value)
                    if (mapValue != null || value == null) {
                        balancerOptions.authData = mapValue
                        // Only the keys are logged, the auth values stay out of the log
                        Log.Balancer.debug("Applied backend option $key: ${mapValue?.keys}")
                    } else {
                        Log.Balancer.warn("Invalid type for $key: expected Map, got ${value.javaClass.simpleName}")
                    }
                }

                else -> {
                    // Unknown keys change nothing on balancerOptions. The raw value is logged in
                    // full here.
                    Log.Balancer.warn("Unknown custom option received from backend: $key = $value")
                }
            }
        }
    }

    /**
     * Safely converts Any value to Boolean
     */
    private fun convertToBoolean(value: Any?): Boolean? {
        // Only real Boolean instances pass. Strings such as "true" and numbers such as 1 give
        // null, which the caller treats as a type error.
        return when (value) {
            null -> null
            is Boolean -> value
            else -> null
        }
    }

    /**
     * Safely converts Any value to String
     */
    private fun convertToString(value: Any?): String? {
        // There is no toString coercion, so numbers, booleans and collections give null.
        return when (value) {
            null -> null
            is String -> value
            else -> null
        }
    }

    /**
     * Safely converts Any value to Int
     */
    private fun convertToInt(value: Any?): Int? {
        // Only Int and String are accepted. A string that is not numeric, or a number outside Int
        // range such as "3000000000", makes toIntOrNull return null. A Long is rejected even when
        // its value would fit in an Int.
        return when (value) {
            null -> null
            is Int -> value
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * Safely converts Any value to Long
     */
    private fun convertToLong(value: Any?): Long? {
        // Double, Float and other numeric types fall through to null, as do strings that
        // toLongOrNull cannot parse.
        return when (value) {
            null -> null
            is Long -> value
            is Int -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Safely converts Any value to List<String>
     */
    private fun convertToStringList(value: Any?): List<String>? {
        // Any List is accepted, but other collections and arrays give null. For example, ["a", 1,
        // null] becomes ["a"]: the null is dropped silently and the 1 is dropped with a warning.
        // An empty list stays an empty, non-null list, which the caller applies as a replacement.
        return when (value) {
            null -> null
            is List<*> -> {
                value.mapNotNull {
                    when (it) {
                        is String -> it
                        null -> null
                        else -> {
                            // Log warning but don't fail the entire conversion
                            Log.Balancer.warn("Ignoring non-string item in list: $it (${it.javaClass.simpleName})")
                            null
                        }
                    }
                }
            }
            else -> null
        }
    }

    /**
     * Safely converts Any value to Map<String, Any>
     */
    @Suppress("UNCHECKED_CAST")
    private fun convertToMap(value: Any?): Map<String, Any>? {
        // Only a Map whose keys are all Strings passes. An empty map passes too, because all() on
        // no keys is true.
        return when (value) {
            null -> null
            is Map<*, *> -> {
                // Ensure all keys are strings
                if (value.keys.all { it is String }) {
                    // Only the keys were checked, so the values keep whatever runtime types,
                    // including null, the backend sent.
                    value as Map<String, Any>
                } else {
                    Log.Balancer.warn("Map contains non-string keys, rejecting: ${value.keys}")
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Processes List<String> with __add__ feature support.
     * If customData value starts with "__add__", the rest of the list items are added to existing list.
     * Otherwise, the customData list performs a bulk replace.
     *
     * @param customDataList The list from customData.options (null when the option had no value)
     * @param existingList The current list in balancerOptions
     * @return The processed list
     */
    private fun processListWithAddFeature(
        customDataList: List<String>?,
        existingList: List<String>?
    ): List<String>? {
        // No list given: the option is cleared
        if (customDataList == null) {
            // A null list returns null, so the caller clears the field rather than keeping the
            // existing list.
            return null
        }

        // Check if we have __add__ feature
        if (customDataList.isNotEmpty() && customDataList.first() == "__add__") {
            // The marker counts only as the first element. For example, existing ["a.com"] with
            // ["__add__", "b.com", "a.com"] gives ["a.com", "b.com"]. A list of just ["__add__"]
            // returns a copy of the existing list, or an empty list when the existing one is null.
            Log.Balancer.debug("Processing list with __add__ feature")
            // Remove __add__ marker
            val itemsToAdd = customDataList.drop(1)

            // Start with existing list or empty list
            val resultList = existingList?.toMutableList() ?: mutableListOf()

            // Add new items that don't already exist (avoid duplicates)
            itemsToAdd.forEach { item ->
                if (!resultList.contains(item)) {
                    // resultList grows as items are added, so repeats inside itemsToAdd are also
                    // skipped. Duplicates already in the existing list are kept. Each contains
                    // call is a linear scan.
                    resultList.add(item)
                    Log.Balancer.debug("Added item to list: $item")
                } else {
                    Log.Balancer.debug("Skipped duplicate item: $item")
                }
            }

            // A read-only copy is returned, so the mutable working list does not leak into
            // balancerOptions.
            return resultList.toList()
        } else {
            // In replace mode the list is returned unchanged, with any duplicates, and an empty
            // list empties the option. A "__add__" anywhere but first is kept as an ordinary item.
            Log.Balancer.debug("Replacing list with customData values")
            // Bulk replacement - use customData list directly
            return customDataList
        }
    }
}
