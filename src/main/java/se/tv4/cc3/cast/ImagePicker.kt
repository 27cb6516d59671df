/*
 * Supplies the Cast UI with images that go through an image proxy, sized by image type from
 * dimension resources. onPickImage gets a URL from getImageUrl, which unwraps a URL already
 * pointing at the proxy, then wraps it again with a width parameter.
 */
package se.tv4.cc3.cast

import android.content.Context
import android.graphics.Point
import android.net.Uri
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import se.tv4.nordicplayer.R
import timber.log.Timber
import com.google.android.gms.cast.framework.media.ImagePicker as BaseImagePicker

class ImagePicker(val appContext: Context) : BaseImagePicker() {
    private val proxyUrl = "https://imageproxy.example/?source="

    override fun onPickImage(mediaMetadata: MediaMetadata?, type: Int): WebImage? {
        mediaMetadata ?: return null

        val imageUrl = getImageUrl(mediaMetadata, type) ?: return null
        // Image types 1 and 2 get a square image, all other types a 16:9 one
        val newImageSize = if (type == 1 || type == 2) {
            val dimensionForNotificationOrPlayer =
                appContext.resources.getDimensionPixelSize(R.dimen.cast_notification_image_size)
            Point(dimensionForNotificationOrPlayer, dimensionForNotificationOrPlayer)
        } else {
            val dimensionForDialog = appContext.resources.getDimensionPixelSize(R.dimen.cast_dialog_image_width)
            // The height follows a 16:9 ratio and is truncated, so a 640 px width gives 640 /
            // 1.778 = 359 px.
            Point(dimensionForDialog, (dimensionForDialog / 1.778).toInt())
        }

        // Only the width goes to the proxy; the height is reported in the WebImage alone.
        val newImageUrl = "$proxyUrl$imageUrl&width=${newImageSize.x}"

        Timber.d("NewImageUrl: ${newImageSize.x}x${newImageSize.y}  - $newImageUrl")

        return WebImage(Uri.parse(newImageUrl), newImageSize.x, newImageSize.y)
    }

    private fun getImageUrl(mediaMetadata: MediaMetadata, type: Int): String? {
        val image = when {
            !mediaMetadata.hasImages() -> null
            mediaMetadata.images.size == 1 || type == 0 -> mediaMetadata.images[0]
            else -> mediaMetadata.images[1]
        }

        val uri = image?.url
        // A URL that already points at the proxy is reduced to its source parameter, so the proxy
        // prefix is never added twice.
        return if (uri?.toString()?.contains(proxyUrl) == true) {
            uri.getQueryParameter("source")
        } else {
            uri?.toString()
        }
    }
}
