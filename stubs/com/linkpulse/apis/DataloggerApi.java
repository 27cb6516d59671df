// Stand-in for Linkpulse's DataloggerApi (not served by any registry here): only the member the app's video logging
// calls. There is no Linkpulse collector: each logged video event goes to the log and nothing is sent.
package com.linkpulse.apis;

import android.util.Log;

public class DataloggerApi {
    public void logVideo(String pageUrl, String customer, String channel, String type, String videoUrl, int position,
                         String seeked, int version, String category, String pageType, String programId, String referrer,
                         String endDiffers, String title, String imageUrl, int duration, String extra) {
        Log.d("DataloggerApi", type + " " + category + " " + videoUrl + " at " + position + "/" + duration + "s, seeked "
                + seeked + ", page " + pageUrl + ", channel " + channel);
    }
}
