// Stand-in for Amazon Device Messaging's client. The registration id is kept per app, and each
// result reaches the app's handler the way ADM delivers it, by its REGISTRATION broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String KEY_ID = "registration_id";

    private final Context context;
    private final SharedPreferences store;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
        this.store = this.context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return store.getString(KEY_ID, null);
    }

    public void startRegister() {
        String id = "amzn:" + context.getPackageName() + ":" + Long.toHexString(System.nanoTime());
        store.edit().putString(KEY_ID, id).apply();
        deliver(EXTRA_REGISTRATION_ID, id);
    }

    public void startUnregister() {
        String id = getRegistrationId();
        store.edit().remove(KEY_ID).apply();
        deliver(EXTRA_UNREGISTERED, id);
    }

    private void deliver(String key, String id) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(key, id);
        context.sendBroadcast(intent);
    }
}
