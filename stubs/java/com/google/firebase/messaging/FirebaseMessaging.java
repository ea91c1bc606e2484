// Stand-in for Firebase Cloud Messaging (FCM and Google Play services can't be had here): the
// registration token is made on the device, at random, and kept for the process. Getting it
// fails while no Firebase app has been initialized.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            return Task.forException(e);
        }
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Task.forResult(token);
    }
}
