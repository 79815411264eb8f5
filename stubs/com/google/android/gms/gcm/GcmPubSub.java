// Stand-in for Google Play services GCM (not served): records topic subscriptions on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Keeps the topics each token is subscribed to in SharedPreferences; nothing is sent. */
public class GcmPubSub {
    private static GcmPubSub sInstance;
    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("gcm_pubsub_standin", Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) sInstance = new GcmPubSub(context);
        return sInstance;
    }

    /**
     * Unlike the real GcmPubSub, which checks the topic name and contacts the GCM servers,
     * throwing IOException when that fails, this stub never throws and ignores extras.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<String>(mPrefs.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        mPrefs.edit().putStringSet(registrationToken, topics).commit();
    }

    public synchronized void unsubscribe(String registrationToken, String topic) throws IOException {
        Set<String> topics = new HashSet<String>(mPrefs.getStringSet(registrationToken, new HashSet<String>()));
        topics.remove(topic);
        mPrefs.edit().putStringSet(registrationToken, topics).commit();
    }
}
