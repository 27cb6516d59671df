package se.tv4.nordicplayer.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.net.InetAddress
import java.security.MessageDigest
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.LanguageTrack
import timber.log.Timber

/**
 * The TC string is returned only when gdprApplies is stored as 1, and it is the empty string if no
 * TC string is saved. Any other flag value gives null.
 */
fun Context.getSharedPreferencesGdprConsentString(): String? {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    val consent = sharedPreferences.getString("IABTCF_TCString", "")
    val applicable = sharedPreferences.getInt("IABTCF_gdprApplies", 0) == 1
    return if (applicable) consent else null
}

/**
 * Only top-level keys are copied. Nested JSONObject and JSONArray values are the same instances in
 * both objects.
 */
val JSONObject.shallowCopy
    get() =
        JSONObject().apply {
            keys().forEach { key -> put(key, get(key)) }
        }

val String.sha512
    get() =
        try {
            // The digest is over the UTF-8 bytes of the string and rendered as 128 lowercase hex
            // characters (64 bytes, two each). Any failure is logged and yields null.
            MessageDigest.getInstance("SHA-512")
                .digest(toByteArray())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Timber.e(e, "SHA512 error")
            null
        }

fun DeviceType.isAndroidTv() =
    when (this) {
        DeviceType.MOBILE,
        DeviceType.TABLET,
        DeviceType.CAST,
        -> false
        // The when is exhaustive, so adding a DeviceType fails compilation until it is classified
        // here.
        DeviceType.TV,
        DeviceType.STB_TELIA,
        DeviceType.STB_DNA,
        -> true
    }

/**
 * Registers, on the main dispatcher, a lifecycle observer that runs [action] and keeps track of the ongoing job.
 */
suspend fun Lifecycle.repeatWhenStopped(action: suspend CoroutineScope.() -> Unit) {
    val ongoingAction = AtomicReference<Job?>()
    // Lifecycle observers must be added on the main thread, so the registration is switched there
    // before the call returns.
    withContext(Dispatchers.Main.immediate) {
        addObserver(UtilsRepeatWhenStoppedClosure2x1(ongoingAction, action))
    }
}

/**
 * Executes the given action when the lifecycle is destroyed.
 *
 * @param action The action to execute when the lifecycle is destroyed.
 */
suspend fun Lifecycle.whenDestroyed(action: () -> Unit) {
    // Lifecycle observers must be added on the main thread, so the registration is switched there
    // before the call returns.
    withContext(Dispatchers.Main.immediate) {
        addObserver(UtilsWhenDestroyedClosure2x1(action))
    }
}

val List<InetAddress>.toIpAddressListString get() = mapNotNull { it.hostAddress }.joinToString()

/**
 * Milliseconds rounded to whole seconds with ties going up, e.g. 1_500 becomes 2 and 1_499 becomes
 * 1.
 */
val Long.roundedToSeconds get() = toSeconds.roundToLong()

/**
 * Returns a flow that, with every new item emitted into it, emits a [Pair] with the currently emitted
 * item in the first position and previously emitted item in the second position.
 */
val <T> Flow<T>.currentAndPrevious: Flow<Pair<T?, T?>>
    get() =
        runningFold(Pair(null, null) as Pair<T?, T?>) { currentAndPrevious, newValue ->
            Pair(newValue, currentAndPrevious.first)
        }.drop(1)

val ExoPlayer.currentPeriod: Timeline.Period?
    get() {
        val periodIndex = currentPeriodIndex
        // The check guards against a negative index and an empty timeline before getPeriod is
        // called. A new Period is filled on each call, so callers never share one.
        if (periodIndex < 0) return null

        val currentTimeline = currentTimeline
        if (currentTimeline.isEmpty) return null

        val period = Timeline.Period()
        currentTimeline.getPeriod(periodIndex, period)
        return period
    }

val ExoPlayer.currentAdGroupTimeMs: Long?
    get() {
        val currentPeriod = currentPeriod ?: return null

        val adGroupIndex = currentAdGroupIndex
        if (adGroupIndex == C.INDEX_UNSET) return null

        val adGroupTimeUs = currentPeriod.getAdGroupTimeUs(adGroupIndex)
        // A post-roll group has time C.TIME_END_OF_SOURCE, and an unknown time is C.TIME_UNSET.
        // Neither maps to a position, so both give null.
        if (adGroupTimeUs == C.TIME_END_OF_SOURCE || adGroupTimeUs == C.TIME_UNSET) return null

        // Integer division truncates, e.g. 1_500_999 µs becomes 1_500 ms.
        return adGroupTimeUs.usToMs
    }

val ExoPlayer.currentAdDurationMs: Long?
    get() {
        val currentPeriod = currentPeriod ?: return null

        val adGroupIndex = currentAdGroupIndex
        if (adGroupIndex == C.INDEX_UNSET) return null

        val adIndexInAdGroup = currentAdIndexInAdGroup
        if (adIndexInAdGroup == C.INDEX_UNSET) return null

        val adDurationUs = currentPeriod.getAdDurationUs(adGroupIndex, adIndexInAdGroup)
        return adDurationUs.usToMs
    }

val ExoPlayer.currentAdUri: Uri?
    get() {
        val currentPeriod = currentPeriod ?: return null

        val adGroupIndex = currentAdGroupIndex
        if (adGroupIndex == C.INDEX_UNSET) return null

        val adIndexInAdGroup = currentAdIndexInAdGroup
        if (adIndexInAdGroup == C.INDEX_UNSET) return null

        val adGroupMediaItems = currentPeriod.getAdGroupMediaItems(adGroupIndex) ?: return null
        // getOrNull covers an ad index beyond the group's media items. A missing item or local
        // configuration gives null.
        val adMediaItem = adGroupMediaItems.getOrNull(adIndexInAdGroup) ?: return null
        val adMediaItemLocalConfiguration = adMediaItem.localConfiguration ?: return null

        return adMediaItemLocalConfiguration.uri
    }

private fun Timeline.Period.getAdGroupMediaItems(adGroupIndex: Int): Array<MediaItem?> =
    adPlaybackState.getAdGroup(adGroupIndex).mediaItems

/**
 * Wall-clock time of the content position, e.g. a window start of 12:00:00 plus 90_000 ms gives
 * 12:01:30. The result is null when the window start is null or the position is unset.
 */
fun ExoPlayer.getPlaybackRealTimeMsEpoch(windowStartTime: Instant?) =
    windowStartTime?.let {
        val ms = contentPosition
        if (ms == C.TIME_UNSET) {
            null
        } else {
            it + ms.milliseconds
        }
    }

val ExoPlayer.windowStartRealTimeMsEpoch: Long?
    get() {
        val currentTimeline = currentTimeline
        if (currentTimeline.isEmpty) return null

        val window = Timeline.Window()
        // The current media item index is used as the window index.
        currentTimeline.getWindow(currentMediaItemIndex, window)

        val windowStartTimeMs = window.windowStartTimeMs
        return windowStartTimeMs.takeUnless { it == C.TIME_UNSET }
    }

val ExoPlayer.windowDefaultPositionMs: Long?
    get() {
        val currentTimeline = currentTimeline
        if (currentTimeline.isEmpty) return null

        val window = Timeline.Window()
        currentTimeline.getWindow(currentMediaItemIndex, window)

        val defaultPositionMs = window.defaultPositionMs.takeUnless { it == C.TIME_UNSET }
        // The default position is only reported while the player also knows the duration.
        return defaultPositionMs.takeIf { duration != C.TIME_UNSET }
    }

val ExoPlayer.windowCurrentRealTimeMsEpoch: Long?
    get() {
        val currentTimeline = currentTimeline
        if (currentTimeline.isEmpty) return null

        val window = Timeline.Window()
        currentTimeline.getWindow(currentMediaItemIndex, window)

        val currentUnixTimeMs = window.currentUnixTimeMs
        // C.TIME_UNSET is reported as null rather than as a time.
        return currentUnixTimeMs.takeUnless { it == C.TIME_UNSET }
    }

/**
 * 1_500 ms becomes 1.5 s, with no rounding.
 */
val Long.millisToSeconds get() = toDouble() / 1000

val Long.millisToMicros get() = this * 1000

/**
 * This truncates toward zero, e.g. 1_999 µs becomes 1 ms.
 */
val Long.microsToMillis get() = this / 1000

/**
 * This rounds to the nearest millisecond with ties going up, e.g. 2.5 s becomes 2_500 ms.
 */
val Double.secondsToMillis get() = (this * 1000).roundToLong()

val Long.secondsToMillis get() = this * 1000

val Long.toSeconds get() = toDouble() / 1000

/**
 * Returns a [StateFlow] with combined values from two [Flow]s created with an event to the transform lambda any time
 * one of the two [Flow]s produces a new value.
 *
 * Note that the transform will not be called until both [Flow]s have produced a value for the first time.
 *
 * @param other the other [Flow] to combine with
 * @param transform the lambda that is called as next entry in the [Flow]
 */
fun <T1, T2, R> Flow<T1>.combine(
    other: Flow<T2>,
    coroutineScope: CoroutineScope,
    initialValue: R,
    started: SharingStarted = SharingStarted.Eagerly,
    transform: suspend (T1, T2) -> R,
) = combine(this, other, transform)
    .stateIn(
        scope = coroutineScope,
        started = started,
        initialValue = initialValue,
    )

/**
 * Returns a [StateFlow] with combined values from three [Flow]s created with an event to the transform lambda any time
 * one of the three [Flow]s produces a new value.
 *
 * Note that the transform will not be called until all [Flow]s have produced a value for the first time.
 *
 * @param other1 the first other [Flow] to combine with
 * @param other2 the second other [Flow] to combine with
 * @param transform the lambda that is called as next entry in the [Flow]
 */
fun <T1, T2, T3, R> Flow<T1>.combine3(
    other1: Flow<T2>,
    other2: Flow<T3>,
    coroutineScope: CoroutineScope,
    initialValue: R,
    started: SharingStarted = SharingStarted.Eagerly,
    transform: suspend (T1, T2, T3) -> R,
) = combine(this, other1, other2, transform)
    .stateIn(
        scope = coroutineScope,
        started = started,
        initialValue = initialValue,
    )

/**
 * Returns a [StateFlow] with combined values from four [Flow]s created with an event to the transform lambda any time
 * one of the four [Flow]s produces a new value.
 *
 * Note that the transform will not be called until all [Flow]s have produced a value for the first time.
 *
 * @param transform the lambda that is called as next entry in the [Flow]
 */
fun <T1, T2, T3, T4, R> Flow<T1>.combine4(
    other1: Flow<T2>,
    other2: Flow<T3>,
    other3: Flow<T4>,
    coroutineScope: CoroutineScope,
    initialValue: R,
    transform: suspend (T1, T2, T3, T4) -> R,
) = combine(this, other1, other2, other3, transform)
    .stateIn(
        scope = coroutineScope,
        initialValue = initialValue,
        started = SharingStarted.Eagerly,
    )

/**
 * Combines five flows into a single state flow.
 *
 * @return The combined state flow emitting values of type R.
 */
fun <T1, T2, T3, T4, T5, R> Flow<T1>.combine5(
    other1: Flow<T2>,
    other2: Flow<T3>,
    other3: Flow<T4>,
    other4: Flow<T5>,
    coroutineScope: CoroutineScope,
    initialValue: R,
    transform: suspend (T1, T2, T3, T4, T5) -> R,
) = combine(this, other1, other2, other3, other4, transform)
    .stateIn(
        scope = coroutineScope,
        initialValue = initialValue,
        started = SharingStarted.Eagerly,
    )

/**
 * Merges the elements of one flow with another flow, prioritizing non-null elements.
 *
 * @param other The other flow to merge with.
 * @return A state flow emitting the merged elements.
 */
fun <T> Flow<T>.mergePrioritizeNonNull(
    other: Flow<T>,
    coroutineScope: CoroutineScope,
    initialValue: T,
) = combine(
    other = other,
    coroutineScope = coroutineScope,
    initialValue = initialValue,
) { nullable, regular -> nullable ?: regular }

val Long.timeMsToDisplayString: String
    get() {
        val builder = StringBuilder()
        // A fresh builder is used per call, so no formatter state is shared between calls. 65_000
        // gives "01:05", and 3_725_000 gives "1:02:05".
        return Util.getStringForTime(builder, Formatter(builder, Locale.getDefault()), this)
    }

val Long.usToMs get() = this / 1000

/**
 * This is true when any bit of roleFlag is set in the track's role bitmask.
 */
private fun Format.hasRoleFlag(roleFlag: Int) = (roleFlags and roleFlag) != 0

private val otherHardOfHearingRoleFlags =
    listOf(
        C.ROLE_FLAG_CAPTION,
        C.ROLE_FLAG_DESCRIBES_VIDEO,
        C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY,
        C.ROLE_FLAG_TRANSCRIBES_DIALOG,
        C.ROLE_FLAG_EASY_TO_READ,
    )

private fun Format.hasAnyOfRoleFlags(roleFlags: List<Int>) = roleFlags.any(this::hasRoleFlag)

/**
 * Tracks tagged with these codes count as hard of hearing even when they carry no role flags.
 */
private val hardOfHearingLanguageCodes = setOf("qhi", "qai")

fun Tracks.getLanguagesAndSelected(trackType: Int): Pair<List<LanguageTrack>, LanguageTrack?> {
    // Only supported groups, and below only supported tracks within them, produce entries. Tracks
    // with equal language and role give equal entries.
    val trackGroups = groups.filter { it.type == trackType && it.isSupported }
    var selectedLanguage: LanguageTrack? = null

    val list =
        trackGroups.flatMap { group ->
            (0..<group.length)
                .filter { group.isTrackSupported(it) }
                .map { index ->
                    val format = group.getTrackFormat(index)
                    // The undetermined code "und" is treated as having no language.
                    val languageCode = format.language.takeUnless { it == "und" }

                    // Order matters: a track flagged both as describing music and sound and with
                    // another hard-of-hearing flag is classed as DESCRIBES_MUSIC_AND_SOUND.
                    val role =
                        when {
                            format.hasRoleFlag(C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) ->
                                LanguageRole.DESCRIBES_MUSIC_AND_SOUND
                            format.hasAnyOfRoleFlags(otherHardOfHearingRoleFlags) ->
                                LanguageRole.OTHER_HARD_OF_HEARING
                            languageCode != null && languageCode in hardOfHearingLanguageCodes ->
                                LanguageRole.OTHER_HARD_OF_HEARING
                            else -> LanguageRole.DEFAULT
                        }

                    val languageTrack = LanguageTrack(languageCode = languageCode, role = role)

                    // When several tracks are selected, the last one visited wins. When none is
                    // selected, the second value of the result stays null.
                    if (group.isSelected && group.isTrackSelected(index)) {
                        selectedLanguage = languageTrack
                    }

                    languageTrack
                }
        }

    return list to selectedLanguage
}

/**
 * Returns a new list with the first language being the one with the given [languageCode].
 *
 * @param languageCode The language to move to the first position.
 */
fun List<LanguageTrack>.withFirstLanguage(languageCode: String): List<LanguageTrack> {
    val languageTrack = firstOrNull { it.languageCode == languageCode }
    return if (languageTrack != null) {
        // minus drops only the first equal element, which is the match found above, so any later
        // tracks with the same code keep their places. For example [sv, en, fi] with "en" becomes
        // [en, sv, fi]. With no match, the receiver itself is returned.
        listOf(languageTrack) + minus(languageTrack)
    } else {
        this
    }
}

fun systemUserAgent(userAgentVersionData: String?): String =
    listOfNotNull(System.getProperty("http.agent"), userAgentVersionData).joinToString(" ")

/**
 * Gets the user agent version data from the player init.
 *
 * @return The user agent version data, or null if it should not be added to the user agent string.
 */
val PlayerInit.userAgentVersionData get() = getUserAgentVersionData(playerConfig, clientConfig)

/**
 * Gets the user agent version data from the player config and client config.
 *
 * @param playerConfig The player config.
 * @param clientConfig The client config.
 * @return The user agent version data, or null if it should not be added to the user agent string.
 */
fun getUserAgentVersionData(
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
) = if (playerConfig.playerSettings.addVersionDataToUserAgent) {
    // A null app name, null app version and the TV suffix on non-TV devices are left out. The
    // remaining parts are joined with single spaces.
    listOfNotNull(
        playerConfig.appName,
        playerConfig.appVersion,
        "nordic-android-player",
        "2550.3",
        "Android TV".takeIf { clientConfig.deviceType.isAndroidTv() },
    ).joinToString(" ").takeIf { it.isNotBlank() }
} else {
    null
}

fun newDefaultOkHttpClientBuilder(clientUserAgent: String?) =
    OkHttpClient.Builder().withUserAgentInterceptor(systemUserAgent(clientUserAgent))

private const val HEADER_USER_AGENT = "User-Agent"
private const val USER_AGENT_ANDROID_TV = "Android TV"

private fun OkHttpClient.Builder.withUserAgentInterceptor(userAgent: String) =
    addInterceptor {
        it.proceed(
            it.request().newBuilder()
                .header(HEADER_USER_AGENT, userAgent)
                .build(),
        )
    }

@Throws(IOException::class)
fun getHttpRequestResponse(
    client: OkHttpClient,
    url: String,
): Response {
    val request = Request.Builder().url(url).get().build()
    // execute() blocks the calling thread until the response headers arrive. The caller owns the
    // returned response and must close it.
    return client.newCall(request).execute()
}

@Throws(IOException::class)
fun makeGetHttpRequestString(
    client: OkHttpClient,
    url: String,
): String =
    getHttpRequestResponse(client, url).use { response ->
        if (response.isSuccessful) {
            response.body?.string() ?: throw IOException("Response body is null")
        } else {
            throw IOException("HTTP request failed with response code: ${response.code}")
        }
    }

fun makeGetHttpRequestBinary(
    client: OkHttpClient,
    url: String,
): ByteArray =
    getHttpRequestResponse(client, url).use { response ->
        if (response.isSuccessful) {
            response.body?.bytes() ?: throw IOException("Response body is null")
        } else {
            throw IOException("Binary HTTP request failed with response code: ${response.code}")
        }
    }

/**
 * Applies the modifier returned by [creator] to the receiver if [condition] is true.
 *
 * @param condition a boolean value
 * @param creator the composable lambda literal
 * @return an updated composed function with the modifier applied to the original modifier chain if the [condition] is true, or the original modifier chain if the [condition] is false
 */
@Composable
fun Modifier.whenTrue(
    condition: Boolean,
    creator: @Composable Modifier.() -> Modifier,
) = if (condition) then(Modifier.creator()) else this

/**
 * Checks if the device is connected to the internet.
 *
 * @return true if the device is connected to the internet, false otherwise.
 */
fun Context.isConnectedToInternet(): Boolean {
    val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // This only checks that a default network exists. It does not inspect that network's
    // capabilities.
    return connectivityManager?.activeNetwork != null
}

/**
 * Gets the downstream bandwidth of the active connection in Kbps.
 *
 * @return the downstream bandwidth, null if there's no active connection
 */
val Context.linkDownstreamBandwidthKbps: Long?
    get() {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetwork ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return null
        // This is the platform's estimate for the active network. It is null when there is no
        // active network or it has no capabilities.
        return capabilities.linkDownstreamBandwidthKbps.toLong()
    }

/**
 * Times are shown as HH:mm:ss in the device's current zone. The formatter is immutable, so one
 * shared instance serves every caller.
 */
val debugEpochFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * The duration is read as an offset from the Unix epoch, and anything below a millisecond is
 * dropped.
 */
fun Duration.formatEpochTimestamp() = debugEpochFormatter.format(java.time.Instant.ofEpochMilli(inWholeMilliseconds))

fun Instant.formatEpochTimestamp() =
    debugEpochFormatter.format(java.time.Instant.ofEpochMilli(toEpochMilliseconds()))
