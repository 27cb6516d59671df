/*
 * Builds a URL for an image proxy service. The setters store options and return this for chaining.
 * build() turns the source URL and options into query parameters on the proxy prefix, and
 * extractImageUrl reads the source back out of such a URL. Options left unset are simply omitted.
 */
package se.tv4.fotbollskanalen.utils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.apache.commons.lang.StringUtils
import timber.log.Timber

class ImageProxy(private val url: String) {

    /**
     * Resize is added only when both values are above 0, so the default of 0 means no resize.
     */
    private var width = 0
    private var height = 0
    private var blurFactor: String? = null
    private var format: String? = null
    private var shape: String? = null
    private var logo: String? = null
    private var gravity: String? = null
    private var quantizationLevel: String? = null

    fun resize(width: Int, height: Int): ImageProxy {
        this.width = width
        this.height = height
        return this
    }

    fun blur(blurFactor: String): ImageProxy {
        this.blurFactor = blurFactor
        return this
    }

    fun format(format: String): ImageProxy {
        this.format = format
        return this
    }

    fun shape(shape: String): ImageProxy {
        this.shape = shape
        return this
    }

    fun logo(logo: String): ImageProxy {
        this.logo = logo
        return this
    }

    fun gravity(gravity: String): ImageProxy {
        this.gravity = gravity
        return this
    }

    fun quantization(level: String): ImageProxy {
        quantizationLevel = level
        return this
    }

    fun build(): String? {

        if (StringUtils.isEmpty(url)) {
            return null
        }

        try {
            // Only a source outside the proxy prefix is rewritten; a source already under it gives
            // null, as does an encoding failure.
            if (!StringUtils.startsWith(url, PROXY_URL)) {
                val buffer = StringBuffer(PROXY_URL)
                val encodedUrl = URLEncoder.encode(url, "UTF-8")
                buffer.append("?source=$encodedUrl")
                if (width > 0 && height > 0) {
                    buffer.append("&resize=${width}x$height")
                }
                // Option values are appended as given, without encoding, in this fixed order.
                shape?.let { buffer.append("&shape=$it") }
                format?.let { buffer.append("&format=$it") }
                logo?.let { buffer.append("&logo=$it") }
                blurFactor?.let {
                    buffer.append("&blur=$it")
                }
                gravity?.let { buffer.append("&gravity=$it") }
                quantizationLevel?.let {
                    buffer.append("&quantization=$it")
                }

                return buffer.toString()
            }
        } catch (e: UnsupportedEncodingException) {
            Timber.e(e, "Failed to create image proxy url")
        }
        return null
    }

    companion object {
        private const val PROXY_URL = "https://pictures.example/"

        fun extractImageUrl(proxyUrl: String): String? {
            if (StringUtils.isEmpty(proxyUrl)) {
                return null
            }

            if (!proxyUrl.startsWith(PROXY_URL)) {
                return proxyUrl
            }

            // queryParameter decodes source. The result is rebuilt from scheme, host and encoded
            // path only, so port, query and fragment are dropped, and a missing or unparsable
            // source gives null.
            val httpUrl = proxyUrl.toHttpUrlOrNull()
            val source = httpUrl?.queryParameter("source")
            return source?.toHttpUrlOrNull()?.run {
                "${scheme}://${host}${encodedPath}"
            }
        }
    }
}
