/*
 * Builds one comma-separated tag string in a fixed order: the video's tags, an app-version tag,
 * shares, a fixed player tag, then each device-type tag.
 */
package se.tv4.nordicplayer.ads

import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata

internal object AdTags {
    private const val TAG_NORDICPLAYER = "nordicplayer"

    fun buildTags(
        adsMetadata: FreeWheelAdsMetadata,
        clientConfig: ClientConfig
    ): String {
        val tagBuilder = StringBuilder(adsMetadata.videoMetadata.tags)
        tagBuilder.appendTags(getAndroidVersionTags(clientConfig.appVersion))
        tagBuilder.appendTags(adsMetadata.videoMetadata.shares)
        tagBuilder.appendTags(TAG_NORDICPLAYER)
        for (deviceTypeAdTag in clientConfig.deviceTypeAdTags) {
            tagBuilder.appendTags(deviceTypeAdTag)
        }
        return tagBuilder.toString()
    }

    private fun getAndroidVersionTags(appVersion: String): String {
        // Both dots and commas become underscores, so version 5.2.1 yields android_5_2_1 and stays
        // a single tag.
        return "android_${appVersion.replace(oldChar = '.', newChar = '_').replace(oldChar = ',', newChar = '_')}"
    }

    private fun StringBuilder.appendTags(tags: String?) {
        // Null or empty parts are skipped, and a comma goes only between parts, so empty video
        // tags leave no leading comma.
        if (!tags.isNullOrEmpty()) {
            if (isEmpty()) {
                append(tags)
            } else {
                append(',')
                append(tags)
            }
        }
    }
}
