// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, Google Maven, not on Maven Central).
// The token is made locally, once per process, instead of being registered with Firebase.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            // This token is never null, unlike the real getToken, which returns null before
            // registration completes.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
