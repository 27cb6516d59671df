/*
 * Declares suspending loaders for VMAP documents and single VAST ads, and either one may fail with
 * IOException.
 */
package se.tv4.nordicplayer.ads.vmap

import java.io.IOException

import se.tv4.nordicplayer.ads.vmap.data.VastAd
import se.tv4.nordicplayer.ads.vmap.data.Vmap

/**
 * Loads VMAP documents and single VAST ads
 */
internal interface VmapService {

    @Throws(IOException::class)
    suspend fun loadVmap(url: String): Vmap

    /**
     * The result is nullable, unlike loadVmap.
     */
    @Throws(IOException::class)
    suspend fun loadSingleAd(url: String, isImage: Boolean): VastAd?
}
