// Stand-in for Google Cast's CastDevice (play-services-cast, not served by any registry here): a receiver device.
// A media route's extras name its device by id and friendly name.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private static final String KEY_DEVICE_ID = "com.google.android.gms.cast.CastDevice.id";
    private static final String KEY_FRIENDLY_NAME = "com.google.android.gms.cast.CastDevice.friendlyName";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(KEY_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(KEY_DEVICE_ID), extras.getString(KEY_FRIENDLY_NAME));
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
