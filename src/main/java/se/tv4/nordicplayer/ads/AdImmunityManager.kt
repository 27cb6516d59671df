/*
 * Suppresses client-side ad breaks for a set window after one has played. When enabled turns true,
 * a coroutine watches the player's ad state, reduced to whether a CSAI ad is ongoing. The end of a
 * break that was seen starts the immunity window. A later break inside that window, once a
 * 5-second debounce has passed, restarts the player just past its position. handleSeek applies the
 * same window to seeks: a forward seek over an upcoming break, or a backward seek that would bring
 * one back, restarts playback at the target.
 */
package se.tv4.nordicplayer.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.video.ms
import timber.log.Timber

class AdImmunityManager(
    private val player: LocalPlayer,
    private val adImmunityTimeMs: Long,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Stays null until the first observed break ends; while null, isAdImmunity is false and a
     * backward seek sees zero remaining time.
     */
    private var adImmunityStartTimeMs: Long? = null
    /**
     * Set only when a CSAI break starts outside immunity, so only a break that was actually shown
     * can start the window.
     */
    private var seenAdBreak = false

    private val isAdImmunity: Boolean
        get() {
            val startTimeMs = adImmunityStartTimeMs ?: return false
            // Example: with a 60000 ms window and a break that ended 20000 ms ago, 20000 < 60000,
            // so immunity holds.
            return System.currentTimeMillis() - startTimeMs < adImmunityTimeMs
        }

    /**
     * Only the ad-break listener uses this; handleSeek checks plain isAdImmunity without the
     * debounce.
     */
    private val isAdImmunityWithDebounce: Boolean
        get() {
            if (!isAdImmunity) {
                return false
            }
            val startTimeMs = adImmunityStartTimeMs ?: return false
            // Only counts once the debounce period since the ad break end has passed
            return System.currentTimeMillis() - startTimeMs > AD_BREAK_END_DEBOUNCE_MS
        }

    /**
     * Null when there is no video or no start position, and then a backward seek never restarts.
     */
    private val playbackStartPositionMs: Long?
        get() = player.video.value?.playbackOptions?.startPosition?.ms

    private var listenForAdBreaksJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }

    var enabled = false
        set(value) {
            // Assigning the same value again is ignored, so enabling twice does not relaunch the
            // collector.
            if (field == value) {
                return
            }

            field = value

            Timber.d("Change ad immunity enabled: $value")
            if (value) {
                listenForAdBreaks()
            } else {
                listenForAdBreaksJob = null
            }
        }

    /**
     * @return true if the new position is inconsistent with the ad immunity and the player has been asked to restart
     */
    fun handleSeek(fromPositionMs: Long, toPositionMs: Long): Boolean {
        if (!enabled) {
            return false
        }

        // Equal positions count as forward. The range (from, to] leaves out a break at the old
        // position. Example: from 1000 to 5000 with a break at 3000 counts as skipped.
        if (toPositionMs >= fromPositionMs) {
            // Look for upcoming ads
            val skipped =
                player.upcomingAdBreaks.value.any { adBreak -> (fromPositionMs + 1 <= adBreak.startTime.ms && adBreak.startTime.ms <= toPositionMs) }
            if (skipped && isAdImmunity) {
                Timber.d("Ad immunity engaged from seek, restart player")
                player.restart(toPositionMs)
                return true
            } else {
                Timber.d("Ad immunity not engaged from seek, time: ${System.currentTimeMillis()} immunity start time: $adImmunityStartTimeMs, skipped break: $skipped")
            }
        } else {
            // Look for ad breaks between the new position and the playback start position
            val currentPlaybackStartPositionMs = playbackStartPositionMs
            // Remaining immunity, never below zero. Example: with a 60000 ms window and a break
            // that ended 45000 ms ago, 15000 ms remain; with no break seen, 0 remains.
            val timeRemainingMs = if (adImmunityStartTimeMs != null) {
                val currentTimeMs = System.currentTimeMillis()
                val timeFromAdBreakEnd = currentTimeMs - adImmunityStartTimeMs!!
                (adImmunityTimeMs - timeFromAdBreakEnd).coerceAtLeast(0L)
            } else {
                0L
            }
            // Example: start 600000 with 15000 remaining and a seek to 500000: 500000 < 585000, so
            // a break at 550000 in [to, start) causes a restart.
            if (currentPlaybackStartPositionMs != null &&
                toPositionMs < currentPlaybackStartPositionMs - timeRemainingMs &&
                player.upcomingAdBreaks.value.any {
                    toPositionMs <= it.startTime.ms && it.startTime.ms < currentPlaybackStartPositionMs
                }
            ) {
                Timber.d("Ad immunity bringing back an ad break, restart player, immunity time remaining: $timeRemainingMs")
                player.restart(toPositionMs)
                return true
            } else {
                Timber.d("Ad immunity not bringing back an ad break, immunity time remaining: $timeRemainingMs")
                return false
            }
        }
        return false
    }

    private fun listenForAdBreaks() {
        listenForAdBreaksJob = coroutineScope.launch {
            // distinctUntilChanged makes the block below run once per change into or out of a CSAI
            // break, not on every state emission.
            player.internalAdState
                .map { it.ongoingAdOrNull()?.ad?.adBreak?.adsProviderType == AdsProviderType.CSAI }
                .distinctUntilChanged()
                .collectLatest { inAdBreak ->
                    if (inAdBreak) {
                        if (isAdImmunityWithDebounce) {
                            /**
                             * If ad immunity is active we don't want to show an ad at all,
                             * so the player is restarted just past the current playback position.
                             */
                            Timber.d("Ad immunity engaged, restart player")
                            val playbackPositionMs = player.currentPlaybackPositionMs
                            // If the position is unknown, restart receives null.
                            player.restart(playbackPositionMs?.plus(1))
                            return@collectLatest
                        } else {
                            Timber.d("Ad immunity not engaged, time: ${System.currentTimeMillis()}")
                            seenAdBreak = true
                        }
                    } else if (seenAdBreak) {
                        seenAdBreak = false
                        // The window is timed from the end of the break, not from its start.
                        adImmunityStartTimeMs = System.currentTimeMillis()
                        Timber.d("Ad immunity time starting at $adImmunityStartTimeMs")
                    }
                }
        }
    }

    companion object {
        private const val AD_BREAK_END_DEBOUNCE_MS = 5000L
    }
}
