// Stand-in for the AMap location SDK's client (a device and a server): hands on to Android's LocationManager and
// reports its newest last-known fix, or error code 12 when there is none, every interval until stopLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            listener.onLocationChanged(locate());
            if (started) {
                handler.postDelayed(this, option.getInterval());
            }
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * Only cached last-known fixes are read and no new position is ever worked out, unlike the
     * real SDK, which locates the device itself; a test therefore sees a fix only after one was
     * set on LocationManager.
     */
    private AMapLocation locate() {
        Location newest = null;
        String missing = "no last known location";
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            } catch (SecurityException e) {
                missing = "no location permission";
            }
        }
        return newest != null ? new AMapLocation(newest) : new AMapLocation(12, missing);
    }
}
