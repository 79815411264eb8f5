/*
 * Holds one lazily built thread pool for record image fetches and a map from uid to the time its
 * fetch was queued. The map is created together with the pool and set to null at shutdown, so adds
 * and removes before the first creation or after shutdown do nothing.
 */
package com.lanberel.healthpie.model;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MTThreadPoolExecutorsSingleton {

    private static ThreadPoolExecutor MTRecordImageFetchThreadPoolExecutor;
    private static final String TAG = "MTTHREADPOOLEXECUTOR";

    private static HashMap<String, Long> MTQueuedRecordImageFetch;


    private MTThreadPoolExecutorsSingleton() {}

    public synchronized static ThreadPoolExecutor getMTRecordImageFetchThreadPoolExecutor() {
        if(MTRecordImageFetchThreadPoolExecutor == null) {
            MTQueuedRecordImageFetch = new HashMap<>();
            int numCores = Runtime.getRuntime().availableProcessors();
            // Core and maximum sizes are both twice the processor count, so 4 cores give 8
            // threads; the queue is unbounded, so extra tasks wait rather than being rejected.
            MTRecordImageFetchThreadPoolExecutor = new ThreadPoolExecutor(
                    numCores * 2,
                    numCores * 2,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>()
            );
        }
        return MTRecordImageFetchThreadPoolExecutor;
    }

    /**
     * Throws if called before the pool is first created; the pool field is cleared, so a later
     * get builds a new pool.
     */
    public synchronized static void shutDownNowMTRecordImageFetchThreadPoolExecutor() {
        MTQueuedRecordImageFetch = null;
        MTRecordImageFetchThreadPoolExecutor.shutdownNow();
        MTRecordImageFetchThreadPoolExecutor = null;
    }


    public synchronized static void addRecordImageFetchToQueue(String uid) {
        // Adding a uid again overwrites its earlier time with the current millis.
        Long currentTime = System.currentTimeMillis();
        if(MTQueuedRecordImageFetch != null) {
            MTQueuedRecordImageFetch.put(uid, currentTime);
        }
    }

    public synchronized static void removeRecordImageFetchToQueue(String uid) {
        if(MTQueuedRecordImageFetch != null && MTQueuedRecordImageFetch.containsKey(uid)) {
            MTQueuedRecordImageFetch.remove(uid);
        }
    }

    /**
     * Returns null for an unknown uid, or when no pool and therefore no map exists.
     */
    public static Long getRecordImageFetchToQueue(String uid) {
        if(MTQueuedRecordImageFetch != null && MTQueuedRecordImageFetch.containsKey(uid)) {
            return MTQueuedRecordImageFetch.get(uid);
        }
        return null;
    }

}
