package com.npaw.balancer.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/** Writes a [BalancerPing] as `{"cdns": {...}, "p2p": {...}}`, leaving out an absent P2P entry. */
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
        ping.p2p?.let {
            writer.name("p2p")
            p2pAdapter.toJson(writer, it)
        }
        writer.endObject()
    }
}
