/*
 * Declares the Retrofit endpoints that fetch news-widget items as JSON lists: either the newest
 * items, or a feed filtered by league, team, player and section ids. The companion factory builds
 * a client against the configured host and the shared OkHttp client. Callers get Call objects and
 * must execute or enqueue them themselves.
 */
package se.tv4.fotbollskanalen.rest

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import se.tv4.fotbollskanalen.rest.models.NewsWidgetData
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.OkHttp

interface NewsWidgetService {

    @GET("api/newswidget/latestnews/limit/{maxCount}")
    fun getLatestNews(@Path("maxCount") maxCount: Int): Call<List<NewsWidgetData>>

    /**
     * Each id argument is put into the URL as a single path segment, and maxCount caps the number
     * of items returned.
     */
    @GET("api/newswidget/myfeed/leagues/{leagueIds}/teams/{teamIds}/players/{playerIds}/sections/{sectionIds}/limit/{maxCount}")
    fun getMyFeed(@Path("leagueIds") leagueIds: String,
                  @Path("teamIds") teamIds: String,
                  @Path("playerIds") playerIds: String,
                  @Path("sectionIds") sectionIds: String,
                  @Path("maxCount") maxCount: Int): Call<List<NewsWidgetData>>


    companion object Factory {

        fun create(): NewsWidgetService {
            val retrofit = Retrofit.Builder()
                    .baseUrl("${Config.instance.host}/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttp.okHttpClient)
                    .build()

            return retrofit.create(NewsWidgetService::class.java)
        }
    }
}
