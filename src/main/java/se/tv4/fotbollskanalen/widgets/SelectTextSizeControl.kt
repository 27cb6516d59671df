package se.tv4.fotbollskanalen.widgets

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object SelectTextSizeControl {

    const val textSizeZoomMax = 40

    fun textZoomToSlider(value: Int, maxZoom: Int): Float {
        return max(0f, min(1f, (value.toFloat() - 100f) / (maxZoom * 2f) + 0.5f))
    }

    fun sliderToTextZoom(value: Float, maxZoom: Int): Int {
        return max(100 - maxZoom,
            min(100 + maxZoom,
                (maxZoom * 2 * (value - 0.5f)).roundToInt() + 100))
    }
}
