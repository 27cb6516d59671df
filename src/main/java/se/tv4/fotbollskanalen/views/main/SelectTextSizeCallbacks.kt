package se.tv4.fotbollskanalen.views.main

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import se.tv4.fotbollskanalen.widgets.SelectTextSizeControl
import se.tv4.fotbollskanalen.widgets.SelectTextSizeControlCallback

/** Stores the zoom that the text size slider gives and applies it to the current page. */
internal class SelectTextSizeControlCallbackImpl(private val activity: MainActivity) : SelectTextSizeControlCallback {

    override fun hideClicked() {
        activity.hideSelectTextSizeControl(true)
    }

    override fun selectTextSizeChanged(sliderPosition: Float) {
        activity.prefs.fontSizePercentage =
            SelectTextSizeControl.sliderToTextZoom(sliderPosition, SelectTextSizeControl.textSizeZoomMax)
        activity.lastCurrentTabPage?.updateFontSize()
    }
}

/** Takes the text size sheet away once it has collapsed. */
internal class SelectTextSizeBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.visibility = View.GONE
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
