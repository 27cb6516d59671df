/*
 * A stateless singleton () -> Unit whose invocation has no effect.
 */
package se.tv4.nordicplayer.ui.cast

internal object CastControlsDialogPreviewCastControlsDialogClosure4 : () -> Unit {
    override fun invoke() {}
}
