/*
 * Receives push messages and runs the commands they carry. Messages are handled only when the
 * sender starts with "/topics/" or equals the configured sender id; others are ignored without a
 * report. A handled message must hold a "gcm" entry whose string parses as a JSON array, and a
 * non-empty array is passed to MTGcm.gcmCommandArrayExecute. A missing key, an unparsable payload
 * or any other exception is reported through MTErrorHandler rather than thrown.
 */
package com.lanberel.healthpie.loginRegistration;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTGcm;

import org.json.JSONArray;

public class MTGcmListenerService extends GcmListenerService {
    private static final String TAG = "MTGCMLISTENERSERV";
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Context currentContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        try {
            if (from.startsWith("/topics/") || from.equals(getString(R.string.gcm_senderid))) {
                Log.e(TAG, "Data: " + data);
                if(data.containsKey("gcm")) {
                    String gcmInfo = data.getString("gcm");
                    try {
                        // Execution runs inside this try, so an exception thrown while running the
                        // commands is reported with the same parse message.
                        JSONArray gcmCommandArray = new JSONArray(gcmInfo);
                        // An empty array is skipped without any report.
                        if(gcmCommandArray.length() > 0) {
                            MTGcm.gcmCommandArrayExecute(gcmCommandArray, true);
                        }
                    } catch (Exception e) {
                        // payload is not a valid JSON array
                        MTErrorHandler.reportError(TAG, "Could not parse gcm as jsonarra. gcm=" + gcmInfo);
                    }
                } else{
                    MTErrorHandler.reportError(TAG, "Did not get gcm key in gcm. \"gcm\" should be the top level key for sending gcm data. received=" + data);
                }

            }
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "GCM message retreival failed.", e);
        }
    }
}
