/*
 * Static wrappers over the GcmCacheDao, fetched from the application's DaoSession on every call,
 * that insert, query and delete cached entries by id, gid, command and expiry.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.GcmCache;
import com.lanberel.healthpie.model.greenadogen.GcmCacheDao;

import java.util.List;

/**
 * This class does CRUD of GcmCache class in the sqlite database.
 *
 */
public class GcmCacheDbProxy {

    private static GcmCacheDao getGcmCacheDao() {
        // MTAPPLICATION_CONTEXT must be set and be an MTApplicationClass, or this cast fails.
        return ((MTApplicationClass) MTAppLiveSingleton.MTAPPLICATION_CONTEXT).getDaoSession().getGcmCacheDao();
    }

    public static Long insertOrReplace(GcmCache gcmCache) {
        return getGcmCacheDao().insertOrReplace(gcmCache);
    }

    public static List<GcmCache> getGcmEntryForGcmTypeIdNExec(String gcmType, Long id) {
        // All three conditions must hold: matching gid and type, and already executed.
        return getGcmCacheDao().queryBuilder()
                .where(GcmCacheDao.Properties.Gid.eq(id), GcmCacheDao.Properties.Gcm_type.eq(gcmType),
                        GcmCacheDao.Properties.Is_executed.eq(true)
                ).build().forCurrentThread().list();
    }

    public static List<GcmCache> getGcmEnggNotifPending() {
        // Pending means command "engg_notif" and not yet executed.
        return getGcmCacheDao().queryBuilder()
                .where(GcmCacheDao.Properties.Cmd.eq("engg_notif"), GcmCacheDao.Properties.Is_executed.eq(false)
                ).build().forCurrentThread().list();
    }

    public static void clearAllGcmCachesExpired() {
        // Expiry is compared as a 14-digit yyyyMMddHHmmss number; strict less-than keeps an entry
        // that expires this very second.
        String currentTime = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyyMMddHHmmss");
        Long currentTimeAsLong = Utils.getStringToLong(currentTime);
        getGcmCacheDao().queryBuilder()
                .where(GcmCacheDao.Properties.Expiry_time.lt(currentTimeAsLong))
                .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    public static void deleteGcmEntryWithGid(long gid) {
        // Deletes every row with this gid, which can be several; entities already loaded stay
        // attached to the DAO.
        getGcmCacheDao().queryBuilder()
                .where(GcmCacheDao.Properties.Gid.eq(gid))
                .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    public static List<GcmCache> getAllGcmCache() {
        return getGcmCacheDao().loadAll();
    }

    public static void clearAllGcmCaches() {
        getGcmCacheDao().deleteAll();
    }

    public static void deleteGcmEntryWithId(long id) {
        getGcmCacheDao().deleteByKey(id);
    }

    public static GcmCache loadGcmEntryWithId(long id) {
        // Returns null when no row has this primary key.
        return getGcmCacheDao().load(id);
    }
}
