// Stand-in for Google Cast's MediaMetadata (play-services-cast, not served by any registry here): typed values and
// images that describe a media item.
package com.google.android.gms.cast;

import android.os.Bundle;
import com.google.android.gms.common.images.WebImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_TV_SHOW = 2;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final int MEDIA_TYPE_PHOTO = 4;
    public static final int MEDIA_TYPE_AUDIOBOOK_CHAPTER = 5;
    public static final int MEDIA_TYPE_USER = 100;

    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_RELEASE_DATE = "releaseDate";
    public static final String KEY_SERIES_TITLE = "seriesTitle";
    public static final String KEY_SEASON_NUMBER = "seasonNumber";
    public static final String KEY_EPISODE_NUMBER = "episodeNumber";
    public static final String KEY_SECTION_DURATION = "sectionDuration";
    public static final String KEY_SECTION_START_ABSOLUTE_TIME = "sectionStartAbsoluteTime";

    private final int mediaType;
    private final Bundle values = new Bundle();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * This stub stores any key with any type. The public Cast class throws
     * IllegalArgumentException when a well-known key, such as KEY_SEASON_NUMBER, is given a value
     * of the wrong type.
     */
    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    /** 0 when {@code key} holds no value. */
    public int getInt(String key) {
        return values.getInt(key);
    }

    public void putTimeMillis(String key, long value) {
        values.putLong(key, value);
    }

    /** 0 when {@code key} holds no value. */
    public long getTimeMillis(String key) {
        return values.getLong(key);
    }

    public void putDate(String key, Calendar value) {
        values.putSerializable(key, value);
    }

    public Calendar getDate(String key) {
        return (Calendar) values.getSerializable(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }
}
