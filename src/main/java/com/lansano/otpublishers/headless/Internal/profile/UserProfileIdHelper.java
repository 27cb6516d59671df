package com.lansano.otpublishers.headless.Internal.profile;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UserProfileIdHelper {
    public UserProfileIdHelper(Context context) {
    }

    /**
     * A stable id for a profile identifier (which may be an e-mail address or the like) that is safe in a
     * preference file name.
     */
    public String getProfileId(String identifier) {
        // The same identifier always gives the same 36-character name-based UUID. A null
        // identifier throws.
        return UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
