/*
 * End screen that shows the next item's title and image and runs a five-second countdown on a
 * progress bar, then asks the host to play the next content. The host Activity must implement
 * NextContentCallbacks; it is told to play when the countdown ends or the play button is pressed,
 * and to cancel when the user taps the cancel text. The countdown stops in onPause, keeping the
 * time already run, and continues from there in onResume unless the user cancelled. Arguments
 * arrive through newInstance.
 */
package se.tv4.fotbollskanalen.views.endscreen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import se.tv4.common.fragment.BaseFragment
import se.tv4.fotbollskanalen.databinding.FragmentNextContentBinding
import se.tv4.fotbollskanalen.utils.ImageViewUtils

class NextContentFragment : BaseFragment() {

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding: FragmentNextContentBinding
        get() = _binding!!

    private var _binding: FragmentNextContentBinding? = null

    private var nextContentCallbacks: NextContentCallbacks? = null

    private var showCountdown: Boolean = true
    private var pieAnimator: ObjectAnimator? = null
    private var pieLastPlayTime: Long = 0
    private var assetTitle: String = ""
    private var assetImageUrl: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement NextContentCallbacks.
        nextContentCallbacks = context as NextContentCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps showCountdown and pieLastPlayTime across configuration
        // changes, so the countdown neither restarts from zero nor comes back after the user
        // cancels it.
        retainInstance = true
        assetTitle = arguments?.getString(ARGS_ASSET_TITLE, "") ?: ""
        // A missing or null URL becomes an empty string, so assetImageUrl is never null after
        // this.
        assetImageUrl = arguments?.getString(ARGS_ASSET_IMAGE_URL, null) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentNextContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.apply {
            titleTextView.text = assetTitle
            cancelCountdownTextView.isClickable = true
            cancelCountdownTextView.setOnClickListener { stopCountdownByUser() }
            nextPlayButton.setOnClickListener {
                nextContentCallbacks?.onNextContentPlay()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Because assetImageUrl is never null here, loadAndCenterCrop is called even with an empty
        // URL.
        assetImageUrl?.let { url ->
            ImageViewUtils.loadAndCenterCrop(binding.backImageView, url, null)
        }
    }

    override fun onPause() {
        super.onPause()
        stopCountdown()
    }

    override fun onResume() {
        super.onResume()
        if (showCountdown) {
            showCountDown()
        }
    }

    private fun showCountDown() {
        // Animates the bar's progress property from 0 to 100 over COUNT_DOWN_MS, and a new
        // animator is made on each resume.
        pieAnimator = ObjectAnimator.ofInt(binding.nextProgressBar, "progress", 0, 100)
            .setDuration(COUNT_DOWN_MS)
        pieAnimator?.apply {
            // Seeking to the saved time resumes the countdown: if it paused after 2000 ms, the bar
            // restarts at 40 and ends 3000 ms later.
            currentPlayTime = pieLastPlayTime
            addListener(object : AnimatorListenerAdapter() {
                // Android calls onAnimationEnd after a cancel too, so removing the listeners here
                // stops a paused or cancelled countdown from starting playback.
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    animation.removeAllListeners()
                }

                override fun onAnimationEnd(animation: Animator) {
                    nextContentCallbacks?.onNextContentPlay()
                }
            })
            start()
        }
    }

    private fun stopCountdownByUser() {
        // Clearing the flag keeps onResume from starting the countdown again.
        showCountdown = false
        stopCountdown()
        nextContentCallbacks?.onNextContentCancel()
    }

    private fun stopCountdown() {
        pieAnimator?.let {
            // The elapsed time is read before cancel so showCountDown can continue from it; with
            // no running animator, the saved time stays as it was.
            pieLastPlayTime = it.currentPlayTime
            it.cancel()
            pieAnimator = null
        }
    }

    interface NextContentCallbacks {
        fun onNextContentPlay()
        fun onNextContentCancel()
    }

    companion object {
        const val FRAGMENT_TAG = "FRAGMENT_TAG"
        private const val ARGS_ASSET_TITLE = "ARGS_ASSET_TITLE"
        private const val ARGS_ASSET_IMAGE_URL = "ARGS_ASSET_IMAGE_URL"
        /**
         * Countdown length: 5000 ms.
         */
        private const val COUNT_DOWN_MS = 5 * 1000L

        fun newInstance(
            title: String?,
            imageUrl: String?
        ): NextContentFragment =
            NextContentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGS_ASSET_TITLE, title)
                    putString(ARGS_ASSET_IMAGE_URL, imageUrl)
                }
            }
    }


}
