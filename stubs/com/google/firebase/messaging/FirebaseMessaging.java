// Stand-in for Firebase Cloud Messaging: no messaging service; the token is a random id made on
// this device and kept for the process, and subscribing completes at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.forResult(null);
    }
}
