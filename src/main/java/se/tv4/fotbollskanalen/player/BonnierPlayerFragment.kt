/*
 * Hosts a video player inside a retained fragment. The Builder writes the arguments, and onCreate
 * reads them. onCreateView inflates the layout and builds a Compose tree that creates a Player
 * through LaunchedEffect, shows Loading until the player exists, then shows PlayerUI and starts
 * the asset from the resume position stored in Prefs. Progress callbacks save the VOD position to
 * Prefs under two throttles. Audio focus is requested on unmute when the player config leaves
 * focus to the app. Every event for the host goes through PlayerFragmentCallbacks. The player
 * outlives the view and is released only in onDestroy.
 */
package se.tv4.fotbollskanalen.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import se.tv4.common.fragment.BaseFragment
import se.tv4.fotbollskanalen.databinding.FragmentBonnierplayerBinding
import se.tv4.fotbollskanalen.onetrust.getGdprApplies
import se.tv4.fotbollskanalen.onetrust.getTcString
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.state.PlaybackException
import timber.log.Timber

class BonnierPlayerFragment : BaseFragment() {

    companion object {
        private const val DEBUG_LOG_ENABLED = false

        /**
         * Argument keys written by Builder and read once in onCreate; the public ones can also be
         * put into a Bundle directly by other code.
         */
        const val EXTRA_ASSET_TITLE = "se.tv4.fbk.EXTRA_ASSET_TITLE"
        const val EXTRA_ASSET_ID = "se.tv4.fbk.EXTRA_ASSET_ID"
        const val EXTRA_ASSET_LIVE = "se.tv4.fbk.EXTRA_ASSET_LIVE"
        const val EXTRA_START_MUTED = "se.tv4.fbk.EXTRA_START_MUTED"

        private const val EXTRA_TOKEN =
            "se.tv4.fbk.EXTRA_TOKEN"
        private const val EXTRA_USER_ID = "se.tv4.fbk.EXTRA_USER_ID"
        private const val EXTRA_GENERIC_ADS =
            "se.tv4.fbk.EXTRA_GENERIC_ADS"
        private const val EXTRA_PAGE_URL = "se.tv4.fbk.EXTRA_PAGE_URL"
        private const val EXTRA_ASSET_AUTO_PLAYED =
            "se.tv4.fbk.EXTRA_ASSET_AUTO_PLAYED"
        private const val EXTRA_IS_CONTROLS_INITIALLY_VISIBLE =
            "se.tv4.fbk.EXTRA_IS_CONTROLS_INITIALLY_VISIBLE"

        var FRAGMENT_TAG = "FRAGMENT_TAG"

        /**
         * Minimum forward advance, in ms, of the content position before saveVideoPosition writes
         * again. For example, with 10000 last saved, 11500 is skipped and 12001 is saved.
         */
        private const val SAVE_POSITION_INTERVAL = 2000L

        /**
         * The rotate hint fades in over 100 ms, stays 5000 ms, then fades out over 100 ms, while
         * its icon turns over 1500 ms.
         */
        private const val ROTATE_HINT_TIME_MS = 5000L
        private const val ROTATE_HINT_FADE_MS = 100L
        private const val ROTATE_HINT_ICON_MS = 1500L

        /**
         * The counter lives in Prefs, so the hint is shown at most this many times across
         * launches; a landscape view sets the counter straight to this value.
         */
        private const val SHOW_MAX_ROTATE_HINT_COUNT = 5

        /**
         * Wall-clock throttle for onProgress: at most one position report per 1000 ms.
         */
        private val PROGRESS_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1)

        private const val SUBTITLE_LANGUAGE_SV = "sv"

        private const val YOUBORA_APP_IDENTIFIER = "Fotbollskanalen Android"

        private const val PLAYER_NORMAL = ""
        private const val PLAYER_PORTRAIT = ""
    }

    private var _binding: FragmentBonnierplayerBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * through the non-null assertion.
     */
    private val binding: FragmentBonnierplayerBinding get() = _binding!!

    /**
     * Assigned in onCreate; any method that touches prefs before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs

    /**
     * Stays null if neither the parent fragment nor the context implements the interface, so every
     * notification is then dropped through the safe calls.
     */
    private var playerFragmentCallbacks: PlayerFragmentCallbacks? = null

    interface PlayerFragmentCallbacks {
        fun onToggleSystemControls(controlsVisible: Boolean)

        fun onVideoInitialized(assetId: String, assetTitle: String, autoPlayed: Boolean)

        fun onVideoStarted(assetId: String, assetTitle: String, autoPlayed: Boolean)

        /**
         * The empty-string defaults let callers pass only category and action, as
         * trackLandscapeRotation does.
         */
        fun onTrackEvent(
            category: String = "",
            action: String = "",
            label: String = "",
            value: String = ""
        )

        fun onMetadataSet(assetId: String, assetTitle: String)
        fun onClosePlayerClicked()

        fun onPictureInPictureClicked()

        fun onPlaybackFinished()
        fun onPlayerControlsVisibilityChanged(visible: Boolean)

        fun onAudioFocusLost()
    }

    /**
     * Null until the Compose content copies in the created player; every call site uses safe
     * calls, so play, pause, mute and similar calls do nothing before then.
     */
    var player: Player? = null

    /**
     * Coroutine that starts the current asset; it is cancelled before each new start and in
     * releasePlayer, so only the latest request reaches startAsset.
     */
    private var playbackJob: Job? = null

    /**
     * Live streams always start at 0; for VOD this returns the millisecond position stored by
     * saveVideoPosition.
     */
    fun getResumeplayPosition(): Int {
        return if (live) 0 else prefs.getPosition(assetId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A parent fragment that implements the interface wins over the hosting activity; a
            // failed cast is only logged.
            if (parentFragment is PlayerFragmentCallbacks) {
                playerFragmentCallbacks = parentFragment as PlayerFragmentCallbacks
            } else {
                playerFragmentCallbacks = context as PlayerFragmentCallbacks
            }
        } catch (e: ClassCastException) {
            Timber.e(e)
        }
    }

    /**
     * Filled from the arguments in onCreate; these initial values are the defaults when a key is
     * missing.
     */
    private var assetId = ""
    private var assetTitle = ""
    private var live = false
    private var accountToken = ""
    /**
     * Stays -1 when the argument is absent or not numeric, for example "abc".
     */
    private var userId = -1
    private var genericAds = false
    private var pageUrl: String? = null
    private var assetAutoPlayed = false
    internal var startMuted = false
    private var isControlsInitiallyVisible = true
    /**
     * Time of the last focus request; the focus listener ignores losses that arrive within 2000 ms
     * of it.
     */
    private var audioFocusTime = 0L
    /**
     * Held so abandonAudioFocus can release it; each new request replaces it.
     */
    private var currentAudioFocus: AudioFocusRequestCompat? = null

    private var lastReportedProgressTimeMs = 0L
    /**
     * Starts at -1 so the first positive position always counts as new.
     */
    private var lastReportedProgressPositionMs = -1L

    private var contentPositionMs = 0L
    internal var isPlaying = false
    internal var isPlayingAd = false
    private var progressEnabled = false

    /**
     * Starts at 0, so the first save happens only once the position exceeds 2000 ms.
     */
    private var lastSavedPosition: Long = 0

    private var lastOrientation = 0
    var wasPlaying = false
    private var playerInitiated = false
    private var subtitlesEnabled = false

    /**
     * Makes sure onVideoStarted reaches the host at most once per fragment instance.
     */
    private var videoStartedTracked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        assetId = arguments?.getString(EXTRA_ASSET_ID, "") ?: ""
        assetTitle = arguments?.getString(EXTRA_ASSET_TITLE, "") ?: ""
        live = arguments?.getBoolean(EXTRA_ASSET_LIVE, false) ?: false
        accountToken = arguments?.getString(EXTRA_TOKEN, "") ?: ""
        userId = arguments?.getString(EXTRA_USER_ID)?.toIntOrNull() ?: -1
        genericAds = arguments?.getBoolean(EXTRA_GENERIC_ADS, false) ?: false
        pageUrl = arguments?.getString(EXTRA_PAGE_URL, null)
        assetAutoPlayed = arguments?.getBoolean(EXTRA_ASSET_AUTO_PLAYED, false) ?: false
        startMuted = arguments?.getBoolean(EXTRA_START_MUTED, false) ?: false
        isControlsInitiallyVisible = arguments?.getBoolean(EXTRA_IS_CONTROLS_INITIALLY_VISIBLE, true) ?: true

        Timber.d("onCreate")
        // The instance survives configuration changes, so onCreate is not re-run and the player
        // field is kept, while onCreateView runs again.
        retainInstance = true

        // The application context keeps Prefs from holding on to the activity.
        prefs = Prefs(requireContext().applicationContext)

        subtitlesEnabled = prefs.subtitlesEnabled
    }

    /**
     * Takes the position and duration in ms. It first syncs the title, then, for VOD content
     * outside ads, needs 1000 ms of wall time and a new positive position before handing off to
     * saveVideoPosition. For example, pos 5000 is saved; 1 s later, 6000 is passed on but dropped
     * because 6000-5000 is not over 2000; at 8000 it is saved.
     */
    fun onProgress(positionMs: Long, durationMs: Long) {

        // Each time the video metadata brings a non-empty title that differs from the current one,
        // it is adopted and the host is told.
        player?.video?.value?.videoPlayback?.video?.title?.let {
            if (it.isNotEmpty() && assetTitle != it) {
                assetTitle = it
                playerFragmentCallbacks?.onMetadataSet(assetId, assetTitle)
            }
        }

        // Returns before contentPositionMs is set, so ad or live positions never overwrite the
        // content position.
        if (live || isPlayingAd) {
            return
        }

        contentPositionMs = positionMs

        // progressEnabled starts false and is set only by onVideoAd, so no position is saved until
        // onVideoAd(false) has been called.
        if (!progressEnabled || isPlayingAd) {
            // No tracking
            return
        }

        val trackTime = System.currentTimeMillis()

        if (lastReportedProgressTimeMs + PROGRESS_INTERVAL_MS <= trackTime) {
            if (positionMs > 0 && positionMs != lastReportedProgressPositionMs) {
                lastReportedProgressTimeMs = trackTime
                // Recorded even when saveVideoPosition then skips the write.
                lastReportedProgressPositionMs = positionMs

                saveVideoPosition(positionMs, durationMs)
            }
        }
    }

    private var currentAssetId = ""

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lastOrientation = newConfig.orientation
    }

    /**
     * Each call creates its own PlayerConfigurationProvider and a new main-dispatcher scope for
     * the service to run on.
     */
    private fun getVideoService(playerConfig: PlayerConfig): VideoService {
        val playerConfigurationProvider = PlayerConfigurationProvider(requireContext())

        val applicationScope = CoroutineScope(Dispatchers.Main)

        return VideoServiceImpl(
            playerConfig = playerConfig,
            clientConfig = playerConfigurationProvider.getClientConfig(),
            device = PlaybackApiDevice.ANDROID,
            coroutineScope = applicationScope
        )
    }

    /**
     * Returns the player paired with its service. handleAudioFocus goes into the player config;
     * when it is false, requestAudioFocus handles focus here instead. The isActivityFinishing
     * lambda reads activity on every call, and the process lifecycle is passed as the parent, so
     * the player follows the whole app rather than this fragment.
     */
    internal fun createPlayer(context: Context, handleAudioFocus: Boolean): Pair<Player, VideoService> {
        val playerConfigurationProvider = PlayerConfigurationProvider(context)

        val clientConfig = playerConfigurationProvider.getClientConfig()
        val clientAuthentication = playerConfigurationProvider.clientAuthentication
        val playerConfig = playerConfigurationProvider.createPlayerConfig(handleAudioFocus)

        val videoService = getVideoService(playerConfig)

        val localPlayer = LocalPlayerImpl(
            context = context,
            playerConfig = playerConfig,
            clientConfig = clientConfig,
            clientAuthentication = clientAuthentication,
            isActivityFinishing = { activity?.isFinishing == true },
            parentLifecycle = ProcessLifecycleOwner.get().lifecycle,
            application = context.applicationContext as Application,
            videoService = videoService
        )

        return Pair(localPlayer, videoService)
    }

    /**
     * While an ad plays, the host hides system controls and progress saving is off; both are
     * restored when the ad ends.
     */
    fun onVideoAd(isPlaying: Boolean) {
        Timber.d("LOG onVideoAd isPlaying = $isPlaying")
        playerFragmentCallbacks?.onToggleSystemControls(!isPlaying)
        progressEnabled = !isPlaying
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        lastOrientation = resources.configuration.orientation
    }

    /**
     * Clearing the stored position makes the next open start from the beginning.
     */
    fun onProgramEnd() {
        prefs.resetPosition(assetId)
        playerFragmentCallbacks?.onPlaybackFinished()
    }

    fun onPictureInPictureClicked() {
        playerFragmentCallbacks?.onPictureInPictureClicked()
    }

    /**
     * Forces portrait and clears the resume position; the close button wired in onViewCreated
     * calls the host directly and does neither.
     */
    fun onCloseClicked() {
        Timber.d("onCloseCicked")
        playerFragmentCallbacks?.onClosePlayerClicked()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        prefs.resetPosition(assetId)
    }

    fun onMuteUnmuteClicked() {

        // Muted means a volume of exactly 0.0; with no player the volume is null, so mute() is
        // chosen and does nothing.
        val isMuted = (player?.audioVolume?.value == 0.0f)

        if (isMuted) {
            unmute()
        } else {
            mute()
        }
    }

    fun onAudioChanged(isMuted: Boolean) {
        if(isMuted){
            mute()
        }else{
            unmute()
        }
    }

    /**
     * A request is made only when three things hold: the player config does not handle focus
     * itself, the volume is above 0, and isPlaying is true. Losses within 2000 ms of the request
     * are ignored. For example, a loss at +1500 ms is dropped and one at +2500 ms is forwarded.
     * LOSS_TRANSIENT_CAN_DUCK is never forwarded.
     */
    internal fun requestAudioFocus() {

        val volume = player?.audioVolume?.value

        context?.let { ctx ->
            player?.playerConfig?.playerSettings?.let {
                if (!it.handleAudioFocus && volume != null && volume > 0) {
                    if (isPlaying) {
                        audioFocusTime = System.currentTimeMillis()
                        val audioManager =
                            ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // Request audio focus for playback
                        val playbackAttributes = AudioAttributesCompat.Builder()
                            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                            .build()
                        val focusRequest =
                            AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setOnAudioFocusChangeListener { focusChange -> // Ignore changes for 2 seconds after making the request
                                    if (System.currentTimeMillis() - audioFocusTime > 2000 &&
                                        (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                                            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                                    ) {
                                        Timber.d("Audio focus lost")
                                        playerFragmentCallbacks?.onAudioFocusLost()
                                    }
                                }
                                .build()
                        AudioManagerCompat.requestAudioFocus(audioManager, focusRequest)
                        currentAudioFocus = focusRequest
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no request is held or the fragment is detached; the held request is
     * cleared only after it is abandoned.
     */
    fun abandonAudioFocus() {
        val focusRequest = currentAudioFocus
        val ctx = context
        if (focusRequest != null && ctx != null) {
            val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
            currentAudioFocus = null
        }
    }

    /**
     * Volume is set before the focus request because requestAudioFocus skips the request while the
     * volume it reads is 0.
     */
    fun unmute() {
        player?.setAudioVolume(1.0f)
        requestAudioFocus()
    }

    /**
     * Muting keeps any audio focus already held.
     */
    fun mute() {
        player?.setAudioVolume(0f)
    }

    /**
     * Portrait switches to landscape; landscape or an undefined orientation switches to portrait.
     * Either way the activity's orientation stays locked to the new value.
     */
    fun onFullscreenClicked() {
        Timber.d("onFullscreenClicked")
        val orientation = activity?.resources?.configuration?.orientation
        val isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE)
        activity?.requestedOrientation = when {
            // Check previous orientation and rotate to landscape
            orientation == Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isLandscape -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("onDestroyView")
        // Only the view is dropped; the player stays alive on the retained instance until
        // onDestroy.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyPlayer()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBonnierplayerBinding.inflate(inflater, container, false)
        // Must run after the binding is set, because it reads binding.playerView.
        createBonnierPlayer()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A view created in landscape counts as a user rotation: it is tracked and the rotate hint
        // is switched off for good.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            trackLandscapeRotation()
        }
        binding.closeButton.setOnClickListener {
            playerFragmentCallbacks?.onClosePlayerClicked()
        }
    }

    override fun onPageViewVisibilityChanged(orientationChanged: Boolean) {
        if (isOrientationChanged) {
            if (player?.isPaused?.value != true) {
                setKeepScreenOn()
            }
        }
    }

    fun resume() {
        player?.play()
    }

    /**
     * onVideoInitialized fires on every call, onVideoStarted only on the first.
     */
    fun onPlayerInit() {
        playerFragmentCallbacks?.onVideoInitialized(assetId, assetTitle, assetAutoPlayed)

        if (!videoStartedTracked) {
            videoStartedTracked = true
            playerFragmentCallbacks?.onVideoStarted(assetId, assetTitle, assetAutoPlayed)
        }
    }

    /**
     * True when the view is rebuilt while a player already exists, as after a configuration
     * change. It then skips start muting and the automatic start, and it is passed on to the
     * playback options.
     */
    private var userResumedVideo = false

    /**
     * Reads consent state, decides between a fresh start and a resumed one, and sets the Compose
     * content that creates the player and later shows it.
     */
    private fun createBonnierPlayer() {
        Timber.d("createBonnierPlayer")

        // Opt-out
        val otPublishers = OTPublishersHeadlessSDK(requireContext())
        // The consent values are only logged here.
        val gdpr = otPublishers.getGdprApplies(requireContext())
        val tcString = otPublishers.getTcString(requireContext())

        Timber.d("Gdpr - applies: $gdpr, tcString: $tcString")

        if (player != null) {
            userResumedVideo = true
        } else {
            onPlayerInit()
        }

        // Compose re-runs this block whenever the remembered state values it reads change.
        binding.playerView?.setContent {

            if (player == null) {
                // While no player exists, three states are remembered across compositions. The
                // first effect, keyed on Unit, runs once. The second runs once both mediaPlayer
                // and videoService hold values. mediaPlayer2's value is copied into player on each
                // composition until it is non-null.
                val mediaPlayer = remember { mutableStateOf<Player?>(null) }
                val mediaPlayer2 = remember { mutableStateOf<Player?>(null) }
                val videoService = remember { mutableStateOf<VideoService?>(null) }

                LaunchedEffect(
                    Unit,
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x1x1(
                        this@BonnierPlayerFragment,
                        mediaPlayer,
                        videoService
                    )
                )

                mediaPlayer.value?.let { value ->
                    videoService.value?.let {
                        LaunchedEffect(
                            1,
                            BonnierPlayerFragmentCreateBonnierPlayerClosure1x2x1x1x1(value, mediaPlayer2)
                        )
                    }
                }

                player = mediaPlayer2.value
            }

            // Runs on every composition of this content, not once; it does nothing while player is
            // null.
            if (startMuted && !userResumedVideo) {
                mute()
            }

            // Shows Loading until a player exists, then the player UI with the fragment-bound
            // handlers.
            player?.let { p ->

                PlayerUI(
                    p,
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x3x1(this@BonnierPlayerFragment),
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x4x1(this@BonnierPlayerFragment),
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x5x1(this@BonnierPlayerFragment),
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x6x1(this@BonnierPlayerFragment),
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x7x1(this@BonnierPlayerFragment),
                    BonnierPlayerFragmentCreateBonnierPlayerClosure1x8x1(this@BonnierPlayerFragment),
                    isControlsInitiallyVisible,
                    { playerFragmentCallbacks?.onPlayerControlsVisibilityChanged(it) }
                )

                if (!userResumedVideo) {
                    // Keyed on the player, so this start runs once per player instance. The stored
                    // resume position is read and then cleared, and milliseconds are turned into
                    // seconds; playAsset turns them back. For example, 90500 ms becomes 90.5 s,
                    // then 90500 ms again.
                    LaunchedEffect(p) {
                        val resumePosition = getResumeplayPosition().toDouble()
                        prefs.resetPosition(assetId)
                        val resumePositionSeconds = if (resumePosition > 0) resumePosition / 1000.0 else 0.0

                        playAsset(
                            assetId,
                            resumePositionSeconds
                        )
                    }
                }
            } ?: run {
                Loading()
            }
        }
    }

    private fun setKeepScreenOn() {
        Timber.d("setKeepScreenOn")
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun setKeepScreenOff() {
        Timber.d("setKeepScreenOff")
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Saves only forward moves of more than 2000 ms past the last save. After seeking back from
     * 60000 to 30000, nothing is saved until the position passes 62000.
     */
    private fun saveVideoPosition(progress: Long, duration: Long) {

        Timber.d("saveVideoPosition - progress: %d, duration: %d", progress, duration)

        if (progress != lastSavedPosition && progress - lastSavedPosition > SAVE_POSITION_INTERVAL) {
            Timber.d("Save Progress: %d ", progress)
            lastSavedPosition = progress
            prefs.savePosition(assetId, live, progress, duration)
        }
    }

    /**
     * Reports the rotation to the host as a tracking event.
     */
    private fun trackLandscapeRotation() {
        // Track user rotate hint
        playerFragmentCallbacks?.onTrackEvent(
            category = "video",
            action = "portrait-to-landscape"
        )

        showRotateHintDone()
    }

    private fun showRotateHintDone() {
        // Setting the counter to the maximum makes showRotateHint return early from now on.
        prefs.rotateHintCount = SHOW_MAX_ROTATE_HINT_COUNT
    }

    /**
     * Only in portrait and below the persisted limit. It bumps the counter, fades the hint in, and
     * when the fade-in ends schedules a fade-out after ROTATE_HINT_TIME_MS. The icon turns 90
     * degrees counter-clockwise at the same time.
     */
    private fun showRotateHint() {
        // Do nothing on landscape mode
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return
        if (prefs.rotateHintCount >= SHOW_MAX_ROTATE_HINT_COUNT) return

        prefs.rotateHintCount = prefs.rotateHintCount + 1

        val view = binding.rotateHintView
        view.alpha = 0f
        view.visibility = View.VISIBLE

        view.animate()
            .alpha(1f)
            .setDuration(ROTATE_HINT_FADE_MS)
            .setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Remove hint after a delay
                        binding.rotateHintView.animate()
                            .alpha(0f)
                            .setDuration(ROTATE_HINT_FADE_MS)
                            .setStartDelay(ROTATE_HINT_TIME_MS)
                            .setListener(
                                BonnierPlayerFragmentShowRotateHintOnAnimationEndClosure1x1x1x1(this@BonnierPlayerFragment)
                            )
                    }
                }
            )
        binding.rotateHintImageView.animate()
            .rotationBy(-90f)
            .setDuration(ROTATE_HINT_ICON_MS)
    }

    /**
     * Cancelling the animators also drops a pending delayed fade-out that would otherwise still
     * run on the hidden view.
     */
    internal fun hideRotateHint() {
        binding.rotateHintView.visibility = View.GONE
        binding.rotateHintView.animate().cancel()
        binding.rotateHintImageView.animate().cancel()
    }

    /**
     * Position is in ms. Ongoing playback is stopped and the previous start job is cancelled
     * before the new one launches.
     */
    fun playAssetFromPosition(assetId: String, position: Long) {

        currentAssetId = assetId

        if (player?.playbackState?.value?.isOngoing == true) {
            player?.stopPlayback()
        }

        playbackJob?.cancel()

        // GlobalScope is not tied to the fragment's lifecycle; the job ends only when it completes
        // or is cancelled explicitly.
        playbackJob = GlobalScope.launch(Dispatchers.Main) {
            val playerConfigurationProvider = PlayerConfigurationProvider(requireContext())
            val options = playerConfigurationProvider.getPlaybackOptions(
                isAutoStarted = true, // the fragment starts each asset itself; assetAutoPlayed is for the trackers
                isStartover = false,
                userResumedVideo = userResumedVideo,
                videoProgressMs = position,
                isLiveNow = live
            )
            player?.startAsset(assetId, options)
        }
    }

    /**
     * Stops playback and drops any pending start so it cannot call startAsset afterwards.
     */
    private fun releasePlayer() {
        player?.stopPlayback()
        playbackJob?.cancel()
        playbackJob = null
    }

    /**
     * Releases audio focus first, then stops and destroys the player; the player field keeps its
     * reference.
     */
    fun destroyPlayer() {
        abandonAudioFocus()
        releasePlayer()
        player?.destroy()
    }

    fun playAsset(assetId: String, position: Double?) {
        // Seconds become ms, with fractions truncated: 1.2345 s becomes 1234 ms. A null position
        // becomes 0.
        playAssetFromPosition(assetId, (position?.times(1000))?.toLong() ?: 0L)
    }

    fun pause() {
        player?.pause()
    }

    fun play() {
        player?.play()
    }

    /**
     * coroutineScope suspends until all six child coroutines finish. If one fails, the others are
     * cancelled and the failure is rethrown. Cancelling the caller cancels all of them.
     */
    internal suspend fun handlePlayerEvents(handleError: (PlaybackException) -> Unit) {
        coroutineScope {
            launch(block = BonnierPlayerFragmentHandlePlayerEventsClosure2x1(this@BonnierPlayerFragment, handleError))
            launch(block = BonnierPlayerFragmentHandlePlayerEventsClosure2x2(this@BonnierPlayerFragment))
            launch(block = BonnierPlayerFragmentHandlePlayerEventsClosure2x3(this@BonnierPlayerFragment))
            launch(block = BonnierPlayerFragmentHandlePlayerEventsClosure2x4(this@BonnierPlayerFragment))
            launch(block = BonnierPlayerFragmentHandlePlayerEventsClosure2x5(this@BonnierPlayerFragment))
            launch(block = BonnierPlayerFragmentHandlePlayerEventsClosure2x6(this@BonnierPlayerFragment))
        }
    }

    fun retryVideoStart() { }

    /**
     * When a Bundle is passed in, the setters write straight into that same Bundle; otherwise a
     * new one is used. Each setter returns the builder for chaining.
     */
    class Builder constructor(startArgs: Bundle?) {
        var args: Bundle = Bundle()

        constructor() : this(null)

        init {
            if (startArgs != null) {
                args = startArgs
            }
        }

        fun assetId(id: String?): Builder {
            // A null string is stored as null, and onCreate then falls back to its default.
            args.putString(EXTRA_ASSET_ID, id)
            return this
        }

        fun userId(id: String?): Builder {
            // Stored as a string and parsed to an Int in onCreate, which yields -1 when parsing
            // fails.
            args.putString(EXTRA_USER_ID, id)
            return this
        }

        fun live(live: Boolean): Builder {
            args.putBoolean(EXTRA_ASSET_LIVE, live)
            return this
        }

        fun genericAds(genericAds: Boolean): Builder {
            args.putBoolean(EXTRA_GENERIC_ADS, genericAds)
            return this
        }

        fun startMuted(muted: Boolean): Builder {
            args.putBoolean(EXTRA_START_MUTED, muted)
            return this
        }

        fun assetTitle(title: String?): Builder {
            args.putString(EXTRA_ASSET_TITLE, title)
            return this
        }

        fun assetAutoPlayed(autoPlayed: Boolean): Builder {
            args.putBoolean(EXTRA_ASSET_AUTO_PLAYED, autoPlayed)
            return this
        }

        fun pageUrl(pageUrl: String?): Builder {
            args.putString(EXTRA_PAGE_URL, pageUrl)
            return this
        }

        fun token(vimondBearerToken: String?): Builder {
            // Read into accountToken in onCreate.
            args.putString(EXTRA_TOKEN, vimondBearerToken)
            return this
        }

        fun isControlsInitiallyVisible(isVisible: Boolean): Builder {
            args.putBoolean(EXTRA_IS_CONTROLS_INITIALLY_VISIBLE, isVisible)
            return this
        }

        fun build(): BonnierPlayerFragment {
            val playerFragment = BonnierPlayerFragment()
            // The fragment reads these arguments only in onCreate, so they must be set before it
            // is added.
            playerFragment.arguments = args
            return playerFragment
        }
    }
}
