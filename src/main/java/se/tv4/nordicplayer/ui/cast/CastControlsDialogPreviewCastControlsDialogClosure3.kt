/*
 * A shared no-op (Boolean) -> Unit that discards any flag passed in.
 */
package se.tv4.nordicplayer.ui.cast

internal object CastControlsDialogPreviewCastControlsDialogClosure3 : (Boolean) -> Unit {
    override fun invoke(boolean: Boolean) {}
}
