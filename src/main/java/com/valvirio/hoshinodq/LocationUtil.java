package com.valvirio.hoshinodq;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

public class LocationUtil {

    /**
     * Request code that the dialog's result comes back with in the activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Elapsed-realtime stamp of the last GPS fix that ClearLocation reset. getLastKnownLocation
     * answers with copies, so isFromMockProvider passes over that fix until a newer one comes in.
     */
    private static long clearedGpsNanos = -1;

    /**
     * Returns 0 when Play services is ready, 1 when the user can resolve the problem (a dialog is
     * shown), and 2 for any other state.
     */
    static public int CheckPlayServices() {
        int result;

        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resCode = apiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        switch(resCode) {
            case ConnectionResult.SUCCESS:
                result = 0;
                break;

            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                result = 1;
                break;

            default:
                result = 2;
                break;
        }

        if(result == 1) {
            final Activity act = UnityPlayer.currentActivity;
            // The dialog has to be shown on the UI thread, and this may be called from another
            // thread.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    apiAvailability
                    .getErrorDialog(act, resCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                    .show();
                }
            });
        }

        return result;
    }

    /**
     * Resets the Location objects returned for the last GPS and network fixes, and marks the GPS
     * fix as cleared for isFromMockProvider. Errors are only printed.
     */
    static public void ClearLocation() {
        try {
            LocationManager locationManager = GetLocationMng();
            if (locationManager != null) {
                //	GPSの最終取得
                Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locationGps != null) {
                    clearedGpsNanos = locationGps.getElapsedRealtimeNanos();
                    locationGps.reset();
                }

                Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (locationNet != null) locationNet.reset();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    static private LocationManager GetLocationMng() {
        try{
            return (LocationManager)UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        } catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks only the last GPS fix. Returns false below API 23, when there is no fix or only the one
     * that ClearLocation cleared, or on any error.
     */
    static public boolean isFromMockProvider() {
        boolean result = false;

        try{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                return false;
            }

            LocationManager locationManager = GetLocationMng();
            if(locationManager != null){
                //	GPSの最終取得
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(location != null && location.getElapsedRealtimeNanos() > clearedGpsNanos){
                    result = location.isFromMockProvider();
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }
}
