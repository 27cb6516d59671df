/*
 * Converts BalancerPing.P2p to and from a JSON object with Moshi. It maps snake_case keys such as
 * "time" or "late_uploaded_bytes" onto differently named properties such as
 * responseTimeMilliseconds or discardedUploadedBytes. Reading goes through fromJson, which matches
 * each key against a fixed options table by index, stores the value in a local and records which
 * keys were seen in a bitmask. When every defaulted key was seen, the constructor is called
 * directly; otherwise a cached reflective constructor receives the bitmask so that absent
 * properties take the class's own defaults. toJson writes all 27 keys in the same order as the
 * options table.
 */
package com.npaw.balancer.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Takes the Moshi instance only to get the per-type delegate adapters below; one instance of this
 * class can serve every P2p read and write.
 */
class BalancerPing_P2pJsonAdapter(moshi: Moshi) :
    JsonAdapter<BalancerPing.P2p>() {
    /**
     * Key table whose positions are the indices that selectName returns in fromJson: index 0 is
     * "provider" and 26 is "late_downloaded_bytes". Inserting or reordering a key shifts every
     * later index, so the when branches, the mask bits and the constructor argument order must
     * change with it.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("provider", "profile_name", "resource", "time", "downloaded_bytes",
            "downloaded_chunks", "uploaded_time", "uploaded_bytes", "uploaded_chunks",
            "response_time", "video_time", "video_downloaded_bytes", "video_downloaded_chunks",
            "min_bandwidth", "max_bandwidth", "min_ping_time", "avg_ping_time", "max_ping_time",
            "active_peers", "peers", "errors", "missed_downloaded_chunks", "timeout_errors",
            "other_errors", "late_uploaded_chunks", "late_uploaded_bytes", "late_downloaded_bytes")
    /**
     * Non-null String adapter, used only for provider and profile_name; a JSON null for either is
     * rejected in fromJson rather than stored.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "provider")
    /**
     * Nullable String adapter for "resource"; unlike stringAdapter, it passes a JSON null through
     * as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "lastDownloadedVideoOriginalUrl")
    /**
     * One boxed Long, Int and Double adapter is shared by every field of that type, so the
     * property name passed here names only the first such field.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "responseTimeMilliseconds")
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "responseCount")
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(),
            "averageResponseTimeMilliseconds")

    /**
     * Cached reflective constructor that takes the extra mask and marker arguments, filled lazily
     * on the first read that lacks a defaulted key. Volatile makes a stored value visible to other
     * threads, though concurrent first reads may each do the lookup before one is kept.
     */
    @Volatile
    private var constructorRef: Constructor<BalancerPing.P2p>? = null

    /**
     * Reads one JSON object. Locals start null so that a read value can be told apart from an
     * absent one. For the 25 defaulted parameters, absence is tracked in mask0 instead, because a
     * key that is present with JSON null must still override the default with null.
     */
    override fun fromJson(reader: JsonReader): BalancerPing.P2p {
        var provider: String? = null
        var name: String? = null
        var lastDownloadedVideoOriginalUrl: String? = null
        var responseTimeMilliseconds: Long? = null
        var responseBodyBytes: Long? = null
        var responseCount: Int? = null
        var uploadedTimeMilliseconds: Long? = null
        var uploadedBytes: Long? = null
        var uploadedCount: Int? = null
        var averageResponseTimeMilliseconds: Double? = null
        var videoResponseTimeMilliseconds: Long? = null
        var videoResponseBodyBytes: Long? = null
        var videoResponseCount: Int? = null
        var minimumBandwidthBitsPerSecond: Double? = null
        var maximumBandwidthBitsPerSecond: Double? = null
        var minimumLatencyMilliseconds: Long? = null
        var averageLatencyMilliseconds: Double? = null
        var maximumLatencyMilliseconds: Long? = null
        var activePeers: Int? = null
        var peers: Int? = null
        var errors: Int? = null
        var missedDownloadedChunks: Int? = null
        var timeoutErrors: Int? = null
        var otherErrors: Int? = null
        var discardedUploadedChunks: Int? = null
        var discardedUploadedBytes: Long? = null
        var discardedDownloadedBytes: Long? = null
        // Bit i stands for constructor parameter i and starts set, meaning absent. Reading
        // parameter i clears it: key "time" is index 3, and 0xfffffff7 is all ones except bit 3
        // (value 8). Bits 0 and 1 (provider, name) and bits 27 to 31 are never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 if the key is not there. Each
            // case assigns one local, so a repeated key keeps its last value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped name first, then value, so the reader stays
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required string throws unexpectedNull, which names
                // both the property and the JSON key.
                0 -> provider = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("provider", "provider", reader)
                1 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "profile_name", reader)
                // From here on, every case reads a nullable value and clears its bit, so
                // "resource": null yields null, not the default.
                2 -> {
                    lastDownloadedVideoOriginalUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    responseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    responseBodyBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    responseCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    uploadedTimeMilliseconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    uploadedBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    uploadedCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    averageResponseTimeMilliseconds = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    videoResponseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    videoResponseBodyBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    videoResponseCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    minimumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    maximumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                15 -> {
                    minimumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                16 -> {
                    averageLatencyMilliseconds = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                17 -> {
                    maximumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffdffff.toInt()
                }
                18 -> {
                    activePeers = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffbffff.toInt()
                }
                19 -> {
                    peers = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }
                20 -> {
                    errors = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffefffff.toInt()
                }
                21 -> {
                    missedDownloadedChunks = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffdfffff.toInt()
                }
                22 -> {
                    timeoutErrors = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffbfffff.toInt()
                }
                23 -> {
                    otherErrors = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xff7fffff.toInt()
                }
                24 -> {
                    discardedUploadedChunks = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfeffffff.toInt()
                }
                25 -> {
                    discardedUploadedBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfdffffff.toInt()
                }
                26 -> {
                    discardedDownloadedBytes = nullableLongAdapter.fromJson(reader)
                    // Bit 26 (0x04000000) is the last one cleared; the bits above it belong to no
                    // parameter.
                    mask0 = mask0 and 0xfbffffff.toInt()
                }
            }
        }
        // The whole object is read before the required fields are checked, so a missing provider
        // or profile_name is reported through missingProperty only once reading ends.
        reader.endObject()
        // 0xf8000003 keeps only bits 0, 1 and 27 to 31 set, meaning that every key from index 2 to
        // 26 was present. Example: an object missing only "peers" leaves bit 19 set, so the values
        // differ and the reflective path is taken.
        if (mask0 == 0xf8000003.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return BalancerPing.P2p(
                provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
                name = name ?: throw Util.missingProperty("name", "profile_name", reader),
                lastDownloadedVideoOriginalUrl = lastDownloadedVideoOriginalUrl,
                responseTimeMilliseconds = responseTimeMilliseconds,
                responseBodyBytes = responseBodyBytes,
                responseCount = responseCount,
                uploadedTimeMilliseconds = uploadedTimeMilliseconds,
                uploadedBytes = uploadedBytes,
                uploadedCount = uploadedCount,
                averageResponseTimeMilliseconds = averageResponseTimeMilliseconds,
                videoResponseTimeMilliseconds = videoResponseTimeMilliseconds,
                videoResponseBodyBytes = videoResponseBodyBytes,
                videoResponseCount = videoResponseCount,
                minimumBandwidthBitsPerSecond = minimumBandwidthBitsPerSecond,
                maximumBandwidthBitsPerSecond = maximumBandwidthBitsPerSecond,
                minimumLatencyMilliseconds = minimumLatencyMilliseconds,
                averageLatencyMilliseconds = averageLatencyMilliseconds,
                maximumLatencyMilliseconds = maximumLatencyMilliseconds,
                activePeers = activePeers,
                peers = peers,
                errors = errors,
                missedDownloadedChunks = missedDownloadedChunks,
                timeoutErrors = timeoutErrors,
                otherErrors = otherErrors,
                discardedUploadedChunks = discardedUploadedChunks,
                discardedUploadedBytes = discardedUploadedBytes,
                discardedDownloadedBytes = discardedDownloadedBytes
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (most parameters have defaults)
            @Suppress("UNCHECKED_CAST")
            val localConstructor = constructorRef ?: BalancerPing.P2p::class.java.getDeclaredConstructor(String::class.java,String::class.java,String::class.java,java.lang.Long::class.java,java.lang.Long::class.java,java.lang.Integer::class.java,java.lang.Long::class.java,java.lang.Long::class.java,java.lang.Integer::class.java,java.lang.Double::class.java,java.lang.Long::class.java,java.lang.Long::class.java,java.lang.Integer::class.java,java.lang.Double::class.java,java.lang.Double::class.java,java.lang.Long::class.java,java.lang.Double::class.java,java.lang.Long::class.java,java.lang.Integer::class.java,java.lang.Integer::class.java,java.lang.Integer::class.java,java.lang.Integer::class.java,java.lang.Integer::class.java,java.lang.Integer::class.java,java.lang.Integer::class.java,java.lang.Long::class.java,java.lang.Long::class.java,Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Arguments follow the declared parameter order, then mask0 and the marker. For each
            // set bit, the constructor ignores the null passed here and uses that parameter's
            // default instead. The class list in getDeclaredConstructor must match this order and
            // count (27 values plus mask and marker), or the lookup or the call fails.
            return localConstructor.newInstance(
                provider ?: throw Util.missingProperty("provider", "provider", reader),
                name ?: throw Util.missingProperty("name", "profile_name", reader),
                lastDownloadedVideoOriginalUrl,
                responseTimeMilliseconds,
                responseBodyBytes,
                responseCount,
                uploadedTimeMilliseconds,
                uploadedBytes,
                uploadedCount,
                averageResponseTimeMilliseconds,
                videoResponseTimeMilliseconds,
                videoResponseBodyBytes,
                videoResponseCount,
                minimumBandwidthBitsPerSecond,
                maximumBandwidthBitsPerSecond,
                minimumLatencyMilliseconds,
                averageLatencyMilliseconds,
                maximumLatencyMilliseconds,
                activePeers,
                peers,
                errors,
                missedDownloadedChunks,
                timeoutErrors,
                otherErrors,
                discardedUploadedChunks,
                discardedUploadedBytes,
                discardedDownloadedBytes,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Writes every property under its JSON key, in options order. A null value goes through the
     * nullable adapter, and the writer's serializeNulls setting decides whether it appears as null
     * or is dropped.
     */
    override fun toJson(writer: JsonWriter, value_: BalancerPing.P2p?) {
        // A null P2p is refused here; callers that want null output wrap the adapter with
        // nullSafe(), which handles null before it reaches this method.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("provider")
        stringAdapter.toJson(writer, value_.provider)
        writer.name("profile_name")
        stringAdapter.toJson(writer, value_.name)
        // Key names differ from property names here: lastDownloadedVideoOriginalUrl is written as
        // "resource". Renaming a property leaves the JSON unchanged unless these strings and the
        // options table are edited together.
        writer.name("resource")
        nullableStringAdapter.toJson(writer, value_.lastDownloadedVideoOriginalUrl)
        writer.name("time")
        nullableLongAdapter.toJson(writer, value_.responseTimeMilliseconds)
        writer.name("downloaded_bytes")
        nullableLongAdapter.toJson(writer, value_.responseBodyBytes)
        writer.name("downloaded_chunks")
        nullableIntAdapter.toJson(writer, value_.responseCount)
        writer.name("uploaded_time")
        nullableLongAdapter.toJson(writer, value_.uploadedTimeMilliseconds)
        writer.name("uploaded_bytes")
        nullableLongAdapter.toJson(writer, value_.uploadedBytes)
        writer.name("uploaded_chunks")
        nullableIntAdapter.toJson(writer, value_.uploadedCount)
        writer.name("response_time")
        nullableDoubleAdapter.toJson(writer, value_.averageResponseTimeMilliseconds)
        writer.name("video_time")
        nullableLongAdapter.toJson(writer, value_.videoResponseTimeMilliseconds)
        writer.name("video_downloaded_bytes")
        nullableLongAdapter.toJson(writer, value_.videoResponseBodyBytes)
        writer.name("video_downloaded_chunks")
        nullableIntAdapter.toJson(writer, value_.videoResponseCount)
        writer.name("min_bandwidth")
        nullableDoubleAdapter.toJson(writer, value_.minimumBandwidthBitsPerSecond)
        writer.name("max_bandwidth")
        nullableDoubleAdapter.toJson(writer, value_.maximumBandwidthBitsPerSecond)
        writer.name("min_ping_time")
        nullableLongAdapter.toJson(writer, value_.minimumLatencyMilliseconds)
        writer.name("avg_ping_time")
        nullableDoubleAdapter.toJson(writer, value_.averageLatencyMilliseconds)
        writer.name("max_ping_time")
        nullableLongAdapter.toJson(writer, value_.maximumLatencyMilliseconds)
        writer.name("active_peers")
        nullableIntAdapter.toJson(writer, value_.activePeers)
        writer.name("peers")
        nullableIntAdapter.toJson(writer, value_.peers)
        writer.name("errors")
        nullableIntAdapter.toJson(writer, value_.errors)
        writer.name("missed_downloaded_chunks")
        nullableIntAdapter.toJson(writer, value_.missedDownloadedChunks)
        writer.name("timeout_errors")
        nullableIntAdapter.toJson(writer, value_.timeoutErrors)
        writer.name("other_errors")
        nullableIntAdapter.toJson(writer, value_.otherErrors)
        // The discarded* properties are written under the late_* keys, matching options indices 24
        // to 26 on the read side.
        writer.name("late_uploaded_chunks")
        nullableIntAdapter.toJson(writer, value_.discardedUploadedChunks)
        writer.name("late_uploaded_bytes")
        nullableLongAdapter.toJson(writer, value_.discardedUploadedBytes)
        writer.name("late_downloaded_bytes")
        nullableLongAdapter.toJson(writer, value_.discardedDownloadedBytes)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 38 is the exact length of "GeneratedJsonAdapter(BalancerPing.P2p)": 21 + 16
        // + 1 characters.
        return buildString(38) {
            append("GeneratedJsonAdapter(").append("BalancerPing.P2p").append(')')
        }
    }
}
