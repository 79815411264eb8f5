/*
 * Static wrappers around the ScheduleItem DAO, taken from the application's DaoSession on each
 * call; queries filter on Record_id or on the primary key and are built for the current thread.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.DaoSession;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.model.greenadogen.ScheduleItemDao;

import java.util.List;

public class ScheduleItemDbProxy {
    private static ScheduleItemDao getScheduleItemDao() {
        DaoSession daoSession = ((MTApplicationClass) MTAppLiveSingleton.MTAPPLICATION_CONTEXT).getDaoSession();
        return daoSession.getScheduleItemDao();
    }

    /**
     * Returns the row id. An item with a null id gets a new row; one with an existing id
     * overwrites that row, which ScheduleItemObject relies on when it saves twice.
     */
    public static Long insertOrReplace(ScheduleItem newItem) {
        return getScheduleItemDao().insertOrReplace(newItem);
    }

    public static List<ScheduleItem> getAllScheduleItems() {
        return getScheduleItemDao().loadAll();
    }

    public static List<ScheduleItem> getScheduleItemListForRecordId(Long record_id) {
        // Returns every item of one local record, or an empty list when none match.
        List<ScheduleItem> scheduleItemList = getScheduleItemDao().queryBuilder().where(ScheduleItemDao.Properties.Record_id.eq(record_id)).build().forCurrentThread().list();
        return scheduleItemList;
    }

    public static Long getScheduleItemCountForRecordId(Long record_id) {
        // Count query on the same Record_id filter, without loading the items.
        return getScheduleItemDao().queryBuilder().where(ScheduleItemDao.Properties.Record_id.eq(record_id)).buildCount()
                .forCurrentThread().count();
    }

    public static void clearScheduleItems() {
        getScheduleItemDao().deleteAll();
    }


    /**
     * Loads by id first; if no row exists, the loaded item is null and nothing is deleted.
     */
    public static void deleteScheduleItemsWithId(long ID) {
        ScheduleItem item = getScheduleItemsForId(ID);
        if (item != null) {
            getScheduleItemDao().delete(item);
        }
    }

    public static ScheduleItem getScheduleItemsForId(long ID) {
        // Returns null when no row has this id.
        ScheduleItem item = getScheduleItemDao().load(ID);
        return item;
    }
}
