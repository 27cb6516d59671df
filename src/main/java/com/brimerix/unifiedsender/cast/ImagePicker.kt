/*
 * Picks which of a media item's images the Cast framework shows for a requested image type, and
 * returns null when the metadata is null or has no images.
 */
package com.brimerix.unifiedsender.cast

import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import com.google.android.gms.cast.framework.media.ImagePicker as GoogleImagePicker

class ImagePicker : GoogleImagePicker()
{
    override fun onPickImage(mediaMetadata: MediaMetadata?, type: Int): WebImage?
    {
        var image: WebImage? = null

        if (mediaMetadata != null && mediaMetadata.hasImages())
        {
            val images = mediaMetadata.images

            image = if (images.size == 1)
            {
                images[0]
            }
            else
            {
                // With two or more images, type 0 gets the first image and any other type gets the
                // second. A lone image serves every type.
                if (type == 0)
                {
                    images[0]
                }
                else
                {
                    images[1]
                }
            }
        }

        return image
    }
}
