/*
 * When a blur hash string, a BlurHash and a measured background size are all present, passes the
 * hash at reduced size to BlurHash.execute and stores the bitmap its callback delivers into
 * backgroundImage.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

internal class StreamStartCountdownStreamStartCountdownClosure2x1x1x1(
    private val backgroundImageBlurHash: String?,
    private val blurHash: BlurHash?,
    private val backgroundSize: MutableState<IntSize?>,
    private val backgroundImage: MutableState<ImageBitmap?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (backgroundImageBlurHash != null && blurHash != null) {
            // Integer division turns 1920 by 1080 into 240 by 135; without a measured size nothing
            // is written.
            val size = backgroundSize.value ?: return
            // Decode the blur hash at an eighth of the background size
            blurHash.execute(backgroundImageBlurHash, size.width / 8, size.height / 8) {
                backgroundImage.value = it.bitmap.asImageBitmap()
            }
        }
    }
}
