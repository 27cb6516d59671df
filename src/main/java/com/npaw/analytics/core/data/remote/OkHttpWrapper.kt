/*
 * Each sendAsync fills a Request.Builder, and enqueue adds the user agent header and hands the
 * call to OkHttp. The callback then runs on OkHttp's callback thread with the url string as given,
 * not the one with query params added. A non-2xx answer is turned into an IOException naming the
 * status code.
 */
package com.npaw.analytics.core.data.remote

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * [HttpClient] on OkHttp, sending the SDK's user agent. A body goes as a POST; params go in the query of a
 * GET, or in a form body when [post] is set. Any 2xx answer is a success.
 */
class OkHttpWrapper(
    private val okHttpClient: OkHttpClient,
    private val userAgent: String
) : HttpClient {

    override fun sendAsync(url: String, body: String?, callback: HttpClientCallback) {
        val request = Request.Builder().url(url)
        // With no body the request stays a GET.
        body?.let { request.post(it.toRequestBody()) }
        enqueue(request, url, callback)
    }

    /**
     * The interface overload always passes post = false, so its params end up in the query string.
     */
    override fun sendAsync(url: String, bodyParams: Map<String, String>, callback: HttpClientCallback) =
        sendAsync(url, bodyParams, false, callback)

    fun sendAsync(url: String, bodyParams: Map<String, String>, post: Boolean, callback: HttpClientCallback) {
        val request = Request.Builder()
        if (post) {
            val form = FormBody.Builder()
            bodyParams.forEach { (key, value) -> form.add(key, value) }
            request.url(url).post(form.build())
        } else {
            // toHttpUrl throws IllegalArgumentException on a malformed URL, before anything is
            // enqueued.
            val httpUrl = url.toHttpUrl().newBuilder()
            bodyParams.forEach { (key, value) -> httpUrl.addQueryParameter(key, value) }
            request.url(httpUrl.build())
        }
        enqueue(request, url, callback)
    }

    private fun enqueue(request: Request.Builder, url: String, callback: HttpClientCallback) {
        okHttpClient.newCall(request.header("User-Agent", userAgent).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(url, e)

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body on both branches; a missing body is passed on as an
                // empty string.
                response.use {
                    if (it.isSuccessful) {
                        callback.onResponse(url, it.body?.string().orEmpty())
                    } else {
                        callback.onFailure(url, IOException("HTTP ${it.code}"))
                    }
                }
            }
        })
    }
}
