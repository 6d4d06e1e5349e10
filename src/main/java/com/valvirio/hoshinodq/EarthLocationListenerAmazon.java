/*
 * Tracks position through the platform LocationManager instead of Play services, and uses the same
 * polling getters, error codes and status values as the fused listener. RequestUpdate picks the
 * network provider if it is enabled, otherwise GPS, and registers this object on the main looper.
 * onLocationChanged then stores the fix or records a mock-location error, and sets the status to
 * 2. Clear unregisters this listener, and RequestUpdate calls it first.
 */
package com.valvirio.hoshinodq;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class EarthLocationListenerAmazon implements LocationListener {

    private static final int ERR_UNKNOWN = 1;
    private static final int ERR_DISABLE_BY_USER = 2;
    private static final int ERR_FROM_MOCK_PROVIDER = 3;
    private static final int ERR_ALLOW_MOCK_LOCATION = 4;
    
    /**
     * Stored in m_providerType by RequestUpdate; 0 means no provider was chosen.
     */
    private static final int PROVIDER_TYPE_NETWORK = 1;
    private static final int PROVIDER_TYPE_GPS = 2;

    private double m_lat;
    private double m_lon;
    private long m_TimeStamp;
    private LocationManager m_locationManager;
    private int m_error;
    private int m_status;
    private int m_providerType;

    public EarthLocationListenerAmazon(){

        try {
            // A null manager makes every later RequestUpdate fail with ERR_UNKNOWN.
            m_locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e){
            e.printStackTrace();

            m_locationManager = null;
        }

        // m_TimeStamp is not set here and keeps Java's default of 0.
        m_providerType = 0;
        m_error = 0;
        m_status = 0;
        m_lon = 0;
        m_lat = 0;
    }

    public void Clear(){
        // Receiving a fix does not unregister the listener, so removal is needed in status 2 as
        // well as in status 1.
        if(m_status != 0){
            if(m_locationManager != null) {
                m_locationManager.removeUpdates(this);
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
        return m_status == 1;
    }

    public boolean RequestUpdate(long interval, float distance){
        Clear();

        m_providerType = 0;
        m_error = 0;
        m_status = 0;
        try {
            if(m_locationManager == null) {
                m_error = ERR_UNKNOWN;
                return false;
            }

            String provider = null;

            // Network is preferred when both providers are enabled; with neither, the request
            // fails with ERR_DISABLE_BY_USER and nothing is registered.
            if(m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                m_providerType = PROVIDER_TYPE_NETWORK;
                provider = LocationManager.NETWORK_PROVIDER;
            } else if(m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                m_providerType = PROVIDER_TYPE_GPS;
                provider = LocationManager.GPS_PROVIDER;
            } else {
                m_error = ERR_DISABLE_BY_USER;
                return false;
            }

            Looper looper = UnityPlayer.currentActivity.getMainLooper();
            // interval is in milliseconds and distance in metres; updates arrive on the main
            // looper.
            m_locationManager.requestLocationUpdates(provider, interval, distance, this, looper);

            m_status = 1;
        } catch (Exception e) {
            e.printStackTrace();

            m_error = ERR_UNKNOWN;
            return false;
        }

        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Zeroed first so a rejected fix reports timestamp 0, while latitude and longitude
            // keep the last accepted values.
            m_TimeStamp = 0;

            if (location == null) {
                m_error = ERR_UNKNOWN;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Settings.Secure.getInt(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1) {
                    m_error = ERR_ALLOW_MOCK_LOCATION;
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

        // Set after every callback, errors included, which makes IsUpdate false; a good fix leaves
        // m_error unchanged.
        m_status = 2;
    }

    /**
     * Provider status and enable or disable events are ignored, so turning a provider off after
     * registration does not change GetError.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
