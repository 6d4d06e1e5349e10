// Stand-in for the Firebase Unity SDK's service that hands a push message to the engine: here the
// message is logged under the Unity tag.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MessageForwardingService extends IntentService {
    public MessageForwardingService() {
        super("MessageForwardingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(UnityPlayer.TAG, "message forwarded: " + intent.getExtras());
    }
}
