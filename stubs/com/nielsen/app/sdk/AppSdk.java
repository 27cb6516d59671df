// Stand-in for the Nielsen App SDK (not served by any registry here): only the members the player calls.
// It measures nothing and sends nothing: each call goes to the log.
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;
import org.json.JSONObject;

public class AppSdk {
    private static final String TAG = "NielsenAppSdk";

    /**
     * Notifier never called; Nielsen's SDK reports events there.
     */
    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        Log.d(TAG, "init " + appInfo);
    }

    public void play(JSONObject channelInfo) {
        Log.d(TAG, "play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        Log.d(TAG, "loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        Log.d(TAG, "setPlayheadPosition " + position);
    }

    public void stop() {
        Log.d(TAG, "stop");
    }

    public void end() {
        Log.d(TAG, "end");
    }
}
