/*
 * Tracks device location for the current activity and publishes it through the static
 * AppController.LOCATION_LATITUDE and LOCATION_LONGITUDE fields. onActivityStart replaces any
 * earlier registration, stores the two callbacks and starts updates, seeding the coordinates from
 * the last known fix. onActivityStop from that same activity tears everything down. The first live
 * fix runs the initial-update callback once and later fixes run the periodic one. If permissions
 * are missing, a runtime permission request is made instead of registering for updates.
 */
package com.bririvia.caihongyuer.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class GPSLocationResolver {
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Runnable onInitialLocationUpdate;
    private Runnable onPeriodicLocationChanges;
    private Activity currentActivity;
    private AppController appController;

    public GPSLocationResolver(AppController appController) {
        this.appController = appController;
    }

    public void onActivityStart(Activity activity, Runnable onLocationAvailable, Runnable onInitialLocationUpdate, Runnable onPeriodicLocationChanges){
        clearLocationListener();

        this.currentActivity = activity;
        this.onPeriodicLocationChanges = onPeriodicLocationChanges;
        this.onInitialLocationUpdate = onInitialLocationUpdate;

        startLocationUpdates(onLocationAvailable);
    }

    public void onActivityStop(Activity activity){
        // Because of the identity check, a stop that arrives from an activity already replaced by
        // a newer one leaves the newer registration running.
        if (this.currentActivity != null && this.currentActivity == activity) {
            this.currentActivity = null;

            stopLocationUpdates();
        }
    }

    private void stopLocationUpdates(){
        this.onPeriodicLocationChanges = null;
        this.onInitialLocationUpdate = null;

        clearLocationListener();
    }

    /**
     * Unregisters only when a listener exists and drops the manager with it, so the two fields are
     * either both set or both null.
     */
    private void clearLocationListener() {
        try {
            if (this.locationListener != null) {
                this.locationManager.removeUpdates(this.locationListener);
                this.locationListener = null;
                this.locationManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean checkIfCanGetLocationUpdates(Activity activity) {
        // && binds tighter than ||: below Android 6.0 this is always true, and otherwise both fine
        // and coarse location must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(Activity activity, int requestCode) {
        // Asks for external storage write access along with the two location permissions; the
        // outcome reaches the activity's permission result callback under requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    private void onNewLocation(Location location) {
        AppController.LOCATION_LONGITUDE = location.getLongitude();
        AppController.LOCATION_LATITUDE = location.getLatitude();
        // The first live fix runs onInitialLocationUpdate and nulls it, so that fix does not also
        // trigger onPeriodicLocationChanges; only later fixes do.
        if (this.onInitialLocationUpdate != null) {
            this.onInitialLocationUpdate.run();
            this.onInitialLocationUpdate = null;
        } else if (this.onPeriodicLocationChanges != null) {
            this.onPeriodicLocationChanges.run();
        }
    }

    private void startLocationUpdates(Runnable onLocationAvailable) {
        try {
            if (checkIfCanGetLocationUpdates(this.currentActivity)) {
                clearLocationListener();

                this.locationManager = (LocationManager) this.currentActivity.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Passing false lets a disabled provider be chosen; it is used only to read a
                // cached fix, while live updates pick GPS or network below.
                String bestProvider = this.locationManager.getBestProvider(criteria, false);

                Location lastKnownLocation = this.locationManager.getLastKnownLocation(bestProvider);
                // A cached fix runs onLocationAvailable at once but leaves onInitialLocationUpdate
                // waiting for the first live fix.
                if (lastKnownLocation != null) {
                    AppController.LOCATION_LATITUDE = lastKnownLocation.getLatitude();
                    AppController.LOCATION_LONGITUDE = lastKnownLocation.getLongitude();

                    if (onLocationAvailable != null) {
                        onLocationAvailable.run();
                    }
                }

                this.locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        GPSLocationResolver.this.onNewLocation(location);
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
                try {
                    if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Updates come at most every 3000 ms and only after at least 1 m of
                        // movement; GPS is preferred and the network provider is the fallback.
                        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, this.locationListener);
                    } else if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        System.out.println("GPS Provider not enabled now using Network Provider ...");
                        this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, this.locationListener);
                    } else {
                        System.out.println("No location provider is enabled .... ");
                        // With no provider enabled, the callbacks and the activity are dropped, so
                        // a later onActivityStop for that activity does nothing.
                        stopLocationUpdates();
                        this.currentActivity = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If registering threw, this retries with the network provider; an exception
                    // here falls through to the outer catch.
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, this.locationListener);
                }
            } else if (this.currentActivity != null) {
                // Without permission no listener is registered, and the result arrives at the
                // activity under request code 50.
                requestPermissions(this.currentActivity, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure during setup leaves the resolver idle, with no callbacks and no
            // activity.
            stopLocationUpdates();
            this.currentActivity = null;
        }
    }
}
