package se.tv4.nordicplayer.ads.prism

import android.net.Uri
import se.tv4.nordicplayer.ads.prism.data.PrismAdSession
import se.tv4.nordicplayer.ads.prism.data.PrismAdSessionUpdate
import se.tv4.nordicplayer.ads.prism.data.PrismAdSessionUpdateError
import se.tv4.nordicplayer.util.Either

/**
 * Session loading reports failures by throwing, while updates return HTTP and network failures as
 * an Error value.
 */
interface PrismLoaderService {
    /**
     * Loads the Prism ad session from the given uri
     */
    suspend fun loadPrismAdSession(uri: Uri): PrismAdSession

    /**
     * Loads updated ad breaks from live Prism
     */
    suspend fun loadPrismAdSessionUpdate(uri: Uri): Either<PrismAdSessionUpdate, PrismAdSessionUpdateError>
}
