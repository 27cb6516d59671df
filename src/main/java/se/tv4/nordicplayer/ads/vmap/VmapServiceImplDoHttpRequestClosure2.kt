/*
 * Fetches an XML document over HTTP and hands a namespace-unaware pull parser over the response to
 * the supplied parse function, returning its result. Unsuccessful or bodiless responses raise an
 * IOException before parsing starts. Elapsed times for parsing and for the whole call are logged
 * once parse returns.
 */
package se.tv4.nordicplayer.ads.vmap

import android.util.Xml

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

import org.xmlpull.v1.XmlPullParser

import timber.log.Timber

internal class VmapServiceImplDoHttpRequestClosure2<T>(
    private val url: String,
    private val impl: VmapServiceImpl,
    private val parse: (XmlPullParser) -> T
) : suspend (CoroutineScope) -> T {
    @Throws(IOException::class)
    override suspend fun invoke(scope: CoroutineScope): T {
        val start = System.currentTimeMillis()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // execute blocks the calling thread until the response headers arrive.
        val response = impl.httpClient.newCall(request).execute()

        val body = response.body

        if (!response.isSuccessful || body == null) {
            // The failure message reads the remaining body as text, so a server error page ends up
            // in the exception.
            throw IOException("VAST request failed, code: ${response.code}, message: ${body?.string()}")
        }

        Timber.d("Vast response: ${response.code}")

        val parseStart = System.currentTimeMillis()

        // use closes the reader even when parse throws.
        return body.charStream().use { reader ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(reader)
            parse(parser)
        }.also {
            Timber.d("Parse time taken: ${System.currentTimeMillis() - parseStart}ms")
            Timber.d("Total time taken: ${System.currentTimeMillis() - start}ms")
        }
    }
}
