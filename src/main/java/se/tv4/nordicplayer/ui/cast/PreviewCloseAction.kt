/*
 * A no-op close callback whose invoke does nothing.
 */
package se.tv4.nordicplayer.ui.cast

import kotlin.jvm.internal.Lambda

private object PreviewCloseAction : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {}
}
