/*
 * Tracks the device position through the fused location provider for a Unity activity, and exposes
 * the latest latitude, longitude, fix time, error code and status through polling getters.
 * RequestUpdate registers the shared callback on the main looper. Each result the callback
 * receives either stores the fix or records a mock-location error, and then sets the status to 2.
 * Clear unregisters the callback, and RequestUpdate calls it first. m_status is 0 when idle, 1
 * while waiting for a first result and 2 once a result has been handled.
 */
package com.valvirio.hoshinodq;

import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.unity3d.player.UnityPlayer;

public class EarthLocationListener {

    /**
     * Error codes read through GetError; 0 means no error.
     */
    private static final int ERR_UNKNOWN = 1;
    private static final int ERR_DISABLE_BY_USER = 2;
    private static final int ERR_FROM_MOCK_PROVIDER = 3;
    private static final int ERR_ALLOW_MOCK_LOCATION = 4;

    private double m_lat;
    private double m_lon;
    private long m_TimeStamp;
    private FusedLocationProviderClient m_fusedLocationClient;
    private LocationCallback m_locationCallback;
    private int m_error;
    private int m_status;

    public EarthLocationListener(){

        try {
            // If the client or callback cannot be created, the client stays null and every later
            // RequestUpdate fails with ERR_UNKNOWN.
            m_fusedLocationClient = LocationServices.getFusedLocationProviderClient(UnityPlayer.currentActivity);
            m_locationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult result) {
                    super.onLocationResult(result);

                    Location location = result.getLastLocation();

                    // Zeroed first so a rejected or missing fix reports timestamp 0, while
                    // latitude and longitude keep the values of the last accepted fix.
                    m_TimeStamp = 0;

                    try {
                        if (location == null) {
                            m_error = ERR_UNKNOWN;
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (Settings.Secure.getInt(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1) {
                                m_error = ERR_ALLOW_MOCK_LOCATION;
                                // reset clears the rejected fix's fields in that Location object.
                                location.reset();
                            } else {
                                m_lat = location.getLatitude();
                                m_lon = location.getLongitude();
                                m_TimeStamp = location.getTime();
                            }
                        } else {
                            if (location.isFromMockProvider()) {
                                m_error = ERR_FROM_MOCK_PROVIDER;
                                location.reset();
                            } else {
                                m_lat = location.getLatitude();
                                m_lon = location.getLongitude();
                                m_TimeStamp = location.getTime();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        m_error = ERR_UNKNOWN;
                    }

                    // Set after every result, errors included, which makes IsUpdate false; a good
                    // fix leaves m_error as it was.
                    m_status = 2;
                }
            };
        } catch (Exception e){
            e.printStackTrace();

            m_fusedLocationClient = null;
        }

        // Runs after the try, so these defaults hold whether or not setup succeeded.
        m_error = 0;
        m_status = 0;
        m_lon = 0;
        m_lat = 0;
        m_TimeStamp = 0;
    }

    public void Clear(){
        if(m_status != 0){
            if(m_fusedLocationClient != null){
                // Delivering a result does not unregister the callback, so removal is needed in
                // status 2 as well as in status 1.
                m_fusedLocationClient.removeLocationUpdates(m_locationCallback);
            }
            m_status = 0;
        }
    }

    public int GetError(){
        return m_error;
    }

    public double GetLatitude(){
        return m_lat;
    }

    public double GetLongitude(){
        return m_lon;
    }

    public long GetTimeStamp() {
        return m_TimeStamp;
    }

    public boolean IsUpdate(){
        // True only between a successful request and the first handled result.
        return m_status == 1;
    }

    /**
     * interval is in milliseconds and is used as both the normal and the fastest interval. distance
     * is the minimum movement in metres between updates. Returns false with m_error set when the
     * request cannot be made.
     */
    public boolean RequestUpdate(long interval, float distance){
        // Unregistering first leaves at most one active request for the shared callback.
        Clear();

        m_error = 0;
        m_status = 0;
        try {
            if(m_fusedLocationClient == null) {
                m_error = ERR_UNKNOWN;
                return false;
            }

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(interval);
            locationRequest.setSmallestDisplacement(distance);

            // Results are delivered on the main looper, so the callback runs on the activity's UI
            // thread.
            Looper looper = UnityPlayer.currentActivity.getMainLooper();
            m_fusedLocationClient.requestLocationUpdates(locationRequest, m_locationCallback, looper);

            // Reached only if requestLocationUpdates returned without throwing.
            m_status = 1;
        } catch (Exception e) {
            e.printStackTrace();

            m_error = ERR_UNKNOWN;
            return false;
        }

        return true;
    }
}
