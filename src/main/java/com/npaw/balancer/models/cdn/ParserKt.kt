/*
 * Decodes the abstract matcher by its type field: list gives ListMatcher, regex gives
 * RegexMatcher, and any other label gives null.
 */
@file:JvmName("ParserKt")

package com.npaw.balancer.models.cdn

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

val parserStringMatcherJsonAdapterFactory: PolymorphicJsonAdapterFactory<Parser.StringMatcher> =
    PolymorphicJsonAdapterFactory.of(Parser.StringMatcher::class.java, "type")
        .withSubtype(Parser.ListMatcher::class.java,"list")
        .withSubtype(Parser.RegexMatcher::class.java, "regex")
        .withDefaultValue(null)
