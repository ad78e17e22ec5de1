// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, Google Maven, not on Maven Central).
// A push reaches the app when the host calls onMessageReceived with a RemoteMessage holding the data map.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
