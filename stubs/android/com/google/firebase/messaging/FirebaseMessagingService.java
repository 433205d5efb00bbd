// Stands in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, served
// only as an AndroidX build that does not fit support library 28). Nothing receives pushes here:
// whoever delivers a message calls onMessageReceived, and a new token is passed to onNewToken.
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
