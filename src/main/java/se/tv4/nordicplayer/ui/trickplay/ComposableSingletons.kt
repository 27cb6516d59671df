/*
 * Supplies three composable lambdas that build fixed inputs and pass them to TrickPlay, for use in
 * Compose previews. Each lambda creates its own state during composition, so they share nothing,
 * and every time value they set is 16500. The first draws a region of a bundled drawable directly.
 * The other two pass an OngoingScrub: one with no TrickPlayProvider, and one with a provider built
 * from a Thumbnails description.
 */
package se.tv4.nordicplayer.ui.trickplay

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import okhttp3.OkHttpClient
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.trickplay.TrickPlayProvider
import se.tv4.nordicplayer.ui.OngoingScrub
import se.tv4.nordicplayer.video.Thumbnails
import se.tv4.nordicplayer.video.ThumbnailsType

/**
 * ComposableSingletons to support Composable Previews
 * */
object ComposableSingletons {
    /**
     * The drawable is decoded on every recomposition because the decode is not inside remember.
     * The region covers a 60 by 30 area from the top-left corner, the same size that is passed as
     * the indicator width and height.
     */
    internal val lambda856060656: @Composable () -> Unit = {
        val state = rememberUpdatedState(
            16500L
        )
        val context = LocalContext.current
        val liveOnIcon =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_live_on)
        val liveOnIconImage = liveOnIcon.asImageBitmap()
        TrickPlay(
            progress = state,
            regionBitmap = ImageBitmapRegion(
                imageBitmap = liveOnIconImage,
                regionX = 0,
                regionY = 0,
                regionWidth = 60,
                regionHeight = 30
            ),
            indicatorWidth = 60,
            indicatorHeight = 30,
            shouldShowPlaceholderThumbnail = true,
            false,
            false
        )
    }

    /**
     * The scrub's start and end both hold 16500, and its offset function ignores its argument and
     * returns Offset.Zero. remember keeps that function as the same object across recompositions.
     * The provider is null, so TrickPlay gets no thumbnail source here.
     */
    internal val lambda_141952827: @Composable () -> Unit = {
        val state = rememberUpdatedState(
            OngoingScrub(
                startTime = rememberUpdatedState(
                    16500L
                ),
                endTime = rememberUpdatedState(
                    16500L
                ),
                offset = remember {
                    { _: Long -> Offset.Zero }
                }
            )
        )
        TrickPlay(
            trickPlayProvider = null,
            progress = state,
            Offset.Zero,
            false,
            false
        )
    }

    /**
     * This lambda builds a TrickPlayProvider from a MOBILE Thumbnails entry, a new OkHttpClient,
     * the current context and a coroutine scope tied to this composition. Neither the provider nor
     * the client is remembered, so each recomposition creates new ones.
     */
    internal val lambda_282969095: @Composable () -> Unit = {
        val trickPlayProvider = TrickPlayProvider(
            Thumbnails(
                ThumbnailsType.MOBILE,
                400,
                200,
                "https://trickplay.example/00000000-0000-0000-0000-000000000000/preview.ism/preview_thumbnails_248p.vtt"
            ),
            okHttpClient = OkHttpClient(),
            null,
            context = LocalContext.current,
            coroutineScope = rememberCoroutineScope()
        )
        val state = rememberUpdatedState(
            OngoingScrub(
                startTime = rememberUpdatedState(
                    16500L
                ),
                endTime = rememberUpdatedState(
                    16500L
                ),
                offset = remember {
                    { _: Long -> Offset.Zero }
                }
            )
        )
        TrickPlay(
            trickPlayProvider = trickPlayProvider,
            progress = state,
            Offset.Zero,
            false,
            false
        )
    }
}
