package com.npaw.balancer.models.api

/** Rules the balancer API applies to its decision, sent as the `dynamicRules` JSON query parameter. */
class DynamicRules(val rules: Map<String, Any?>)

/** Writes [DynamicRules] as its rules object, and reads it back. */
class DynamicRulesJsonAdapter {
    /**
     * The rules map is the JSON object itself, with no wrapper, in both directions.
     */
    @com.squareup.moshi.ToJson
    fun toJson(dynamicRules: DynamicRules): Map<String, Any?> = dynamicRules.rules

    @com.squareup.moshi.FromJson
    fun fromJson(rules: Map<String, Any?>): DynamicRules = DynamicRules(rules)
}
