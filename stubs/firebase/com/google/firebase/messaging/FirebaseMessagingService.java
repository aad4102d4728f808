/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, part of the stand-in under
 * stubs/firebase. The push service hands each message to onMessageReceived and each new token to
 * onNewToken; both do nothing here, as in the real base class.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
