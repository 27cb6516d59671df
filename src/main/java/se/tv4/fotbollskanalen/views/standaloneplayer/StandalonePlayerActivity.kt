package se.tv4.fotbollskanalen.views.standaloneplayer

import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import java.lang.ref.WeakReference
import se.tv4.fotbollskanalen.databinding.ActivityStandalonePlayerBinding
import se.tv4.fotbollskanalen.player.BonnierPlayerFragment
import se.tv4.nordicplayer.player.Player
import timber.log.Timber

enum class PipSupportedStatus {
    SUPPORTED, USER_TURNED_OFF, NOT_SUPPORTED
}

/**
 * The player on its own, in picture-in-picture: it takes over the page's player (handed on with
 * [setInheritedPlayer]) and plays on while the user leaves the app.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class StandalonePlayerActivity : Hilt_StandalonePlayerActivity(), BonnierPlayerFragment.PlayerFragmentCallbacks {
    private val model: StandalonePlayerViewModel by viewModels()
    private lateinit var binding: ActivityStandalonePlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        binding = ActivityStandalonePlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        model.title = intent.getStringExtra(BonnierPlayerFragment.EXTRA_ASSET_TITLE) ?: ""
        binding.videoTitleText.text = model.title
        binding.closeButton.setOnClickListener { finish() }
        binding.playAgainButton.setOnClickListener { playAgain() }

        val fragment = supportFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?
            ?: BonnierPlayerFragment.Builder(intent.extras).build().also {
                it.player = inheritedPlayer
                inheritedPlayer = null
                supportFragmentManager.beginTransaction()
                    .replace(binding.standaloneContainer.id, it, BonnierPlayerFragment.FRAGMENT_TAG)
                    .commitNow()
            }
        model.bonnierPlayerFragment = fragment
        if (isPipSupported(this)) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    override fun onResume() {
        super.onResume()
        isVisible = true
    }

    override fun onPause() {
        super.onPause()
        isVisible = isInPictureInPictureMode
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isPipPlaying = isInPictureInPictureMode && !model.isPlaybackFinished
        binding.buttonsContainer.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        model.bonnierPlayerFragment?.player?.handlePipChanged(isInPictureInPictureMode)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (current?.get() == this) {
            current = null
            isVisible = false
            isPipPlaying = false
        }
    }

    private fun playAgain() {
        model.isPlaybackFinished = false
        model.bonnierPlayerFragment?.resume()
    }

    override fun onPlaybackFinished() {
        model.isPlaybackFinished = true
        isPipPlaying = false
        binding.buttonsContainer.visibility = View.VISIBLE
    }

    override fun onClosePlayerClicked() = finish()

    override fun onToggleSystemControls(controlsVisible: Boolean) {}
    override fun onVideoInitialized(assetId: String, assetTitle: String, autoPlayed: Boolean) {}
    override fun onVideoStarted(assetId: String, assetTitle: String, autoPlayed: Boolean) {}
    override fun onTrackEvent(category: String, action: String, label: String, value: String) {}
    override fun onMetadataSet(assetId: String, assetTitle: String) {
        binding.videoTitleText.text = assetTitle
    }
    override fun onPictureInPictureClicked() {}
    override fun onPlayerControlsVisibilityChanged(visible: Boolean) {}
    override fun onAudioFocusLost() {}

    companion object {
        private var current: WeakReference<StandalonePlayerActivity>? = null
        private var inheritedPlayer: Player? = null
        private var isVisible = false
        private var isPipPlaying = false

        fun isVisible(): Boolean = isVisible

        fun isPipPlaying(): Boolean = isPipPlaying

        fun isPipSupported(context: Context?): Boolean =
            context != null && checkPipSupportStatus(context) == PipSupportedStatus.SUPPORTED

        fun checkPipSupportStatus(context: Context?): PipSupportedStatus {
            if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            ) {
                return PipSupportedStatus.NOT_SUPPORTED
            }
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            @Suppress("DEPRECATION")
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), context.packageName)
            } else {
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), context.packageName)
            }
            return if (mode == AppOpsManager.MODE_ALLOWED) PipSupportedStatus.SUPPORTED else PipSupportedStatus.USER_TURNED_OFF
        }

        /** Ends the picture-in-picture player, if one runs. */
        fun finishCurrent(context: Context?, reason: String) {
            current?.get()?.let {
                Timber.d("finishCurrent - %s", reason)
                it.finish()
            }
        }

        fun setInheritedPlayer(player: Player?) {
            inheritedPlayer = player
            isVisible = player != null // it shows the video from the hand-over on: the page leaving then hands nothing twice
        }

        /** Destroys a player handed on that no standalone player took over. */
        fun cleanupTrailingPlayer(reason: String) {
            if (current?.get() == null) {
                inheritedPlayer?.let {
                    Timber.d("cleanupTrailingPlayer - %s", reason)
                    it.destroy()
                }
                inheritedPlayer = null
                isVisible = false
            }
        }
    }
}
