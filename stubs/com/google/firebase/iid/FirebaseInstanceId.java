// Stand-in for Firebase Instance ID: the token is made from the app's package, the sender and
// the scope.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (TextUtils.isEmpty(senderId)) {
            throw new IOException("INVALID_SENDER");
        }
        return "fcm:" + context.getPackageName() + ":" + senderId + ":" + scope;
    }
}
