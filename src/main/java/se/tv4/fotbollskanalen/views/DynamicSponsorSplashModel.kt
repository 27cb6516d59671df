/*
 * Holds a sponsor splash setting, and its factory records in Prefs whether the splash image must
 * be fetched again. create returns null unless key, enabled and imageUrl are all present.
 * Otherwise it compares them with the stored key and URL before storing the new ones, so calling
 * it has a side effect on Prefs.
 */
package se.tv4.fotbollskanalen.views

import android.content.Context
import kotlinx.serialization.Serializable
import se.tv4.fotbollskanalen.utils.Prefs

@Serializable
class DynamicSponsorSplashModel(
    val key: String,
    val enabled: Boolean,
    val title: String?,
    val message: String?,
    val imageUrl: String
) {

    companion object {

        fun create(key: String?, enabled: Boolean?, title: String?, message: String?,
                   imageUrl: String?, context: Context): DynamicSponsorSplashModel? {
            // Returning here leaves Prefs untouched.
            if (key == null || enabled == null || imageUrl == null) return null
            val model = DynamicSponsorSplashModel(key, enabled, title, message, imageUrl)
            Prefs(context).apply {
                // Flag the image for download if the key or image URL changed.
                dynamicSplashShouldDownloadImage = false
                if (key != dynamicSplashKey) dynamicSplashShouldDownloadImage = true
                if (imageUrl != dynamicSplashImageUrl) dynamicSplashShouldDownloadImage = true
                // Store the current key and imageUrl.
                dynamicSplashKey = key
                dynamicSplashImageUrl = imageUrl
            }
            return model
        }

    }
}
