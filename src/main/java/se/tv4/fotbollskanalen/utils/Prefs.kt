/*
 * Stores app settings, counters, timestamps and cached identifiers in one private
 * SharedPreferences file. Each property reads its key with a default and writes through an edit
 * block. Playback resume positions take a separate path: savePosition, resetPosition and
 * getPosition call private helpers that parse a stored "id=pos,id=pos" string into an ordered map,
 * change it and serialize it back. The stored string keeps at most MAX_LAST_PLAYED_POSITIONS
 * entries. Getters read from SharedPreferences on every access rather than keeping their own
 * copies.
 */
package se.tv4.fotbollskanalen.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.lang.StringUtils
import timber.log.Timber

/**
 * Hilt provides one shared instance, so all callers read and write through the same preferences
 * object.
 */
@Singleton
class Prefs @Inject constructor(@ApplicationContext val context: Context) {
    companion object {
        private const val PREFS_FILE_NAME = "se.tv4.fotbollskanalen.shared_preferences"

        private const val KEY_REPUSH_TAGS = "se.tv4.fotbollskanalen.forceRepushTags"
        private const val KEY_AVATAR_NAME = "se.tv4.fotbollskanalen.account.avartarName"
        private const val KEY_BBR_TOKEN = "se.tv4.fotbollskanalen.account.bbrToken"
        private const val KEY_APP_VERSION = "se.tv4.fotbollskanalen.appVersion"
        private const val KEY_LAST_PLAYED_POSITION_MAP = "lastPlayedPositionMap"

        /**
         * The number of entries the serialized position map keeps. With 1, only the position of
         * the most recently written asset survives a save.
         */
        private const val MAX_LAST_PLAYED_POSITIONS = 1

        private const val KEY_FONT_SIZE_PERCENTAGE = "fontSizePercentage"
        private const val KEY_CONSENT_FETCHED_DATE_MS = "consentFetchedDateMs"
        private const val KEY_OPENED_PAGES = "openedPages"
        private const val KEY_LAUNCH_TIMES = "launchTimes"
        private const val KEY_INSTALL_DATE_MS = "installDateMs"
        private const val KEY_RATING_SHOWN_MS = "ratingShownMs"
        private const val KEY_SPONSOR_SPLASH_SHOWN_DATE_MS = "sponsorSplashShownDateMs"
        private const val KEY_AD_ID = "adId"
        private const val KEY_LIMITED_AD_TRACKING_ENABLED = "limitAdTrackingEnabled"
        private const val KEY_SUBTITLES_ENABLED = "subtitlesEnabled"
        private const val KEY_CINT_TRACKING_CONNECT_DATE = "se.tv4.fotbollskanalen.cintMMSTrackingDateToConnect"
        private const val KEY_CINT_TRACKING_DATE_CONNECTED =
            "se.tv4.fotbollskanalen.cintMMSTrackingDateConnected"
        private const val KEY_USER_ID = "se.tv4.fotbollskanalen.account.userId"
        private const val KEY_GENERIC_ADS = "se.tv4.fotbollskanalen.account.genericAds"
        private const val KEY_CURRENT_TOPICS = "se.tv4.fotbollskanalen.currentTopics"
        private const val KEY_PUSH_SOUND_OFF = "se.tv4.fotbollskanalen.pushIsSoundOff"
        private const val KEY_PUSH_VIBRATE_OFF = "se.tv4.fotbollskanalen.pushIsVibrateOff"
        private const val KEY_BRAZE_PUSH_SETTINGS = "se.tv4.fotbollskanalen.brazePushSettingsCache"
        private const val KEY_ROTATE_HINT_COUNT = "rotateHintCount"
    }


    /**
     * MODE_PRIVATE limits the file to this app. The key constants above are the names stored
     * inside this file, so renaming one leaves values already saved under the old name unread.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_FILE_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Reads 100 until a value has been stored.
     */
    var fontSizePercentage: Int
        get() = prefs.getInt(KEY_FONT_SIZE_PERCENTAGE, 100)
        set(value) = prefs.edit { putInt(KEY_FONT_SIZE_PERCENTAGE, value) }

    /**
     * This and the other timestamp-style Long properties read 0 when unset, so 0 cannot be told
     * apart from a key never written.
     */
    var consentFetchedDateMs: Long
        get() = prefs.getLong(KEY_CONSENT_FETCHED_DATE_MS, 0)
        set(value) = prefs.edit { putLong(KEY_CONSENT_FETCHED_DATE_MS, value) }

    var openedPages: Long
        get() = prefs.getLong(KEY_OPENED_PAGES, 0)
        set(value) = prefs.edit { putLong(KEY_OPENED_PAGES, value) }

    var launchTimes: Long
        get() = prefs.getLong(KEY_LAUNCH_TIMES, 0)
        set(value) = prefs.edit { putLong(KEY_LAUNCH_TIMES, value) }

    var installDateMs: Long
        get() = prefs.getLong(KEY_INSTALL_DATE_MS, 0)
        set(value) = prefs.edit { putLong(KEY_INSTALL_DATE_MS, value) }

    var sponsorSplashShownDateMs: Long
        get() = prefs.getLong(KEY_SPONSOR_SPLASH_SHOWN_DATE_MS, 0)
        set(value) = prefs.edit { putLong(KEY_SPONSOR_SPLASH_SHOWN_DATE_MS, value) }

    var ratingShownMs: Long
        get() = prefs.getLong(KEY_RATING_SHOWN_MS, 0)
        set(value) = prefs.edit { putLong(KEY_RATING_SHOWN_MS, value) }

    /**
     * Declared nullable because putString with null removes the key. After that, the getter falls
     * back to the empty default again.
     */
    var adId: String?
        get() = prefs.getString(KEY_AD_ID, "")
        set(value) = prefs.edit { putString(KEY_AD_ID, value) }

    var limitAdTrackingEnabled: Boolean
        get() = prefs.getBoolean(KEY_LIMITED_AD_TRACKING_ENABLED, false)
        set(value) = prefs.edit { putBoolean(KEY_LIMITED_AD_TRACKING_ENABLED, value) }

    /**
     * Holds comma-separated "assetId=position" pairs, for example "abc=42000". Only the position
     * helpers below read or write it.
     */
    private var lastPlayedPositionMap: String
        get() = prefs.getString(KEY_LAST_PLAYED_POSITION_MAP, "") ?: ""
        set(value) = prefs.edit { putString(KEY_LAST_PLAYED_POSITION_MAP, value) }

    var subtitlesEnabled: Boolean
        get() = prefs.getBoolean(KEY_SUBTITLES_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_SUBTITLES_ENABLED, value) }

    var appVersion: String
        get() = prefs.getString(KEY_APP_VERSION, "") ?: ""
        set(value) = prefs.edit { putString(KEY_APP_VERSION, value) }

    var cintTrackingConnectDate: Long
        get() = prefs.getLong(KEY_CINT_TRACKING_CONNECT_DATE, 0L)
        set(value) = prefs.edit { putLong(KEY_CINT_TRACKING_CONNECT_DATE, value) }

    var cintTrackingDateConnected: Long
        get() = prefs.getLong(KEY_CINT_TRACKING_DATE_CONNECTED, 0L)
        set(value) = prefs.edit { putLong(KEY_CINT_TRACKING_DATE_CONNECTED, value) }

    var avatarName: String
        get() = prefs.getString(KEY_AVATAR_NAME, "") ?: ""
        set(value) = prefs.edit { putString(KEY_AVATAR_NAME, value) }

    var bbrToken: String
        get() = prefs.getString(KEY_BBR_TOKEN, "") ?: ""
        set(value) = prefs.edit { putString(KEY_BBR_TOKEN, value) }

    var userId: String?
        get() = try {
            // Returns null when the key is absent. The Int fallback only runs when getString
            // throws.
            prefs.getString(KEY_USER_ID, null)
        } catch (throwable: Throwable) {
            // The value may be stored as an Int under KEY_USER_ID, in which case getString() throws.
            prefs.getInt(KEY_USER_ID, -1).toString()
        }
        set(value) = prefs.edit { putString(KEY_USER_ID, value) }

    var genericAds: Boolean
        get() = prefs.getBoolean(KEY_GENERIC_ADS, false)
        set(value) = prefs.edit { putBoolean(KEY_GENERIC_ADS, value) }

    var currentTopics: String?
        get() = prefs.getString(KEY_CURRENT_TOPICS, "")
        set(value) = prefs.edit { putString(KEY_CURRENT_TOPICS, value) }

    var pushSoundOff: Boolean
        get() = prefs.getBoolean(KEY_PUSH_SOUND_OFF, false)
        set(value) = prefs.edit { putBoolean(KEY_PUSH_SOUND_OFF, value) }

    var hasRepushedTags: Boolean
        get() = prefs.getBoolean(KEY_REPUSH_TAGS, false)
        set(value) = prefs.edit { putBoolean(KEY_REPUSH_TAGS, value) }
        
    var pushVibrateOff: Boolean
        get() = prefs.getBoolean(KEY_PUSH_VIBRATE_OFF, false)
        set(value) = prefs.edit { putBoolean(KEY_PUSH_VIBRATE_OFF, value) }

    /**
     * Unlike the other string properties, this reads null rather than an empty string when unset.
     */
    var brazePushSettingsCache: String?
        get() = prefs.getString(KEY_BRAZE_PUSH_SETTINGS, null)
        set(value) = prefs.edit { putString(KEY_BRAZE_PUSH_SETTINGS, value) }

    var rotateHintCount: Int
        get() = prefs.getInt(KEY_ROTATE_HINT_COUNT, 0)
        set(value) = prefs.edit { putInt(KEY_ROTATE_HINT_COUNT, value) }

    var dynamicSplashKey: String?
        get() = prefs.getString("dynamicSplashKey", "")
        set(value) = prefs.edit { putString("dynamicSplashKey", value) }

    var dynamicSplashTempFile: String?
        get() = prefs.getString("dynamicSplashTempFile", "")
        set(value) = prefs.edit { putString("dynamicSplashTempFile", value) }

    /**
     * Reads true until something stores false.
     */
    var dynamicSplashShouldDownloadImage: Boolean
        get() = prefs.getBoolean("dynamicSplashShouldDownloadImage", true)
        set(value) = prefs.edit { putBoolean("dynamicSplashShouldDownloadImage", value) }

    var dynamicSplashImageUrl: String?
        get() = prefs.getString("dynamicSplashImageUrl", "")
        set(value) = prefs.edit { putString("dynamicSplashImageUrl", value) }

    fun savePosition(assetId: String, live: Boolean, position: Long, duration: Long) {
        // A position of 0 or below is never written, so any stored entry for the asset stays as it
        // was.
        var newPos = position
        if (live) {
            // Live streams store a placeholder position
            newPos = 1L
        }
        // Only save positions that are longer than 0.
        // Don't save completed videos, seek to start if video was played to within 5000ms from end.
        if (newPos > 0) {
            // Example: a duration of 60000 and a position of 56000 gives 56000 > 55000, so -1 is
            // passed on, which removes the asset's entry. A live placeholder of 1 also becomes -1
            // when the duration is between 1 and 5000.
            if (duration > 0 && newPos > (duration - 5000)) {
                newPos = -1
            }
            Timber.d("Saving pos %d", newPos)
            setLastPlaybackPosition(assetId, newPos)
        }
    }

    /**
     * Passing -1 makes setLastPlaybackPosition drop the asset's entry. An empty assetId is
     * ignored.
     */
    fun resetPosition(assetId: String) {
        Timber.d("Resetting position")
        if (!StringUtils.isEmpty(assetId)) {
            setLastPlaybackPosition(assetId, -1L)
        }
    }

    /**
     * Returns -1 for an empty id or for an asset with no stored entry. Because only one entry is
     * kept, that covers every asset except the one saved last.
     */
    fun getPosition(assetId: String): Int {
        if (StringUtils.isEmpty(assetId)) {
            return -1
        }
        return getLastPlaybackPosition(assetId) ?: -1
    }

    private fun getLastPlaybackPosition(videoId: String): Int? {
        if (StringUtils.isEmpty(videoId)) {
            return null
        }
        return convertPositions(lastPlayedPositionMap)[videoId]
    }

    private fun setLastPlaybackPosition(videoId: String, position: Long) {
        if (StringUtils.isEmpty(videoId)) {
            return
        }
        // The map keeps insertion order, and the serializer relies on that order to know which
        // entry is newest.
        val positions = convertPositions(lastPlayedPositionMap)
        // Remove so that videoId is last element
        positions.remove(videoId)
        // Only save position when videoId hasn't finished and is larger than 0
        if (position > 0) {
            // The Long is narrowed to Int because the map and the parser hold Int values.
            positions[videoId] = position.toInt()
        }
        val positionsStr = convertPositions(positions)
        Timber.d("setLastPlaybackPosition - positions: %s", positionsStr)
        // Each change rewrites the whole string, not just the one entry.
        lastPlayedPositionMap = positionsStr
    }

    /**
     * StringUtils.split yields null for null input and no tokens for "", so an unset map parses to
     * an empty map. Pairs without exactly one "=" are skipped, and a non-numeric position makes
     * toInt throw NumberFormatException.
     */
    private fun convertPositions(input: String): LinkedHashMap<String, Int> {
        val positions = LinkedHashMap<String, Int>()
        val posArray = StringUtils.split(input, ",")
        posArray?.forEach {
            val posArray = StringUtils.split(it, "=")
            if (posArray != null && posArray.size == 2) {
                positions[posArray[0]] = posArray[1].toInt()
            }
        }
        return positions
    }

    private fun convertPositions(input: LinkedHashMap<String, Int>): String {
        val posStr = StringBuilder()
        // Counts down from the size so that only the last MAX_LAST_PLAYED_POSITIONS entries are
        // written. Example: {a=10, b=20} gives i=2 for a, which is skipped, and i=1 for b,
        // producing "b=20".
        var i = input.size
        for ((id, pos) in input) {
            if (i <= MAX_LAST_PLAYED_POSITIONS) {
                if (posStr.isNotEmpty()) {
                    posStr.append(",")
                }
                posStr.append(id)
                posStr.append("=")
                posStr.append(pos)
            }
            i--
        }
        return posStr.toString()
    }
}
