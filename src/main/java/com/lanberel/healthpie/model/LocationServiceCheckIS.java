/*
 * Posts the stored user location to the server's /open/myloc endpoint through the base HTTP
 * request service and records which location-based services the response allows. On success, every
 * service in LOCATION_SERVICES_LIST is first marked unavailable, then each name in the response's
 * svcs array is marked available. The queued action named in the intent is removed on status 1
 * with a response, or on status 0. The status is then broadcast locally; with no valid stored
 * location, nothing is sent or broadcast.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationServiceCheckIS extends MTBaseHttpRequestIS {

    protected final String TAG = "MTLOCATIONSERVICEIS";
    public static final String MED_DELIVERY = "meddeliv";

    /**
     * Every name here is reset to unavailable before a response is applied, so a new service needs
     * an entry here as well as a case in both switches.
     */
    public static final String[] LOCATION_SERVICES_LIST = {MED_DELIVERY};

    public LocationServiceCheckIS() {
        super("LocationServiceCheckIS");
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, LocationServiceCheckIS.class, 8 , intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.e(TAG, "Saving location on server");

        JSONObject userLoc = MTSettings.getUserLocation();
        if(Utils.isLocationJsonObjValid(userLoc)) {
            String action_name = intent.getStringExtra("action_name");
            String action_on_id = intent.getStringExtra("action_on_id");
            Bundle inputParameters = Utils.getLocationDataBundle(userLoc);
            intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/open/myloc");
            intent.putExtra("extra_param", inputParameters);

            super.onHandleWork(intent);
            if(responseBundle == null) {
                responseBundle = new Bundle();
            }

            if(responseBundle.size() > 0 && response_status == 1) {
                saveLocationService(responseBundle.getString("response_rsp", null));
                MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            }

            // Status 0 also drops the action; any other status leaves it in the queue.
            if(response_status == 0) {
                MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            }

            new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.locationservicesfetch", response_status, new Bundle());
        }
    }

    private void saveLocationService(String response) {
        try {
            // The response is parsed before the reset, so malformed JSON leaves the saved flags
            // unchanged and is reported. For {"svcs":[]}, or a reply without svcs, med delivery
            // ends up false.
            JSONObject responseJson = new JSONObject(response);
            resetAllLocationServices();

            if(responseJson.has("svcs")) {
                JSONArray allowedArray = responseJson.getJSONArray("svcs");
                for(int i=0; i<allowedArray.length(); i++) {
                    String svc = allowedArray.getString(i);
                    saveServiceAllowed(svc);
                }
            }
        }catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not read location service allowed rsp="+response, e);
        }
    }

    private void saveServiceAllowed(String service) {
        // Names without a case are ignored.
        switch(service) {
            case MED_DELIVERY:
                MTSettings.saveMedDeliverAvailability(true);
                break;
        }
    }

    private void resetAllLocationServices() {
        for(String svc : LOCATION_SERVICES_LIST) {
            serviceNotAllowed(svc);
        }
    }

    private void serviceNotAllowed(String service) {
        switch(service) {
            case MED_DELIVERY:
                MTSettings.saveMedDeliverAvailability(false);
                break;
        }
    }
}
