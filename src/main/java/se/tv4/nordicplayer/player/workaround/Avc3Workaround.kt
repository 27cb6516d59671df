/*
 * Detects avc3-coded representations in a DASH manifest and, while any are present, keeps seeks
 * from landing before two seconds. onTimelineChanged recomputes the shared enabled flag from the
 * whole manifest. getFixedSeekPosition reads that flag, so it clamps only after a manifest
 * containing avc3 has been seen, and reset clears it.
 */
package se.tv4.nordicplayer.player.workaround

import androidx.media3.exoplayer.dash.manifest.DashManifest
import se.tv4.nordicplayer.player.LocalPlayer
import timber.log.Timber
import kotlin.math.max
import kotlin.time.Duration.Companion.milliseconds

class Avc3Workaround(private val localPlayer: LocalPlayer) {
    private var enabled = false

    /**
     * For example, 500 becomes 2000 when enabled, while 5000 stays 5000; when disabled, every
     * position is returned unchanged.
     */
    fun getFixedSeekPosition(seekPositionMs: Long): Long {
        if (enabled) {
            return max(seekPositionMs, WORKAROUND_MIN_SEEK_POSITION_MS)
        }

        return seekPositionMs
    }

    fun onTimelineChanged(
        manifest: DashManifest,
        playlistChanged: Boolean,
        playbackPositionMs: Long,
    ) {
        // Cleared first so that a manifest without avc3 turns the clamp off again.
        enabled = false

        for (i in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(i)
            for (adaptationSet in period.adaptationSets) {
                for (representation in adaptationSet.representations) {
                    if (representation.format!!.codecs?.contains("avc3") == true) {
                        enabled = true
                    }
                }
            }
        }

        Timber.d("avc3 workaround hasAVC3: $enabled dynamic: ${manifest.dynamic}")

        // A new non-dynamic playlist with avc3 content is seeked again at the current position.
        if (enabled && playlistChanged) {
            if (!manifest.dynamic) {
                localPlayer.seek(playbackPositionMs.milliseconds)
            }
        }
    }

    fun reset() {
        enabled = false
    }

    companion object {
        private const val WORKAROUND_MIN_SEEK_POSITION_MS = 2_000L
    }
}
