/*
 * Defines a Retrofit interface that posts tracking data as JSON. The authenticated endpoint sends
 * a client header and an Authorization header.
 */
package se.tv4.nordicplayer.analytics.wire

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface WireWebApi {
    @POST("events")
    @Headers("Content-Type: application/json")
    suspend fun sendUpdate(
        @Header("client") clientName: String,
        @Header("Authorization") authorizationHeader: String,
        @Body wireTrackingData: WireTrackingData
    )

    /**
     * The anonymous endpoint sends the same body with only the client header.
     */
    @POST("anonymous/event")
    @Headers("Content-Type: application/json")
    suspend fun sendAnonymousUpdate(
        @Header("client") clientName: String,
        @Body wireTrackingData: WireTrackingData
    )
}
