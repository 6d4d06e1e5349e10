/*
 * Handles ADM callbacks: each registration outcome is stored in KindleMobilePushApp.regID and
 * reported by UnitySendMessage to the game object named in
 * KindleMobilePushApp.RegisterGameObjectName, and each incoming message is passed on to
 * GcmIntentService. The nested Receiver binds the ADM broadcast receiver to this handler.
 */
package com.valvirio.hoshinodq.amazon;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.unity3d.player.UnityPlayer;
import com.valvirio.hoshinodq.GcmIntentService;

/**
 * ADMからの登録結果とメッセージを受け取る(Kindle Fireデバイス向け)
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {

    public static class Receiver extends ADMMessageReceiver {
        /**
         * Passes this handler's class to ADMMessageReceiver so that incoming ADM intents are
         * routed to it.
         */
        public Receiver() {
            super(ADMMessageHandler.class);
        }
    }

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String registrationId) {
        KindleMobilePushApp.regID = registrationId;
        UnityPlayer.UnitySendMessage(KindleMobilePushApp.RegisterGameObjectName, "AmazonHandler_Register", "SUCCESS");
    }

    @Override
    protected void onRegistrationError(String error) {
        // The literal "FAILED" is stored as the ID, so anything reading regID afterwards sees that
        // string and not a registration ID.
        KindleMobilePushApp.regID = "FAILED";
        UnityPlayer.UnitySendMessage(KindleMobilePushApp.RegisterGameObjectName, "AmazonHandler_Register", "FAILED");
    }

    @Override
    protected void onUnregistered(String registrationId) {
        // An empty string marks the unregistered state; after this runs, GetSetRegID returns "".
        KindleMobilePushApp.regID = "";
        UnityPlayer.UnitySendMessage(KindleMobilePushApp.RegisterGameObjectName, "AmazonHandler_Unregister", "SUCCESS");
    }

    /**
     * 通知はGCMと同じくGcmIntentServiceで作る
     */
    @Override
    protected void onMessage(Intent intent) {
        // Copies the intent so extras such as "message" reach GcmIntentService unchanged while
        // only the target class is replaced.
        startService(new Intent(intent).setClass(this, GcmIntentService.class));
    }
}
