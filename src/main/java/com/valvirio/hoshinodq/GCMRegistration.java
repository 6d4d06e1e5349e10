package com.valvirio.hoshinodq;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Static entry points for calls from Unity. They share one lazily created instance, and each call
 * overwrites the static context used by the background tasks.
 */
public class GCMRegistration {
	private static GCMRegistration instance = null;
	private GoogleCloudMessaging gcm;
	private String regid;
	private static Context context;
    /**
     * Passed to the error dialog, so any result of that dialog reaches the current activity's
     * onActivityResult under this request code.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private final static String TAG = "EARTH_GCM";

	public GCMRegistration() {
		
	}

	public static boolean CheckService(Context context){
		checkInstance();
		GCMRegistration.context = context;
		if(instance == null){
			return false;
		}
		return instance.checkPlayServices();
	}

	public static void RegisterDevice(Context context, String sid, String prefix){
		checkInstance();
		GCMRegistration.context = context;
		instance.registerInBackground(sid, prefix);
	}
	
	public static void UnregisterDevice(Context context, String prefix){
		checkInstance();
		GCMRegistration.context = context;
		instance.unregisterInBackground(prefix);
	}

	// static呼び出し用
	private static void checkInstance(){
		if(instance == null) instance = new GCMRegistration();
	}

	/** Check the device to make sure it has the Google Play Services APK. If
	 *  it doesn't, display a dialog that allows users to download the APK from
	 *  the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Any status other than SUCCESS returns false at once. When a dialog is shown, it appears
		// later on the UI thread, so the result never reflects what the user does in it.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// Google Play Servicesエラー起動
				final Activity act = UnityPlayer.currentActivity;
				// Activityから生成したDialogはUIスレッドから呼ばないとrunable err
				act.runOnUiThread(new Runnable() {
					public void run() {
						GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
					}
				});

			} else {
				// Google Play Services非対応端末
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously and sends the
	 * registration ID (or "ERR") to the Unity object {@code prefix}.
	 */
	private void registerInBackground(final String sid, final String prefix) {
		// 通信をUIスレッドと分ける
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... p) {
				String msg = "";
				try {
					// The client is created lazily on the worker thread and then kept for later
					// register and unregister calls.
					if (gcm == null) {
						// nullならインスタンスをとりなおす
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					// GCMへRegistrationIDをリクエストする
					// ”sid” にSender IDを入れる。
					regid = gcm.register(sid);
					msg = "Device registered, registration ID=" + regid;

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					// Only IOException is caught. Unity then receives "ERR" instead of an ID, so a
					// failed attempt still produces a callback.
					regid = "ERR";
				}
				// Runs on the background thread and calls method RegisterAndroidDevice on the
				// Unity object named by prefix.
				UnityPlayer.UnitySendMessage(prefix, "RegisterAndroidDevice", regid);
				return msg;
			}

			@Override
			protected void onPostExecute(String result) {}
		}.execute(null, null, null);
		
	}

	private void sendRegistrationIdToBackend() {
	}

	private void storeRegistrationId(Context context, String regId) {
	}
	
	private void unregisterInBackground(final String prefix) {
		// 通信をUIスレッドと分ける
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... p) {
				String msg = "";
				if (gcm == null) {
					// nullならインスタンスをとりなおす
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				
				try {
					gcm.unregister();
				} catch (IOException e) {
					e.printStackTrace();
					msg = "Error :" + e.getMessage();
				}
				// Sent whether or not unregister succeeded. The payload is always this fixed text.
				UnityPlayer.UnitySendMessage(prefix, "UnregisterDevice", "call from Plugin");
				return msg;
			}
			@Override
			protected void onPostExecute(String result) { }
		}.execute(null, null, null);
	}
}
