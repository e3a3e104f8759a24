package com.dw.btime.media;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows the device's position through the GPS and network providers while recording is on.
 * Each fix is kept as the current location and handed to the LocListener.
 */
public class LocationManager {

    public interface LocListener {
        void onLocation(Location location);
    }

    private final android.location.LocationManager mManager;
    private LocListener mListener;
    private Location mCurrent;
    private boolean mRecording;

    private final LocationListener mProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mCurrent = location;
            if (mListener != null) {
                mListener.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManager(Context context, LocListener listener) {
        mManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mListener = listener;
    }

    public void setLocListener(LocListener listener) {
        mListener = listener;
    }

    /** Starts (true) or stops (false) following the position. */
    public void recordLocation(boolean record) {
        if (record == mRecording) {
            return;
        }
        mRecording = record;
        try {
            if (record) {
                for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER,
                        android.location.LocationManager.NETWORK_PROVIDER}) {
                    if (mManager.isProviderEnabled(provider)) {
                        mManager.requestLocationUpdates(provider, 1000, 0, mProviderListener, Looper.getMainLooper());
                    }
                }
            } else {
                mManager.removeUpdates(mProviderListener);
            }
        } catch (SecurityException e) {
            // No location permission: no fix comes.
            e.printStackTrace();
            mRecording = false;
        }
    }

    /** The last fix while recording, else the providers' last known one; null when none. */
    public Location getCurrentLocation() {
        if (mRecording && mCurrent != null) {
            return mCurrent;
        }
        try {
            Location gps = mManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            return gps != null ? gps : mManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
