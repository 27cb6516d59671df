/*
 * A shared no-op (Float) -> Unit; invoking it ignores the value.
 */
package se.tv4.nordicplayer.ui.cast

internal object CastControlsDialogPreviewCastControlsDialogClosure2 : (Float) -> Unit {
    override fun invoke(float: Float) {}
}
