/*
 * Checks app start order: Robolectric creates EntryApplication from the manifest, which keeps
 * itself in its static mContext, and setting up EarthUnityPlayerActivity makes it
 * UnityPlayer.currentActivity with a content view in place.
 */
package com.valvirio.hoshinodq;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.unity3d.player.UnityPlayer;
import com.valvirio.hoshinodqjp.EntryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsApplicationThenActivityWithPlayer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EntryApplication);
        assertSame(RuntimeEnvironment.getApplication(), EntryApplication.mContext);

        EarthUnityPlayerActivity activity = Robolectric.setupActivity(EarthUnityPlayerActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
        // The content view exists only once the activity has set its layout.
        assertTrue(activity.findViewById(android.R.id.content) != null);
    }
}
