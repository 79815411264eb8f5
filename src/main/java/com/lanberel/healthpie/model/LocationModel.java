/*
 * Obtains the device location, turns it into an address record with the platform Geocoder, and
 * saves it through MTSettings when Utils.findDistance against the stored location returns -1 or
 * more than 50000; a save also queues an update action for the server. A request registers
 * mLocationListener on the GPS or network provider and starts a 60-second thread. The listener
 * unregisters after its first fix; the timeout saves the best last-known fix and unregisters too.
 * getCountry works separately, falling back from the geocoded country code to the SIM country and
 * then the locale.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Gets the user's location from the device's location providers, resolves it to an
 * address and saves it when it is new or has moved far enough.
 * <p>
 * The address fields are stored under the keys:
 * LATTITUDE, LONGITUDE, CITY, STATE, POSTALCODE, COUNTRYCODE, KNOWNNAME, and SUBLOCALITY.
 */

public class LocationModel {

    /**
     * Data members for the variables in which the location data is stored
     */
    public static final String LONGITUDE = "longitude", LATTITUDE = "lattitude", CITY = "city", STATE = "state", POSTALCODE = "postalcode", COUNTRYCODE = "country_code", KNOWNNAME = "knownname", SUBLOCALITY = "sublocality";

    /**
     * The tag for logging debug messages from this class.
     */
    private static final String TAG = "MTLOCATIONMODEL";

    /**
     * Both are set once in the constructor and shared by the request methods, the timeout thread
     * and the listener.
     */
    private Context currentContext = null;
    private LocationManager locationManager;

    public LocationModel(Context context) {
        currentContext = context;
        locationManager = (LocationManager) currentContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestCurrentNetworkLocation() {
        try {
            String provider = LocationManager.NETWORK_PROVIDER;

            // Asks for updates no more often than every 60000 ms and 1000 m of movement.
            locationManager.requestLocationUpdates(provider, 60000, 1000, mLocationListener);
            // The timeout thread runs whether or not the listener has already fired, so it may
            // also save from the last-known fixes.
            timeOut(60000L);
            Log.e(TAG, "Requesting network location");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestCurrentGPSLocation() {
        try {
            String provider = LocationManager.GPS_PROVIDER;

            locationManager.requestLocationUpdates(provider, 60000, 1000, mLocationListener);
            timeOut(60000L);
            Log.e(TAG, "Requesting GPS location");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only that the provider exists on the device, not that it is enabled.
     */
    public Boolean isGPSOnDevice() {
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    public void saveBestLastKnownLocation() {
        // With a delta of 0 every fix with a positive timestamp counts as fresh, so the most
        // accurate last-known fix from any provider is chosen; with none, no address is built.
        Location bestLocation = getLastKnownLocation(0);
        JSONObject newUserLocation = getAddressFromLocation(bestLocation);

        float distMoved = Utils.findDistance(MTSettings.getUserLocation(), newUserLocation);
        Log.e(TAG, "Got distance - " + distMoved);

        // Saves when a new address was resolved and the distance came back -1, or when the
        // distance exceeds 50000; the listener applies the same test.
        if ((newUserLocation != null && distMoved == -1) || distMoved > 50000) {
            MTSettings.saveUserLocation(newUserLocation);
            updateLocationOnServer();
        }
    }

    public void requestCurrentLocationIfEnabled() {
        // GPS is preferred; if neither provider is enabled, nothing is requested and no timeout
        // starts.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestCurrentGPSLocation();
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            requestCurrentNetworkLocation();
        }
    }


    /**
     * Sleeps on a new background thread for the given time, then saves the best last-known
     * location and unregisters the listener; an interrupt only cuts the wait short.
     */
    public void timeOut(final Long timeInMillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeInMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                saveBestLastKnownLocation();
                locationManager.removeUpdates(mLocationListener);
            }
        }).start();
    }

    /**
     * Queues the save-location action under RUN_ALWAYS, then calls Utils.clearActionQueueAlways,
     * the same pair of calls InstallReceiver uses for its install mark.
     */
    public static void updateLocationOnServer() {
        MTAppLiveSingleton.ActionQueue.addActionToQueue("save_user_location_action", "", new JSONObject(), -1, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
        Utils.clearActionQueueAlways();
    }

    /**
     * Scans every provider's last-known fix. A fix whose epoch-millisecond time is above
     * OLD_LOCATION_DELTA wins when its accuracy radius is smaller: with delta 0, a 40 m network
     * fix and a 12 m GPS fix give the GPS fix. Older fixes are kept, the newest first, only while
     * no fresh fix has been accepted.
     */
    public Location getLastKnownLocation(long OLD_LOCATION_DELTA) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Log.v("LOC", "provide - " + provider);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // should we take this location as best choice ?
                if ((time > OLD_LOCATION_DELTA && accuracy < bestAccuracy)) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
                // in case location is not good enough and it has timed out
                else if (time < OLD_LOCATION_DELTA && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestResult = location;
                    bestTime = time;
                }
            }
        }

        return bestResult;
    }

    private String getSimCountry() {
        String simCountryName = null;
        if (currentContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TelephonyManager telManager = (TelephonyManager) currentContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Null is returned when the device has no telephony feature; the ISO code is
            // uppercased and can be empty when no SIM is present.
            simCountryName = telManager.getSimCountryIso().toUpperCase();
            Log.v("LOC", "Getting sim country - " + simCountryName);
        }
        return simCountryName;
    }

    public String getCountry() {
        // Without both the fine-location and network-state permissions the result is always "IN".
        if (ContextCompat.checkSelfPermission(currentContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(currentContext, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityModel conMgr = new ConnectivityModel(currentContext);
            Location currentLocation = null;
            // Last-known fixes are consulted only when connected; otherwise the SIM country and
            // then the locale country are used.
            if (conMgr.isConnected()) {
                currentLocation = getLastKnownLocation(0);
            }
            String country = null;
            if (currentLocation == null) {
                country = getSimCountry();
                if (country == null || country.isEmpty()) {
                    country = getLocaleCountry();
                    Log.v("LOC", "Getting locale country - " + country);
                }
            } else {
                Log.v("LOG", "Getting provider locations " + currentLocation);
                JSONObject fullAddress = getAddressFromLocation(currentLocation);
                try {
                    // If geocoding threw, the object still holds an empty country code, so "" is
                    // returned. If the geocoder's address had no country code, the null put
                    // removed the key, getString throws, and the SIM-then-locale fallback runs.
                    country = fullAddress.getString(COUNTRYCODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    country = getSimCountry();
                    if (country == null || country.isEmpty()) {
                        country = getLocaleCountry();
                        Log.v("LOC", "Geocoder failed so taking locale country - " + country);
                    }
                }
            }
            return country;
        }
        return "IN";
    }

    /**
     * Returns null for a null location. Coordinates and empty address fields are put first, so a
     * geocoder failure still returns the coordinates with blank fields; this includes an empty
     * result list, where get(0) throws.
     */
    private JSONObject getAddressFromLocation(Location location) {
        String city = "", state = "", countryCode = "";
        String knownName = "", sublocality = "", postalCode = "";

        if (location == null) {
            return null;
        }

        double lattitude = location.getLatitude();
        double longitude = location.getLongitude();

        Log.v("LOC", "lat, long - " +  lattitude + "," + longitude);

        JSONObject addressFields = null;
        try{
            addressFields = new JSONObject();
            //fill the common settings
            addressFields.put(LATTITUDE, lattitude);
            addressFields.put(LONGITUDE, longitude);
            addressFields.put(COUNTRYCODE, countryCode);
            addressFields.put(CITY, city);
            addressFields.put(STATE, state);
            addressFields.put(POSTALCODE, postalCode);
            addressFields.put(KNOWNNAME, knownName);
            addressFields.put(SUBLOCALITY, sublocality);
        }
        catch(Exception e){
        }

        // Locale.ENGLISH makes the geocoder return place names in English.
        Geocoder geocoder = new Geocoder(currentContext, Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(lattitude, longitude, 1);

            addresses.get(0).getAddressLine(0);
            String line1 = addresses.get(0).getLocality();
            String line2 = addresses.get(0).getAdminArea();
            String line3 = addresses.get(0).getCountryCode();
            String line4 = addresses.get(0).getPostalCode();
            String line5 = addresses.get(0).getFeatureName();
            String line6 = addresses.get(0).getSubLocality();

                //fill the received addresss in the settings value
            addressFields.put(LATTITUDE, lattitude);
            addressFields.put(LONGITUDE, longitude);
            // With org.json a null value removes the key rather than storing null, so fields the
            // address lacks disappear instead of staying empty.
            addressFields.put(COUNTRYCODE, line3);
            addressFields.put(CITY, line1);
            addressFields.put(STATE, line2);
            addressFields.put(POSTALCODE, line4);
            addressFields.put(KNOWNNAME, line5);
            addressFields.put(SUBLOCALITY, line6);
        } catch (Exception e) {
        }

        return addressFields;
    }

    private String getLocaleCountry() {

        // The device locale's country code, which can be empty; the app's own configuration
        // carries only the chosen language (MTBaseActivity).
        return Resources.getSystem().getConfiguration().locale.getCountry();
    }

    /**
     * A listener to the stream of location updates.
     */
    private LocationListener mLocationListener = new LocationListener() {

        // Handles a single fix: it records the time taken, then resolves and conditionally saves
        // the fix with the same -1 or 50000 test. Last, it unregisters, so later updates from this
        // request are ignored.
        @Override
        public void onLocationChanged(Location location) {
            MTSettings.setUserLastLocationTakenTime();

            JSONObject newUserLocation = getAddressFromLocation(location);
            float distMoved = Utils.findDistance(MTSettings.getUserLocation(), newUserLocation);
            Log.e(TAG, "Got distance - " + distMoved);

            if ((newUserLocation != null && distMoved == -1) || distMoved > 50000) {
                MTSettings.saveUserLocation(newUserLocation);
                updateLocationOnServer();
            }

            locationManager.removeUpdates(mLocationListener);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

}
