// Stand-in for Google Cast's ImagePicker (play-services-cast-framework, not served by any registry here): picks the
// image of a media item for a kind of display. Apps subclass it; the base picks none.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class ImagePicker {
    public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
        return null;
    }
}
