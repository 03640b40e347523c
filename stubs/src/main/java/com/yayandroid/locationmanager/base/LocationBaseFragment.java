// Stand-in for yayandroid LocationManager 2.x (com.yayandroid.locationmanager), served here only as 1.0.4:
// written from this app's calls.
package com.yayandroid.locationmanager.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.yayandroid.locationmanager.configuration.LocationConfiguration;

/**
 * A fragment that gets location fixes from Android's GPS and network providers as its
 * getLocationConfiguration() asks, and hands them to onLocationChanged.
 */
public abstract class LocationBaseFragment extends Fragment {
    private static final int PROCESS_TYPE_GETTING_LOCATION_FROM_PROVIDERS = 1;
    private static final int FAIL_TYPE_PROVIDERS_DISABLED = 1;

    private LocationManager locationManager;
    private boolean keepTracking;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!keepTracking) {
                locationManager.removeUpdates(this);
            }
            LocationBaseFragment.this.onLocationChanged(location);
        }

        // These three are abstract on devices before API 30.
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

    public abstract LocationConfiguration getLocationConfiguration();

    public void onLocationChanged(Location location) {
    }

    public void onLocationFailed(int type) {
    }

    public void onProcessTypeChanged(int processType) {
    }

    /**
     * Asks each enabled provider, GPS and network, for fixes at the configured interval; fails when
     * neither is enabled. The location permission is the caller's to ask for first.
     */
    @SuppressLint("MissingPermission")
    protected void getLocation() {
        LocationConfiguration configuration = getLocationConfiguration();
        keepTracking = configuration.keepTracking();
        long interval = configuration.defaultProviderConfiguration().requiredTimeInterval();
        locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

        onProcessTypeChanged(PROCESS_TYPE_GETTING_LOCATION_FROM_PROVIDERS);
        boolean requested = false;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, interval, 0, locationListener, Looper.getMainLooper());
                requested = true;
            }
        }
        if (!requested) {
            onLocationFailed(FAIL_TYPE_PROVIDERS_DISABLED);
        }
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }
}
