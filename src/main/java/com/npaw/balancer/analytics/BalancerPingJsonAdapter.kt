/*
 * Moshi adapter that writes and reads a BalancerPing as a JSON object with a "cdns" map and an
 * optional "p2p" entry. It hands each part to the adapters Moshi passes in for the map type and
 * the P2P type.
 */
package com.npaw.balancer.analytics

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/** Writes (and reads) a [BalancerPing] as `{"cdns": {...}, "p2p": {...}}`, leaving out an absent P2P entry. */
class BalancerPingJsonAdapter {
    @ToJson
    fun toJson(
        writer: JsonWriter,
        ping: BalancerPing,
        cdnsAdapter: JsonAdapter<Map<String, BalancerPing.Cdn>>,
        p2pAdapter: JsonAdapter<BalancerPing.P2p>
    ) {
        writer.beginObject()
        writer.name("cdns")
        cdnsAdapter.toJson(writer, ping.cdns)
        // The "p2p" name is written only together with its value, so a null P2P part leaves no key
        // at all rather than a JSON null.
        ping.p2p?.let {
            writer.name("p2p")
            p2pAdapter.toJson(writer, it)
        }
        writer.endObject()
    }

    @FromJson
    fun fromJson(
        reader: JsonReader,
        cdnsAdapter: JsonAdapter<Map<String, BalancerPing.Cdn>>,
        p2pAdapter: JsonAdapter<BalancerPing.P2p>
    ): BalancerPing {
        var cdns: Map<String, BalancerPing.Cdn> = emptyMap()
        var p2p: BalancerPing.P2p? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names are skipped. A missing "cdns" key, or one the map adapter reads as
            // null, gives an empty map, and a missing "p2p" key leaves it null.
            when (reader.nextName()) {
                "cdns" -> cdns = cdnsAdapter.fromJson(reader).orEmpty()
                "p2p" -> p2p = p2pAdapter.fromJson(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return BalancerPing(cdns, p2p)
    }
}
