/*
 * Static helpers over the SWErrorLog table; each call fetches the DAO from the DaoSession of the
 * application context, which must be an MTApplicationClass.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.DaoSession;
import com.lanberel.healthpie.model.greenadogen.SWErrorLog;
import com.lanberel.healthpie.model.greenadogen.SWErrorLogDao;

import java.util.List;

public class SWErrorLogDbProxy {

    private static SWErrorLogDao getSWErrorLogDao() {
        DaoSession daoSession = ((MTApplicationClass) MTAppLiveSingleton.MTAPPLICATION_CONTEXT).getDaoSession();
        return daoSession.getSWErrorLogDao();
    }

    public static Long insertOrReplace(SWErrorLog logItem) {
        return getSWErrorLogDao().insertOrReplace(logItem);
    }

    /**
     * Counts rows whose Tag equals tag, with a count query bound to the current thread.
     */
    public static Long getLogCountForTag(String tag) {
        return getSWErrorLogDao().queryBuilder().where(SWErrorLogDao.Properties.Tag.eq(tag)).buildCount()
                .forCurrentThread().count();
    }

    /**
     * Deletes every row with Id at or below rowId; for example, rowId 10 removes id 10 and all
     * lower ids. Deleted entities are not detached from the session's cache.
     */
    public static void clearAllSWErrorLogsBeforeId(Long rowId) {
        getSWErrorLogDao().queryBuilder().where(SWErrorLogDao.Properties.Id.le(rowId)).buildDelete().forCurrentThread()
                .executeDeleteWithoutDetachingEntities();
    }

    public static List<SWErrorLog> getAllSWErrorLog() {
        return getSWErrorLogDao().loadAll();
    }

    public static void clearAllSWErrorLogs() {
        getSWErrorLogDao().deleteAll();
    }
}
