/*
 * Retrofit definition of the download endpoint: a suspending GET to download/{assetId} with
 * service, device, protocol and drm query parameters and an authorization header, which Retrofit
 * omits when null.
 */
package se.tv4.nordicplayer.service.offline.api

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface DownloadApi {
    @GET("download/{assetId}")
    suspend fun getDownload(
        @Path("assetId") assetId: String,
        @Query("service") service: String,
        @Query("device") device: String,
        @Query("protocol") protocol: String,
        @Query("drm") drm: String,
        @Header("authorization") authorizationHeader: String?
    ): DownloadResponse
}
