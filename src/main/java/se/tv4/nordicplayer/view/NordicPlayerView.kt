/*
 * Hosts a media3 player view inside a FrameLayout, picking a TextureView or SurfaceView layout
 * once at construction, and keeps it in sync with the assigned Player. Assigning a player cancels
 * the previous coroutine job, hands a LocalPlayer's exoPlayer to the inner view, launches
 * PlayerInitializer in viewScope and styles the subtitles. Changes to isPortrait, isForcePortrait,
 * isFillVideoArea or the observed video orientation each call applyLayout, which chooses between
 * zoomIn and zoomRegular. Attaching to a window binds the hosting activity's lifecycle so the
 * inner view resumes and pauses on start and stop, and detaching clears both player and lifecycle.
 */
package se.tv4.nordicplayer.view

import android.content.Context
import android.content.ContextWrapper
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.databinding.PlayerViewBinding
import se.tv4.nordicplayer.databinding.PlayerViewTextureBinding
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.shouldMatchContentFrameRateAlways
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.state.fontSize
import se.tv4.nordicplayer.util.viewScope
import se.tv4.nordicplayer.video.VideoOrientation

import timber.log.Timber

public class NordicPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    useTextureView: Boolean = false
) : FrameLayout(context, attrs) {

    /**
     * Without XML attributes this is false; the TypedArray is recycled in finally so it is
     * released even if reading throws.
     */
    private val useTextureViewFromAttrs: Boolean =
        attrs?.let {
            val array = context.obtainStyledAttributes(attrs, R.styleable.NordicPlayerView)
            try {
                array.getBoolean(R.styleable.NordicPlayerView_pw_use_texture_view, false)
            } finally {
                array.recycle()
            }
        } ?: false

    /**
     * A true constructor argument or XML attribute selects the texture layout, and the choice
     * cannot change for the life of this view.
     */
    private val playerView: InitialAspectRatioPlayerView =
        when (useTextureView || useTextureViewFromAttrs) {
            true -> PlayerViewTextureBinding.inflate(LayoutInflater.from(context), this, true).player
            else -> PlayerViewBinding.inflate(LayoutInflater.from(context), this, true).player
        }

    /**
     * Remembers the listener the inner TextureView had before onTextureFrameRendered wrapped it,
     * so the wrapper can forward to it and restore it later.
     */
    private var baseSurfaceTextureListener: TextureView.SurfaceTextureListener? = null

    /**
     * Setters like this one return early on an unchanged value, so layout is only re-applied on a
     * real change.
     */
    public var isForcePortrait: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            applyLayout()
        }

    public var isFillVideoArea: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            applyLayout()
        }

    /**
     * A destroyed player is stored as null; players that are not LocalPlayer leave the inner view
     * with no player, and initPlayer runs only for a non-null value.
     */
    public var player: Player? = null
        set(value) {
            if (field == value) return
            releasePlayer()
            field = if (value?.isDestroyed != true) value else null
            playerView.player = null
            playerView.player = (field as? LocalPlayer)?.exoPlayer
            field?.let { initPlayer(it) }
        }

    public var onTextureFrameRendered: (() -> Unit)? = null
        set(value) {
            if (field == value) return
            // The base is captured only on the null-to-non-null step; setting callback A and then
            // B keeps the original listener as base instead of capturing A's wrapper.
            if (field == null) {
                baseSurfaceTextureListener =
                    (playerView.videoSurfaceView as? TextureView)?.surfaceTextureListener
            }
            field = value
            (playerView.videoSurfaceView as? TextureView)?.surfaceTextureListener = value?.let {
                object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(
                        surface: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) {
                        baseSurfaceTextureListener?.onSurfaceTextureAvailable(
                            surface,
                            width,
                            height
                        )
                    }

                    override fun onSurfaceTextureSizeChanged(
                        surface: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) {
                        baseSurfaceTextureListener?.onSurfaceTextureSizeChanged(
                            surface,
                            width,
                            height
                        )
                    }

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean =
                        baseSurfaceTextureListener?.onSurfaceTextureDestroyed(surface) ?: false

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                        baseSurfaceTextureListener?.onSurfaceTextureUpdated(surface)
                        // The callback runs after the base listener on every frame update, which
                        // only a TextureView layout delivers.
                        value.invoke()
                    }
                }
            } ?: baseSurfaceTextureListener
        }

    /**
     * Only non-null values are applied; setting null leaves any earlier frame-rate request in
     * place.
     */
    public var matchContentFrameRate: Float? = null
        set(value) {
            if (field == value) return
            field = value
            value?.let { matchContentFrameRate(it) }
        }

    /**
     * Assigning any value, including null from releasePlayer, cancels the running job first.
     */
    private var playerJob: Job? = null
        set(value) {
            playerJob?.cancel()
            field = value
        }

    /**
     * Updated from the player's video flow in observePlayerState.
     */
    private var isPortraitVideo = false
        set(value) {
            if (field == value) return
            field = value
            applyLayout()
        }

    public var isPortrait: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            applyLayout()
        }

    private val lifecycleObserver: DefaultLifecycleObserver =
        object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                playerView.onResume()
            }

            override fun onStop(owner: LifecycleOwner) {
                playerView.onPause()
            }
        }

    /**
     * Moving the observer from the old lifecycle to the new one keeps it registered with one
     * lifecycle at most.
     */
    public var lifecycle: Lifecycle? = null
        set(value) {
            field?.removeObserver(lifecycleObserver)
            field = value
            field?.addObserver(lifecycleObserver)
        }

    init {
        // On API 34 and higher the surface is created and destroyed with window attachment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (playerView.videoSurfaceView as? SurfaceView)?.setSurfaceLifecycle(
                SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT
            )
        }
    }

    /**
     * For content at 25 fps on a display offering 50 and 60 Hz, 50 % 25 is 0 and 60 % 25 is 10, so
     * 50 is chosen; if no mode divides evenly, the content rate itself is requested.
     */
    private fun matchContentFrameRate(refreshRate: Float) {
        val player = player ?: return
        // Nothing is requested without a player or when the player's check reports false for this
        // context.
        if (!player.shouldMatchContentFrameRateAlways(context)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Highest display refresh rate that is an exact multiple of the content frame rate
                val newContentFrameRate =
                    playerView.display
                        .supportedModes
                        .filter { it.refreshRate % refreshRate == 0f }
                        .maxByOrNull { it.refreshRate }
                        ?.refreshRate
                        ?: refreshRate

                // Skips the call when the display already runs at the chosen rate; a TextureView
                // layout has no SurfaceView holder, so the next statement returns there.
                if (newContentFrameRate == playerView.display.refreshRate) return

                ((playerView.videoSurfaceView as? SurfaceView)?.holder?.surface
                    ?: return).setFrameRate(newContentFrameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } catch (e: Exception) {
                // Display or surface failures are only logged, leaving the current rate unchanged.
                Timber.w(e, "setFrameRate Failed")
            }
        }
    }

    private fun initPlayer(player: Player) {
        // Assigning playerJob cancels any job launched for a previous player.
        playerJob = viewScope.launch(block = PlayerInitializer(player, this))
        (playerView.subtitleView)?.let { subtitleView ->
            val selectedSize = player.languageTracks.value?.selectedSubtitleSize
            // With no language tracks state yet, the size is null and applyTextSize falls back to
            // the default size.
            applyTextSize(selectedSize)
            // Subtitle position comes from pixel padding here; zoomIn later switches to a
            // fractional bottom padding of 0.08.
            subtitleView.setBottomPaddingFraction(0f)
            val bottomPadding =
                subtitleView.resources.getDimensionPixelSize(R.dimen.subtitle_bottom_padding)
            val horizontalPadding =
                subtitleView.resources.getDimensionPixelSize(R.dimen.subtitle_horizontal_padding)
            subtitleView.setPadding(
                horizontalPadding,
                subtitleView.paddingTop,
                horizontalPadding,
                bottomPadding
            )

            subtitleView.setStyle(
                CaptionStyleCompat(
                    subtitleView.context.getColor(R.color.player_subtitles_foreground),
                    subtitleView.context.getColor(R.color.player_subtitles_background),
                    subtitleView.context.getColor(R.color.player_subtitles_window),
                    CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                    subtitleView.context.getColor(R.color.player_subtitles_edge),
                    null
                )
            )
        }
    }

    /**
     * Each non-null video emission updates isPortraitVideo, which triggers applyLayout only when
     * the orientation flips.
     */
    internal suspend fun observePlayerState(player: Player) {
        player.video
            .filterNotNull()
            .collectLatest { video ->
                isPortraitVideo = video.videoPlayback.video.orientation == VideoOrientation.PORTRAIT
            }
    }

    private fun releasePlayer() {
        playerJob = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The lifecycle is found by unwrapping the context, so a view hosted outside a
        // ComponentActivity gets no lifecycle observer.
        lifecycle = context.getComponentActivity()?.lifecycle
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the player runs releasePlayer, which cancels the player job.
        player = null
        lifecycle = null
    }

    private fun applyLayout() {
        // With fill enabled, a portrait video on a portrait screen zooms, while a landscape video
        // on a portrait screen zooms only if isForcePortrait is set.
        if (isFillVideoArea && (isPortraitVideo == isPortrait || isForcePortrait)) {
            zoomIn()
        } else {
            zoomRegular()
        }
    }

    private fun zoomIn() {
        with(playerView.layoutParams as ViewGroup.LayoutParams) {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            playerView.layoutParams = this
        }
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        playerView.subtitleView?.setBottomPaddingFraction(0.08f)
    }

    private fun zoomRegular() {
        with(playerView.layoutParams as ViewGroup.LayoutParams) {
            // A portrait screen wraps the height and fixes the width; a landscape screen fills the
            // parent and fits the video inside it.
            height = if (isPortrait) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            playerView.layoutParams = this
        }
        playerView.resizeMode =
            if (isPortrait) AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH else AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.subtitleView?.setBottomPaddingFraction(0.0f)
    }

    /**
     * Walks baseContext through ContextWrapper layers until it meets a ComponentActivity,
     * returning null when the chain ends first.
     */
    private fun Context.getComponentActivity(): ComponentActivity? {
        var context = this
        while (context is ContextWrapper) {
            if (context is ComponentActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    internal fun applyTextSize(subtitleSize: SubtitleSize?) {
        val subtitleView = playerView.subtitleView ?: return
        // The device type from the client config selects the size table, and it is also used for
        // the default size when subtitleSize is null.
        val subtitleSizeDeviceType =
            player?.clientConfig?.deviceType.toSubtitleSizeType()
        val textSize =
            subtitleSize?.fontSize(subtitleSizeDeviceType)
                ?: SubtitleSize.defaultSize(subtitleSizeDeviceType).fontSize(subtitleSizeDeviceType)
        // Embedded cue styles and font sizes are turned off so the fixed sp size set below decides
        // the text size.
        subtitleView.setApplyEmbeddedStyles(false)
        subtitleView.setApplyEmbeddedFontSizes(false)
        subtitleView.setFixedTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            textSize.value
        )
    }
}
