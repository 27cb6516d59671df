/*
 * Renders a map as "key: value" pairs joined by the separator; for example, a=1, b=2 becomes "a:
 * 1, b: 2".
 */
package com.npaw.diagnostics.utils

fun <K, V> Map<K, V>.prettyString(separator: CharSequence = ", "): String {
    return this.map { "${it.key}: ${it.value}" }.joinToString(separator = separator)
}
