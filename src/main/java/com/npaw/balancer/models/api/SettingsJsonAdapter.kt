/*
 * Hand-written Moshi adapter for the balancer API's Settings. Reading starts from a default
 * Settings and copies in each known field as it appears. Absent fields therefore keep their
 * defaults and unknown names are skipped. The provider array and the p2p object have their own
 * helpers, and customData goes to Moshi's adapter for CustomData. Writing uses the same JSON names
 * and omits nullable fields that are null.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads the balancer API's answer:
 * `{"UUID", "activeSwitching", "providers": [{"name", "provider", "url", "active"}], "p2p": {"enabled"},
 * "noProbing", "debug", "minimumBandwidth", "decisionReloadInterval", "customData"}`.
 */
class SettingsJsonAdapter(moshi: Moshi) : JsonAdapter<Settings>() {
    /**
     * The position of each name here is the index that selectName returns. These positions must
     * match the numbered branches in fromJson, so adding or moving a name means renumbering those
     * branches.
     */
    private val options = JsonReader.Options.of(
        "UUID", "activeSwitching", "providers", "p2p", "noProbing", "debug", "minimumBandwidth",
        "decisionReloadInterval", "customData"
    )
    /**
     * Same rule for readCdnList: 0 is name, 1 is provider, 2 is url, 3 is active.
     */
    private val cdnOptions = JsonReader.Options.of("name", "provider", "url", "active")
    private val customDataAdapter = moshi.adapter(CustomData::class.java)

    override fun fromJson(reader: JsonReader): Settings {
        var settings = Settings()
        reader.beginObject()
        while (reader.hasNext()) {
            // For a name not in options, selectName returns -1 without consuming it. That is why
            // the else branch has to call skipName before skipValue.
            settings = when (reader.selectName(options)) {
                0 -> settings.copy(UUID = reader.nextString())
                // SwitchingMethod.from turns dashes into underscores and ignores case. For
                // example, "cdn-priority" becomes CDN_PRIORITY, and any unmatched value becomes
                // NONE.
                1 -> settings.copy(activeSwitching = SwitchingMethod.from(reader.nextString()))
                2 -> settings.copy(providersCdnList = readCdnList(reader))
                3 -> settings.copy(p2p = readP2p(reader))
                4 -> settings.copy(noProbing = reader.nextBoolean())
                5 -> settings.copy(debug = reader.nextBoolean())
                6 -> settings.copy(minimumBandwidthBitsPerSecond = reader.nextDouble())
                7 -> settings.copy(decisionReloadIntervalPerManifestMilliseconds = reader.nextLong())
                // A null result from the CustomData adapter falls back to a default CustomData, so
                // customData is never null.
                8 -> settings.copy(customData = customDataAdapter.fromJson(reader) ?: CustomData())
                else -> {
                    reader.skipName()
                    reader.skipValue()
                    settings
                }
            }
        }
        reader.endObject()
        return settings
    }

    private fun readCdnList(reader: JsonReader): List<CdnInfo> {
        val cdns = mutableListOf<CdnInfo>()
        reader.beginArray()
        while (reader.hasNext()) {
            var name: String? = null
            var provider: String? = null
            var url: String? = null
            // A provider entry without an "active" key counts as active.
            var active = true
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(cdnOptions)) {
                    0 -> name = reader.nextString()
                    1 -> provider = reader.nextString()
                    2 -> url = reader.nextString()
                    3 -> active = reader.nextBoolean()
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            if (name != null && url != null) cdns += CdnInfo(name, provider ?: name, url, active)
        }
        reader.endArray()
        return cdns
    }

    /**
     * Only "enabled" is read and other keys are skipped. An object without it gives a disabled
     * P2pSettings.
     */
    private fun readP2p(reader: JsonReader): Settings.P2pSettings {
        var enabled = false
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.nextName() == "enabled") enabled = reader.nextBoolean() else reader.skipValue()
        }
        reader.endObject()
        return Settings.P2pSettings(enabled)
    }

    override fun toJson(writer: JsonWriter, value: Settings?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("UUID").value(value.UUID)
        writer.name("activeSwitching").value(value.activeSwitching.name)
        writer.name("providers").beginArray()
        value.providersCdnList.forEach {
            writer.beginObject()
            writer.name("name").value(it.name)
            writer.name("provider").value(it.provider)
            writer.name("url").value(it.url)
            writer.name("active").value(it.isActive)
            writer.endObject()
        }
        writer.endArray()
        // The p2p, noProbing, debug and decisionReloadInterval fields are written only when set,
        // so a reader of the output keeps its own defaults for them.
        value.p2p?.let { writer.name("p2p").beginObject().name("enabled").value(it.enabled).endObject() }
        value.noProbing?.let { writer.name("noProbing").value(it) }
        value.debug?.let { writer.name("debug").value(it) }
        writer.name("minimumBandwidth").value(value.minimumBandwidthBitsPerSecond)
        value.decisionReloadIntervalPerManifestMilliseconds?.let { writer.name("decisionReloadInterval").value(it) }
        writer.name("customData")
        customDataAdapter.toJson(writer, value.customData)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(Settings)"
}
