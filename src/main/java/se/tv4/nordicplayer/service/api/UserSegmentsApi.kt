/*
 * Fetches a list of segment strings from a caller-supplied URL, sending the given Authorization
 * header value.
 */
package se.tv4.nordicplayer.service.api

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface UserSegmentsApi {
    @GET
    suspend fun getUserSegments(@Url url: String, @Header("Authorization") authorizationHeader: String): List<String>
}
