/*
 * Tests LocationUtil's Play services and mock checks, and the two listener classes, by feeding
 * fixes through Robolectric's location manager. Location permissions are granted before each test;
 * deliver moves the main looper clock forward before posting a fix so that a listener registered
 * with a 1000 ms interval takes it. Results are read back through the listeners' getters, where an
 * error code and a zero timestamp mark a rejected or cleared fix.
 */
package com.valvirio.hoshinodq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** Play services check, mock check and the two location listeners, on the started app. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private EarthUnityPlayerActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(EarthUnityPlayerActivity.class);
        // Granted up front, since requesting location updates needs these permissions.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Every fix has the time 1234567, so GetTimeStamp can be compared with one known number.
     */
    private static Location fix(String provider, double lat, double lon, boolean mock) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(1234567L);
        location.setMock(mock);
        return location;
    }

    /** A fix a little later than the last one, so that the request's interval lets it through. */
    private void deliver(Location location) {
        // Two seconds exceed the 1000 ms interval the tests pass to RequestUpdate; the elapsed
        // time is stamped after advancing, so each fix is newer than the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Runs the listener callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksPlayServicesWithDialogAndMockFixes() {
        // Without the Play services package the check returns 1 and shows a dialog once the looper
        // runs; after a package with that name is installed it returns 0.
        assertEquals(1, LocationUtil.CheckPlayServices());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertEquals(0, LocationUtil.CheckPlayServices());

        deliver(fix(LocationManager.GPS_PROVIDER, 35.0, 139.0, true));
        assertTrue(LocationUtil.isFromMockProvider());
        // A device answers with copies, so its own last fix stays as it was.
        Location kept = new Location(((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER));
        // After clearing, the check reads false even though the restored last fix is still the
        // mock one; only the next delivered fix changes the answer, false for a real fix and true
        // for a mock one.
        LocationUtil.ClearLocation();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, kept);
        assertFalse(LocationUtil.isFromMockProvider());
        deliver(fix(LocationManager.GPS_PROVIDER, 35.0, 139.0, false));
        assertFalse(LocationUtil.isFromMockProvider());
        deliver(fix(LocationManager.GPS_PROVIDER, 35.0, 139.0, true));
        assertTrue(LocationUtil.isFromMockProvider());
    }

    @Test
    public void fusedListenerReadsAGpsFixRejectsAMockOneAndStops() {
        EarthLocationListener listener = new EarthLocationListener();
        // RequestUpdate returns true and IsUpdate stays true until the first fix arrives.
        assertTrue(listener.RequestUpdate(1000, 0));
        assertTrue(listener.IsUpdate());

        deliver(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, false));
        assertFalse(listener.IsUpdate());
        assertEquals(35.5, listener.GetLatitude(), 0);
        assertEquals(139.5, listener.GetLongitude(), 0);
        assertEquals(1234567L, listener.GetTimeStamp());

        // A mock fix sets error 3 and resets the stored timestamp to 0.
        deliver(fix(LocationManager.GPS_PROVIDER, 10, 10, true));
        assertEquals(3, listener.GetError());
        assertEquals(0, listener.GetTimeStamp());

        // Clear stops updates, so a later fix leaves the timestamp at 0.
        listener.Clear();
        deliver(fix(LocationManager.GPS_PROVIDER, 20, 20, false));
        assertEquals(0, listener.GetTimeStamp());
    }

    @Test
    public void managerListenerPrefersNetworkThenGpsAndFailsWithBothOff() {
        EarthLocationListenerAmazon listener = new EarthLocationListenerAmazon();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(listener.RequestUpdate(1000, 0));
        // With both providers on, a GPS fix is ignored and IsUpdate stays true; only the network
        // fix is taken.
        deliver(fix(LocationManager.GPS_PROVIDER, 1, 1, false));
        assertTrue(listener.IsUpdate());
        deliver(fix(LocationManager.NETWORK_PROVIDER, 35.5, 139.5, false));
        assertFalse(listener.IsUpdate());
        assertEquals(35.5, listener.GetLatitude(), 0);
        assertEquals(139.5, listener.GetLongitude(), 0);
        assertEquals(1234567L, listener.GetTimeStamp());

        // With network off, a new request falls back to GPS and takes its fix.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(listener.RequestUpdate(1000, 0));
        deliver(fix(LocationManager.GPS_PROVIDER, 36.0, 140.0, false));
        assertEquals(36.0, listener.GetLatitude(), 0);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, RequestUpdate fails with error 2.
        assertFalse(listener.RequestUpdate(1000, 0));
        assertEquals(2, listener.GetError());
    }
}
