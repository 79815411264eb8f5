/*
 * A background job that passes each pending GcmCache entry, as returned by GcmCacheDbProxy, to
 * MTGcm.createEngageNotif. enqueueWork queues it under job id 13, and JobIntentService requires
 * every enqueue for this class to use that same id.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.lanberel.healthpie.model.greenadogen.GcmCache;

import java.util.List;

public class EnggNotifClearIS extends JobIntentService {

    private final String TAG = "MTENGGNOTIFCLEARIS";

    public EnggNotifClearIS() {
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, EnggNotifClearIS.class, 13, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        List<GcmCache> gcmCacheList = GcmCacheDbProxy.getGcmEnggNotifPending();
        for (GcmCache gcmCache : gcmCacheList) {
            MTGcm.createEngageNotif(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, gcmCache);
        }
    }
}
