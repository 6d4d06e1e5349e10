/*
 * Tests the static storage, screen and full-screen helpers against an activity started on a fixed
 * 360 by 640 dp xhdpi screen, checking what each call leaves on the file system, the window or the
 * clipboard.
 */
package com.valvirio.hoshinodq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/** Storage, screen, full screen and clipboard, called on the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceInfoTest {
    private EarthUnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(EarthUnityPlayerActivity.class);
    }

    @Test
    public void savesAndLoadsTextAlsoAtTheFixedHiddenPath() throws Exception {
        ExternalStorage.SaveText("save/", "a.txt", "one\ntwo\nthree");
        // Lines come back joined by CRLF, so "\n" in the saved text reads as "\r\n"; a missing
        // file or a null folder gives null.
        assertEquals("one\r\ntwo\r\nthree", ExternalStorage.LoadText("save/", "a.txt"));
        assertNull(ExternalStorage.LoadText("save/", "missing.txt"));
        assertNull(ExternalStorage.LoadText(null, "a.txt"));

        ExternalStorage.SaveTextFixPath(activity, "fixed");
        assertEquals("fixed", ExternalStorage.LoadTextFixPath(activity));
        // The fixed path uses "." plus the hex MD5 of the package name as both folder and file
        // name under external storage.
        byte[] digest = MessageDigest.getInstance("MD5").digest(activity.getPackageName().getBytes("UTF-8"));
        String hidden = "." + new BigInteger(1, digest).toString(16);
        assertTrue(new File(Environment.getExternalStorageDirectory(), hidden + "/" + hidden).isFile());
    }

    @Test
    public void readsScreenSizeAndNavigationBar() {
        // xhdpi is a factor of 2, so 360 by 640 dp gives 720 by 1280 pixels.
        assertEquals(720, SystemScreenInfo.GetDisplayWidth(activity));
        assertEquals(1280, SystemScreenInfo.GetDisplayHeight(activity));
        assertFalse(SystemScreenInfo.hasNavBar(activity));
        // The answer follows Build.FINGERPRINT: false with the default one, true once it is a
        // generic emulator fingerprint.
        ShadowBuild.setFingerprint("generic/sdk/emulator");
        assertTrue(SystemScreenInfo.hasNavBar(activity));
    }

    @Test
    public void setsImmersiveFullScreenAndCopiesToClipboard() {
        SystemFullScreen.OnUiThread(activity);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int wanted = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masks out other bits so only the three immersive flags are compared.
        assertEquals(wanted, flags & wanted);

        SystemFullScreen.SetClipBoard(activity, "copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
