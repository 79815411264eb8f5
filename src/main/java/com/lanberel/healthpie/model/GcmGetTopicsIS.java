/*
 * Fetches the server's list of push topics for this device and re-syncs the GCM topic
 * subscriptions to match it. onHandleWork returns at once when no GCM token is stored. Otherwise
 * it splits the engagement notification types into comma-joined enabled and disabled lists, passes
 * them with the URL to the base HTTP handler, then reads the responseBundle and response_status
 * that the handler fills. On success it unsubscribes each previously saved topic, subscribes to
 * each returned topic and saves the new set as the subscribed topics.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmPubSub;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcmGetTopicsIS extends MTBaseHttpRequestIS {
    protected final String TAG = "MTGETOPENTIDIS";

    public static final String UID_STRING = "uid";
    public static final String DOB_STRING = "dob";

    public GcmGetTopicsIS() {
        super("GetOpenTidIS");
    }

    public static void enqueueWork(Context context, Intent work) {
        // The job id must stay fixed for this service class, since JobIntentService ties one id to
        // each class.
        enqueueWork(context, GcmGetTopicsIS.class, 30, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String gcmToken = MTSettings.getGCMToken();
        if (gcmToken == null || gcmToken.equals("")) {
            return;
        }

        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/gcm/topics");
        String whiteList = "";
        String blackList = "";
        // Types are sorted by their current setting, in keySet order; for example types A on, B
        // off, C on give ",A,C" and ",B".
        for (String type: MTSettings.ENG_NOTIF_TYPE_TO_KEY.keySet()) {
            if (MTSettings.getEngNotifSetting(type)) {
                whiteList += "," + type;
            } else {
                blackList = blackList + "," + type;
            }
        }

        // replace 1st comma with ''
        whiteList = whiteList.replaceAll("^,", "");
        // Stripping only the leading comma turns ",A,C" into "A,C"; with no types in a list it
        // stays "".
        blackList = blackList.replaceAll("^,", "");

        Bundle extraParams = new Bundle();
        extraParams.putString("wlist", whiteList);
        extraParams.putString("blist", blackList);

        intent.putExtra("extra_param", extraParams);
        // The base handler runs the request and sets responseBundle and response_status, so the
        // extras must be in place first and the result can only be read afterwards.
        super.onHandleWork(intent);

        if (responseBundle == null) {
            responseBundle = new Bundle();
        }

        String responseRsp;
        if (responseBundle.size() > 0 && response_status == 1) {
            responseRsp = responseBundle.getString("response_rsp", null);
            try {
                JSONObject responseJson = new JSONObject(responseRsp);
                JSONArray topics = responseJson.getJSONArray("topics");
                Set<String> gcmSubbedTopics = MTSettings.getGCMSubscribedTopics();
                GcmPubSub gcmPubSub =  GcmPubSub.getInstance(this);

                // Dropping every old topic first means topics the server no longer lists stop
                // delivering; a topic in both sets is unsubscribed and then subscribed again.
                if (gcmSubbedTopics != null) {
                    for (String topicForUnsub : gcmSubbedTopics) {
                        gcmPubSub.unsubscribe(gcmToken, "/topics/" + topicForUnsub);
                    }
                }

                Set<String> savedTopics = new TreeSet<>();
                for (int i = 0; i < topics.length(); ++i) {
                    String topicForSub = topics.getString(i);
                    gcmPubSub.subscribe(gcmToken, "/topics/" + topicForSub, null);
                    savedTopics.add(topicForSub);
                }

                MTSettings.saveGCMSubscribedTopics(savedTopics);

            } catch (Exception e) {
                // Bad JSON, a missing "topics" array or a failing pub/sub call lands here, and the
                // saved topic set is left as it was even if some unsubscribe or subscribe calls
                // already ran.
                MTErrorHandler.reportError(TAG, "Error reading topics. resp=" + responseRsp);
            }
        }
    }
}
