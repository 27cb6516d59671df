/*
 * Decides whether to open a web survey page keyed on a hash of the advertising ID, and opens it.
 * checkAndConnect asks the server for the next date the page may be shown and stores it in Prefs.
 * shouldConnect then compares that date with the stored time of the last connection. connect
 * builds the page URL, hands it to the custom-tab helper and records the new connection time. The
 * two Prefs longs are the only shared state, and 0 in either means unset.
 */
package se.tv4.fotbollskanalen.utils

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import se.tv4.common.customtabs.CustomTabActivityHelper
import se.tv4.fotbollskanalen.jobservices.AdvertistingIdWorker
import timber.log.Timber

object CintConnector {
    /**
     * The %s slot receives the URL-encoded hash built in connect.
     */
    private const val CINT_MMS_PAGE_PATH = "/nepa-mms/nepa-popup/?auid=%s"

    const val SERVER_RESPONSE_SUCCESS = 200

    fun checkAndConnect(context: Context, customTabActivityHelper: CustomTabActivityHelper) {
        Timber.d("checkAndConnect MMS")
        // When OkHttp reports no connectivity, no request is made and nothing is stored.
        if (!OkHttp.isConnected(context)) {
            Timber.d("connect - Skip as no network connectvity")
            return
        }
        getDateToConnect(context, customTabActivityHelper)
    }

    private fun getDateToConnect(context: Context, customTabActivityHelper: CustomTabActivityHelper) {

        val url = Config.instance.url(UrlPath.CINT_MMS_DATE_REFRESH)
        val jsonBuiler = Request.Builder().apply {
            url(url)
            get()
            header("Content-Type", "application/json; charset=utf-8")
        }

        val request = jsonBuiler.build()
        // enqueue returns at once, and both callbacks run later on an OkHttp worker thread, so
        // connect is reached off the main thread.
        OkHttp.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.d("getDateToConnect: onFailure: %s", e.message)
                // A failed request can still lead to a connection, based on whatever date an
                // earlier run stored.
                if (shouldConnect(context)) {
                    connect(context, customTabActivityHelper)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val serverResponse = response.code
                Timber.d("getDateToConnect: onResponse: code: $serverResponse, response: $response")

                if (serverResponse == SERVER_RESPONSE_SUCCESS) {
                    val body = response.body?.string()
                    Timber.d("getDateToConnect: onResponse: body: $body")
                    // An empty 200 body returns without checking shouldConnect, unlike every other
                    // path through this callback.
                    if (body == null) {
                        return
                    }

                    try {
                        val jsonResponse = JSONObject(body)
                        // getString throws JSONException when the key is missing; saving is then
                        // skipped, but the shouldConnect check below still runs.
                        val dateString = jsonResponse.getString("popup_display_date")

                        if (dateString.isNotEmpty()) {
                            // The pattern carries no zone, so the text is read in the device's
                            // default time zone.
                            val formatter =
                                SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss",
                                    TV4LocaleUtils.formatLocale,
                                )
                            val date = formatter.parse(dateString)
                            date?.let {
                                saveDateToConnect(it, context)
                            }
                        }
                    } catch (e: org.json.JSONException) {
                        Timber.e("getDateToConnect: Could not deserialize response")
                    } catch (numbEx: java.lang.NumberFormatException) {
                        Timber.e("getDateToConnect: Could not get the date from response string")
                    } catch (dateEx: java.text.ParseException) {
                        Timber.e("getDateToConnect: Could not parse the date from response string")
                    }
                } else {
                    Timber.d("getDateToConnect: onResponse: not successful: %s", response.toString())
                }
                if (shouldConnect(context)) {
                    Timber.d("getDateToConnect: onResponse - should connect")
                    connect(context, customTabActivityHelper)
                } else {
                    Timber.d("getDateToConnect: onResponse - should not connect")
                }
            }
        })
    }

    private fun saveDateConnected(context: Context) {
        Prefs(context).cintTrackingDateConnected = Date().time
    }

    private fun saveDateToConnect(dateToConnect: Date, context: Context) {
        Prefs(context).cintTrackingConnectDate = dateToConnect.time
    }

    private fun connect(context: Context, customTabActivityHelper: CustomTabActivityHelper) {
        val advId = AdvertistingIdWorker.getId(context)
        // Without an ID there is nothing to hash, so no page opens and the stored connection time
        // stays unchanged.
        if (advId.isNullOrEmpty()) {
            Timber.d("connect - Skip as no advertising id is set")
            return
        }
        try {
            val md5 = Md5.hash(advId)
            val md5Encoded = URLEncoder.encode(md5, "UTF-8")
            val path = String.format(TV4LocaleUtils.formatLocale, CINT_MMS_PAGE_PATH, md5Encoded)
            val connectionUrl = Config.instance.getPageUrlWithPath(path)
            Timber.d("connect - Connect Cint with url: %s", connectionUrl)
            val connectUri = Uri.parse(connectionUrl)
            if (customTabActivityHelper.mayLaunchUrl(connectUri, null, null)) {
                Timber.d("connect - Successfully connect to Cint with url: %s", connectionUrl)
            } else {
                Timber.d("connect - connect to Cint Failed for url: %s", connectionUrl)
            }
            // The time is stored whatever mayLaunchUrl returns, so a failed launch still counts as
            // a connection for shouldConnect.
            saveDateConnected(context)
        } catch (e: Exception) {
            Timber.e(e, "Failed to encode MD5 hash of advertisting id")
        }
    }

    /**
     * Worked cases, with times in ms. lastConnected 0 gives true at once. lastConnected 1000 with
     * connectAfter 0 gives false. With connectAfter 5000 the result is true at now 6000 and false
     * at now 4000. connectAfter 900 or 1000 gives false, because the server date must be strictly
     * later than the last connection.
     */
    private fun shouldConnect(context: Context): Boolean {
        val prefs = Prefs(context)
        val lastConnected = prefs.cintTrackingDateConnected
        if (lastConnected == 0L) {
            return true
        }
        val connectAfter = prefs.cintTrackingConnectDate
        if (connectAfter == 0L) {
            return false
        }
        val now = Date().time
        val allowedToConnect =
            lastConnected + 1L <= connectAfter && connectAfter <= now
        return allowedToConnect
    }
}
