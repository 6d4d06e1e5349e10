package com.valvirio.hoshinodq;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.accessibility.SdkHelper;
import android.util.DisplayMetrics;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Runs each GCM intent from GcmBroadcastReceiver on a worker thread, one intent at a time.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	public static final String TAG = "EARTH_GCM";
	private static final String notificationTitle = "星ドラ";
	NotificationCompat.Builder builder;

	final String ST_RECEIVER_ACTION = "com.valvirio.hoshinodq.GcmBroadcastReceiver";
	GcmBroadcastReceiver mReceiver = null;

	static {
		// Runs once when the class loads, before the MIN_SDK_VERSION check in TryMakeGCMReceiver.
		SdkHelper.init();
	}

	public GcmIntentService() {
		super(GcmIntentService.class.getSimpleName());
	}

	/**
	 * 通知書き込み
	 *
	 * @param message メッセージ
	 */
	private void sendNotification(String message) {
		// 通知を押したときの遷移先を指定する
		Intent sendMsgIntent = new Intent(this, EarthUnityPlayerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, sendMsgIntent, 0);

		// These stay -1 and null when no Resources object is returned.
		int resId = -1;
		Bitmap largeIcon = null;

		// リソースをあらかじめ取得
		Resources res = getResources();
		if(res != null){
			resId = res.getIdentifier("ic_small", "drawable", getPackageName());
			largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("ic_large", "drawable", getPackageName()));
			// 高解像度ディスプレイ（xxxhdpi）向けに設定
			largeIcon.setDensity(DisplayMetrics.DENSITY_XXXHIGH);	// 160dpi（mdpi）の4倍
		}

		// 通知の設定をする
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification pushNotification;

		// On API 26 and later, a notification needs a channel id. This one uses "earth_channel", created here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			mNotificationManager.createNotificationChannel(new NotificationChannel("earth_channel", notificationTitle, NotificationManager.IMPORTANCE_DEFAULT));
			Notification.Builder notificationBuilder = new Notification.Builder(this, "earth_channel").
					setSmallIcon(resId).
					setLargeIcon(largeIcon).
					setAutoCancel(true).
					setContentTitle(notificationTitle).
					setColor(0x3589C3).
					setSound(Settings.System.DEFAULT_NOTIFICATION_URI).
					setContentText(message);
			notificationBuilder.setContentIntent(pendingIntent);
			pushNotification = notificationBuilder.build();

		}else{
			NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this).
					setSmallIcon(resId).
					setLargeIcon(largeIcon).
					setAutoCancel(true).
					setContentTitle(notificationTitle).
					setColor(0x3589C3).
					setSound(Settings.System.DEFAULT_NOTIFICATION_URI).
					setContentText(message);
			compatBuilder.setContentIntent(pendingIntent);
			pushNotification = compatBuilder.build();
		}
		// 通知の開始
		startForeground(NOTIFICATION_ID, pushNotification);
		// Android removes the service's foreground notification when the service stops, so it is let
		// go first: detached from API 24, and before that removed and posted again below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			stopForeground(STOP_FOREGROUND_DETACH);
		}else{
			stopForeground(true);
		}

		// IDを設定して通知を登録する
		mNotificationManager.notify(NOTIFICATION_ID, pushNotification);
	}

	public void TryMakeGCMReceiver() {
		if(Build.VERSION.SDK_INT >= SdkHelper.MIN_SDK_VERSION){
			IntentFilter gcmIntentFilter = new IntentFilter(ST_RECEIVER_ACTION);
			// 多重登録を避ける
			if(mReceiver == null) {
				mReceiver = new GcmBroadcastReceiver();
			}
			registerReceiver(mReceiver, gcmIntentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that was never registered throws. Ignoring that keeps
		// super.onDestroy running.
		try {
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// GCMのReceiverを復帰させる
		TryMakeGCMReceiver();

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// GCMのメッセージの種類を取得する
		String messageType = gcm.getMessageType(intent);

		// メッセージ候補
		String msg = "";

		// Empty extras and unknown message types post nothing, but they still reach the wakeful
		// release at the end.
		if (!extras.isEmpty()) {
			// GCMのメッセージの種類別のメッセージ。正常系とエラー系用
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// 送信エラーだったらエラーメッセージ的な
				msg = "Send error: " + extras.toString();
				sendNotification(msg);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// 一定期間経過してサーバ側にメッセージのこってない的な
				msg = "Deleted messages on server: " + extras.toString();
				sendNotification(msg);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// 受信成功
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(1000); // 1秒待つ
					} catch (InterruptedException e) {
					}
				}

				// The text comes from the "message" extra, and a value that is not a String throws
				// here.
				msg = (String)extras.get("message");
				// 通知を書き込む
				sendNotification(msg);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
