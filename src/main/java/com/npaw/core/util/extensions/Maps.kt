package com.npaw.core.util.extensions

/** Puts each entry of [map] whose key is not in this map yet. */
fun <K, V> MutableMap<K, V>.putAllIfAbsent(map: Map<K, V>) {
    map.forEach { (key, value) -> if (!containsKey(key)) put(key, value) }
}
