package se.tv4.nordicplayer.ads.prism

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import se.tv4.nordicplayer.ads.prism.data.PrismAdSession
import se.tv4.nordicplayer.ads.prism.data.PrismAdSessionUpdate
import se.tv4.nordicplayer.ads.prism.data.PrismAdSessionUpdateError
import se.tv4.nordicplayer.util.Either
import timber.log.Timber
import kotlin.time.Duration.Companion.milliseconds

internal class PrismLoaderServiceImpl(
    private val httpClient: OkHttpClient,
) : PrismLoaderService {
    override suspend fun loadPrismAdSession(uri: Uri): PrismAdSession = withContext(Dispatchers.IO) {
        val timeStart = System.currentTimeMillis()
        val request = Request.Builder()
            .url(uri.toString())
            .get()
            .build()
        val response = httpClient.newCall(request)
            .execute()

        return@withContext response.use {
            val body: ResponseBody? = it.body
            if (!it.isSuccessful || body == null) {
                throw IOException("Prism request failed, code: ${it.code}, message: ${body?.string()}")
            }
            val parseTimeStart = System.currentTimeMillis()
            body.bufferedReader().use { reader ->
                reader
                    .parsePrismAdSession(uri)
            }.also {
                val parseTime = (System.currentTimeMillis() - parseTimeStart)
                    .milliseconds
                    .toString()
                val totalTime = (System.currentTimeMillis() - timeStart)
                    .milliseconds
                    .toString()
                Timber.d("Parse time taken: $parseTime, total: $totalTime")
            }
        }
    }

    override suspend fun loadPrismAdSessionUpdate(uri: Uri): Either<PrismAdSessionUpdate, PrismAdSessionUpdateError> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(uri.toString())
                .get()
                .build()
            val response = try {
                httpClient.newCall(request)
                    .execute()
            } catch (e: Exception) {
                val isNetworkError = e is IOException
                Timber.e(e, "loadPrismAdSessionUpdate failed, isNetworkError: $isNetworkError")
                return@withContext Either.Error(PrismAdSessionUpdateError(code = null, isNetworkError = isNetworkError))
            }

            val body = response.body
            if (!response.isSuccessful || body == null) {
                Timber.e("loadPrismAdSessionUpdate failed code: ${response.code}")
                body?.close()
                return@withContext Either.Error(PrismAdSessionUpdateError(code = response.code, isNetworkError = false))
            }

            Either.Success(
                body.bufferedReader()
                    .use { reader ->
                        PrismAdSessionUpdate(reader.parseAdBreaks())
                    },
            )
        }
}
