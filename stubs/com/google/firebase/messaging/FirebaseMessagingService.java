// Stand-in for Firebase Cloud Messaging's service (firebase-messaging, not served by any registry here): the base the
// app's push service extends. Nothing delivers messages here; a run or test calls onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
