/*
 * Another no-op () -> Unit singleton; calling it changes nothing.
 */
package se.tv4.nordicplayer.ui.cast

internal object CastControlsDialogPreviewCastControlsDialogClosure5 : () -> Unit {
    override fun invoke() {}
}
