/*
 * Retrofit endpoints for starting playback of an asset and for getting its DRM license.
 */
package se.tv4.nordicplayer.service.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

import se.tv4.nordicplayer.service.data.DrmLicenseResponse
import se.tv4.nordicplayer.service.data.PlayResponse

/**
 * The Video API endpoints service.
 */
internal interface VideoApi {

    /**
     * extraPath is encoded, so it goes into the path as given: asset "123" with "/abc" requests
     * play/123/abc, and the default "" requests play/123. When orientation, advertisingId or
     * authorizationHeader is null, Retrofit leaves out that parameter or header. The Response
     * wrapper lets the caller read status and error body itself.
     */
    @GET("play/{assetId}{extraPath}")
    suspend fun getPlay(
        @Path("assetId") assetId: String,
        @Path("extraPath", encoded = true) extraPath: String = "",
        @Query("service") service: String,
        @Query("device") device: String,
        @Query("device_model") deviceModel: String,
        @Query("protocol") protocol: String,
        @Query("drm") drm: String,
        @Query("capabilities") capabilities: String,
        @Query("gdpr_consent") consentString: String,
        @Query("preview") isPreview: String,
        @Query("orientation") orientation: String?,
        @Query("ifa") advertisingId: String?,
        @Header("authorization") authorizationHeader: String?
    ): Response<PlayResponse>

    /**
     * This call returns the body directly, so a non-2xx status throws an HttpException in the
     * suspending caller.
     */
    @GET("drm/{assetId}/issue")
    suspend fun getDrmLicense(
        @Path("assetId") assetId: String,
        @Query("service") service: String,
        @Query("device") device: String,
        @Query("device_model") deviceModel: String,
        @Query("protocol") protocol: String,
        @Query("drm") drm: String,
        @Header("authorization") authorizationHeader: String?
    ): DrmLicenseResponse
}
