/*
 * Extends the Unity player activity to start with a fresh Unity player, to pass push-notification
 * intents that reach a running activity to Firebase Messaging, and to return a Firebase device
 * token.
 */
package com.valvirio.hoshinodq;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayerActivity;

import util001.framework.init.EA;

/**
 * プッシュ通知に対応 (Firebase Cloud Messaging)
 */
public class EarthUnityPlayerActivity extends UnityPlayerActivity {
    private static final String TAG = "EARTH_UTIL";

    /**
     * Returns early when the intent has no extras or either message id lookup gives null.
     * Otherwise it copies every extra and the data URI into an intent for MessageForwardingService
     * with the message-receive action, and starts that service.
     */
    private void MessagingUnityPlayerActivityImplement(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras == null) {
            return;
        }

        String google_message_id = extras.getString(EA.TB);
        String message_id = extras.getString(EA.TB);
        if(message_id == null) {
            message_id = extras.getString(EA.UB);
        }

        if ((google_message_id == null)||(message_id == null)) {
            return;
        }

        Intent tmp_intent = new Intent(this, MessageForwardingService.class);
        tmp_intent.setAction("com.google.android.c2dm.intent.RECEIVE");

        tmp_intent.putExtras(intent);
        tmp_intent.setData(intent.getData());
        this.startService(tmp_intent);
    }

    /**
     * Any failure is swallowed and returned as an empty string.
     */
    public static String getDeviceToken(String senderId) {
        try{
            FirebaseInstanceId firebase = FirebaseInstanceId.getInstance();
            return firebase.getToken(senderId, EA.RB);
        } catch(Exception e){
        }

        return "";
    }

    // UnityPlayerActivityはOverrideして呼び出し
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Quitting an existing player before super.onCreate lets the base class create a new one.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MessagingUnityPlayerActivityImplement(intent);

        // Set after forwarding, so later getIntent calls return this intent instead of the
        // launching one.
        setIntent(intent);
    }

}
