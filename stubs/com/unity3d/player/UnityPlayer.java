// Stand-in for the Unity engine's player (the host that loads this plug-in); not the engine itself.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /** Tag under which every message to the game's scripts is logged. */
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    /** Calls method on the game object with message; here the call is logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
