package com.npaw.balancer.models.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The CDN balancer API: the decision (settings) of an account's profile for a manifest. */
interface ApiInterface {
    @GET("{accountCode}/{profileName}/decision")
    suspend fun getSettings(
        @Path("accountCode") accountCode: String,
        @Path("profileName") profileName: String,
        @Query("resource") manifestUrl: String,
        @QueryMap queryParameters: Map<String, String>
    ): Settings
}
