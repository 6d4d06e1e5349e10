/*
 * Helpers for an activity's window and clipboard: one hides the status and navigation bars in
 * sticky immersive mode, and the other puts plain text on the clipboard from the UI thread.
 */
package com.valvirio.hoshinodq;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;

public class SystemFullScreen {
    /**
     * Must run on the UI thread because it changes the decor view; below API 19 or with a null
     * activity it does nothing.
     */
    public static void OnUiThread(Activity activity){
        if ( Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT){
            if ( activity != null){
                View view = activity.getWindow().getDecorView();
                view.setSystemUiVisibility( 0
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        }
    }

    public static void SetClipBoard(final Activity activity, final String text){
        // When called from another thread, the copy is posted to the UI thread and may happen
        // after this method returns.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData.Item listItem = new ClipData.Item(text);
                String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The clip carries the label "data" and one plain-text item.
                ClipData clipData = new ClipData("data", mimeTypes, listItem);
                clipboardManager.setPrimaryClip(clipData);

            }
        });

    }

}
