/*
 * Retrofit endpoint that fetches stream info from a URL the caller supplies in full on each call.
 */
package se.tv4.nordicplayer.service.api

import retrofit2.http.GET
import retrofit2.http.Url

import se.tv4.nordicplayer.service.data.StreamInfoResponse

internal interface StreamInfoApi {

    @GET
    suspend fun getStreamInfo(@Url url: String): StreamInfoResponse
}
