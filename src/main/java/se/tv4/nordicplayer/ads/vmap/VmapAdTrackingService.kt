/*
 * Suspending contract for reporting one VAST tracking event; failures surface as IOException.
 */
package se.tv4.nordicplayer.ads.vmap

import java.io.IOException
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent

interface VmapAdTrackingService {
    @Throws(IOException::class)
    suspend fun trackEvent(event: VastTrackingEvent)
}
