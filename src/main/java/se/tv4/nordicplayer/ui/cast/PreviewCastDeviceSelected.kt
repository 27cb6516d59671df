/*
 * A no-op device-selection callback that ignores the CastDevice it receives.
 */
package se.tv4.nordicplayer.ui.cast

import kotlin.jvm.internal.Lambda
import se.tv4.nordicplayer.player.cast.CastDevice

private object PreviewCastDeviceSelected : Lambda<Unit>(1), (CastDevice) -> Unit {
    override fun invoke(it: CastDevice) {}
}
