/*
 * Passes the duration through only when isLive is exactly false; true or unknown liveness gives
 * null, so (45 min, null) yields null.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.video.ContentTime

internal class LocalPlayerImplVodDurationClosure : suspend (ContentTime?, Boolean?) -> ContentTime? {
    override suspend fun invoke(
        duration: ContentTime?,
        isLive: Boolean?,
    ): ContentTime? {
        return if (isLive == false) duration else null
    }
}
