/*
 * Receives the text size control's events: button press and final slider position.
 */
package se.tv4.fotbollskanalen.widgets

interface SelectTextSizeControlCallback {
    fun hideClicked()
    /**
     * sliderPosition is in 0..1; sliderToTextZoom turns it into a zoom percentage.
     */
    fun selectTextSizeChanged(sliderPosition: Float)
}
