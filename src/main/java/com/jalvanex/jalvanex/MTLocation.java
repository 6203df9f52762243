package com.jalvanex.jalvanex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Singleton that publishes the user location to MTUtils. It falls back to a fixed location when
 * permission is missing or no last known fix exists.
 */
public class MTLocation implements LocationListener {

    private static final int PERMISSION_ACCESS_COARSE_LOCATION = 0;
    private boolean isInit=false;

    private String TAG="MTLocation";

    private LocationManager locationManager;
    private String provider;

    private Activity act;



    private static final MTLocation ourInstance = new MTLocation();

    public static MTLocation getInstance() {
        return ourInstance;
    }

    private MTLocation() {

    }


    /**
     * Must run before getUserLocation, which relies on the stored activity and manager. With
     * false, getBestProvider may also return a disabled provider.
     */
    public void initLocation(Activity activity){
        act=activity;
        // Get the location manager
        this.locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider -> use
        // default
        Criteria criteria = new Criteria();
        this.provider = locationManager.getBestProvider(criteria, false);

        Log.i(TAG, "Location Provider initial : " + provider);


        // If the user did not grant permission earlier we've to ask for it
        if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            // The request is asynchronous, so the check in getUserLocation right after still sees
            // no permission and the first run sets the fallback location. Request code 0 equals
            // PERMISSION_ACCESS_COARSE_LOCATION.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }

        getUserLocation();

        isInit=true;

    }

    public boolean isInit(){
        return isInit;
    }

    public void getUserLocation(){

        if ( ContextCompat.checkSelfPermission( act, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
            // Only the last cached fix is read. No updates are requested, so onLocationChanged
            // runs only through the direct call below.
            Location location=locationManager.getLastKnownLocation(provider);
            if(location != null){
                Log.i(TAG, "Provider " + provider + " has been selected.");
                onLocationChanged(location);
            }else{

                //Default location
                Location l=new Location("");
                l.setAltitude(240);
                l.setLatitude(41.388057);
                l.setLongitude(1.946313);
                MTUtils.getInstance().setUserLocation(l);

                Log.w(TAG, "Location not available");
            }



        }else{
            Log.w(TAG, "Location not authorized - Setting Els Pinars Location");
            Location l=new Location("");
            l.setAltitude(240);
            l.setLatitude(41.388057);
            l.setLongitude(1.946313);
            MTUtils.getInstance().setUserLocation(l);

        }
    }


    /**
     * Also called directly by getUserLocation with the last known fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        MTUtils.getInstance().setUserLocation(location);

        Log.d(TAG, "Location has changed to Lat:"+location.getLatitude()+" Lon:"+location.getLongitude());

    }

    /**
     * Method called when the provider status changes. This method is called when
     * a provider is unable to fetch a location or if the provider has recently
     * become available after a period of unavailability.
     *
     * @param s
     *            the name of the location provider associated with this update.
     * @param i
     *            the new status of the provider.
     * @param bundle
     *            an optional Bundle which will contain provider specific
     *            status variables.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

        Log.i(TAG, "Status changed for provider " + s +" : " + i);
    }

    /**
     * Method called when the provider is enabled by the user.
     *
     * @param s
     *            the name of the location provider associated with this update.
     */
    @Override
    public void onProviderEnabled(String s) {
        Log.i(TAG, "Enabled new provider " + s);
    }

    /**
     * Method called when the provider is disabled by the user. If requestLocationUpdates
     * is called on an already disabled provider, this method is called
     * immediately.
     *
     * @param s
     *            the name of the location provider associated with this update.
     */
    @Override
    public void onProviderDisabled(String s) {
        Log.i(TAG, "Disabled provider " + s);
    }
}
