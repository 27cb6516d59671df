package se.tv4.nordicplayer.view

import android.content.Context
import android.util.AttributeSet
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * A [PlayerView] that shows 16:9 aspect ratio by default,
 * before the video dimensions for width and height are loaded.
 */
class InitialAspectRatioPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : PlayerView(context, attrs) {
    companion object {
        /** Defines the default 16:9 aspect ratio. */
        private const val DEFAULT_ASPECT_RATIO = 16 / 9f
    }

    init {
        // Safe call skips this when the layout lacks a content frame; the ratio holds only until
        // video dimensions arrive.
        findViewById<AspectRatioFrameLayout>(
            androidx.media3.ui.R.id.exo_content_frame,
        )?.setAspectRatio(DEFAULT_ASPECT_RATIO)
    }
}
