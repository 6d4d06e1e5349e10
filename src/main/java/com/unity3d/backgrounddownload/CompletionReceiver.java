/*
 * Handles the download-complete broadcast by reading its filename, status and err extras and
 * passing them to one static callback shared by every receiver instance.
 */
package com.unity3d.backgrounddownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CompletionReceiver extends BroadcastReceiver {

	/**
	 * Only intents with exactly this action are handled, and any other action is ignored.
	 */
	public final static String DOWNLOAD_COMPLETE_ACTION = "com.unity3d.backgrounddownload.DOWNLOAD_COMPLETE_ACTION";

	private static Callback callback = null;

    public static void setCallback(Callback callback) {
    	CompletionReceiver.callback = callback;
    }

	@Override
    public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();

		if (DOWNLOAD_COMPLETE_ACTION.equals(action)) 
		{
			Bundle bundle = intent.getExtras();

			String filename = bundle.getString("filename");
			String status   = bundle.getString("status");
			String err      = bundle.getString("err");

			// With no callback set, the completion is dropped without notice.
			if( callback != null ) {
				callback.downloadCompleted( filename, status, err );
			}
		}
	}

	public interface Callback {
		void downloadCompleted( String filename, String status, String err );
	}

}
