/*
 * Tests push registration and notifications for GCM, FCM and ADM on a started
 * EarthUnityPlayerActivity. The scripts' side calls GCMRegistration, KindleMobilePushApp and the
 * activity's token getter; Android's side is played by sendBroadcast and runUntil, which starts
 * every recorded service and destroys each one after it stops itself. Outcomes are read from
 * UnityPlayer's log lines and from the notification posted under GcmIntentService.NOTIFICATION_ID.
 */
package com.valvirio.hoshinodq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.valvirio.hoshinodq.amazon.KindleMobilePushApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** GCM, FCM and Amazon push, through the stand-ins, as the scripts and Android start them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<EarthUnityPlayerActivity> controller;
    private EarthUnityPlayerActivity activity;
    private NotificationManager notifications;
    /**
     * Services started but not yet destroyed, checked on each round of runUntil for having stopped
     * themselves.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(EarthUnityPlayerActivity.class).setup();
        activity = controller.get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers broadcasts, runs each started service and destroys it once it has stopped itself, as
     * Android would, until done holds.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // Gives up after 20 seconds; the final assert then reports the condition as unmet.
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every service start recorded so far, including those made by receivers during
            // the idle, such as GcmBroadcastReceiver starting GcmIntentService.
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                // The class named in the intent's component is built, so whichever service was
                // asked for runs.
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                services.add(Robolectric.buildService(service, started).create().startCommand(0, 1));
            }
            services.removeIf(running -> {
                ShadowService stopped = shadowOf(running.get());
                if (!stopped.isStoppedBySelf()) return false;
                // Android also removes a notification still attached to the service, which Robolectric
                // leaves to Service.onDestroy and IntentService doesn't call.
                if (stopped.isLastForegroundNotificationAttached()) notifications.cancel(stopped.getLastForegroundNotificationId());
                running.destroy();
                return true;
            });
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static BooleanSupplier unityGot(String gameObject, String method, String message) {
        // Matches one exact log line, e.g. "UnitySendMessage(PushObject, RegisterAndroidDevice,
        // ERR)".
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
        return () -> ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(item -> line.equals(item.msg));
    }

    private String notificationText() {
        Notification posted = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        // null until a notification with that ID is posted; EXTRA_TEXT holds the message body.
        return posted == null ? null : posted.extras.getString(Notification.EXTRA_TEXT);
    }

    private void sendGcm(Intent intent) {
        // Adds the GCM receive action and the app's package as category, as a GCM delivery
        // carries.
        activity.sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName()));
    }

    @Test
    public void gcmChecksPlayServicesRegistersAndUnregisters() throws Exception {
        // Without the Play services package the check fails and shows a dialog.
        assertFalse(GCMRegistration.CheckService(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(GCMRegistration.CheckService(activity));

        GCMRegistration.RegisterDevice(activity, "1234", "PushObject");
        // Success is reported as "gcm:" followed by the package and the sender ID.
        runUntil(unityGot("PushObject", "RegisterAndroidDevice", "gcm:com.valvirio.hoshinodqjp:1234"));
        // An empty sender ID is reported as ERR.
        GCMRegistration.RegisterDevice(activity, "", "PushObject");
        runUntil(unityGot("PushObject", "RegisterAndroidDevice", "ERR"));
        GCMRegistration.UnregisterDevice(activity, "PushObject");
        runUntil(unityGot("PushObject", "UnregisterDevice", "call from Plugin"));
    }

    @Test
    public void gcmMessageBecomesANotificationOnItsChannel() throws Exception {
        sendGcm(new Intent().putExtra("message", "hello player"));
        // Waiting until no service is left means GcmIntentService has stopped and been destroyed,
        // so the text checked is what stays posted after it.
        runUntil(() -> services.isEmpty() && notificationText() != null);
        assertEquals("hello player", notificationText());
        assertNotNull(notifications.getNotificationChannel("earth_channel"));
        assertEquals("earth_channel", shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID).getChannelId());

        // A send_error and a deleted_messages message each replace the text under the same
        // notification ID, with their own prefix.
        sendGcm(new Intent().putExtra("message_type", "send_error").putExtra("error", "x"));
        runUntil(() -> notificationText().startsWith("Send error: "));
        sendGcm(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        runUntil(() -> notificationText().startsWith("Deleted messages on server: "));
    }

    @Test
    public void fcmTokenAndNewIntent() {
        // The token's last part is null here, and an empty sender ID gives "".
        assertEquals("fcm:com.valvirio.hoshinodqjp:1234:null", EarthUnityPlayerActivity.getDeviceToken("1234"));
        assertEquals("", EarthUnityPlayerActivity.getDeviceToken(""));

        Intent push = new Intent().putExtra("message", "from notification");
        // newIntent replaces the activity's intent with the one delivered.
        controller.newIntent(push);
        assertSame(push, activity.getIntent());
        // The extras keys of the forwarding check are the framework's hidden strings, unset here.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void amazonRegistersUnregistersAndTurnsAMessageIntoANotification() throws Exception {
        KindleMobilePushApp.DoRegister(activity, "AdmObject");
        // Registration answers asynchronously through ADMMessageHandler.onRegistered, so the test
        // waits for the SUCCESS message.
        runUntil(unityGot("AdmObject", "AmazonHandler_Register", "SUCCESS"));
        String id = KindleMobilePushApp.GetSetRegID();
        assertTrue(id.startsWith("amzn:com.valvirio.hoshinodqjp:"));
        assertEquals(id, KindleMobilePushApp.GetRegisteredID(activity));
        assertTrue(KindleMobilePushApp.IsSupportADM(activity));

        ShadowLog.clear();
        KindleMobilePushApp.DoRegister(activity, "AdmObject");
        // With an ID already held, a second DoRegister reports SUCCESS at once, with no services
        // to run.
        assertTrue(unityGot("AdmObject", "AmazonHandler_Register", "SUCCESS").getAsBoolean());

        KindleMobilePushApp.UnregisterDevice(activity, "AdmObject");
        runUntil(unityGot("AdmObject", "AmazonHandler_Unregister", "SUCCESS"));
        // Unregistering leaves the ID empty.
        assertEquals("", KindleMobilePushApp.GetSetRegID());

        // An ADM message goes through ADMMessageHandler.onMessage to GcmIntentService, so it ends
        // up as the same notification a GCM message produces.
        activity.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .addCategory(activity.getPackageName()).putExtra("message", "amazon says hi"));
        runUntil(() -> notificationText() != null);
        assertEquals("amazon says hi", notificationText());
    }
}
