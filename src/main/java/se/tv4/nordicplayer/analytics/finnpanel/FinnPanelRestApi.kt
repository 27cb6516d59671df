/*
 * Retrofit GET on the root path, sending the id as device_id.
 */
package se.tv4.nordicplayer.analytics.finnpanel

import retrofit2.http.GET
import retrofit2.http.Query

interface FinnPanelRestApi {

    @GET("/")
    suspend fun sendDeviceId(@Query("device_id") deviceId: String)
}
