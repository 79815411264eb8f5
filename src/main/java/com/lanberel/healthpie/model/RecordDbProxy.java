/*
 * Static helpers over the Record table, reached through the application's DaoSession. The DAO is
 * fetched on every call, so MTAppLiveSingleton.MTAPPLICATION_CONTEXT must already hold the
 * MTApplicationClass instance. Each query is built per call and bound to the calling thread with
 * forCurrentThread. All four "latest" lookups filter on status 1, sort by last-modified time
 * descending, and return the first row, or null when none match.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordDao;

import java.util.ArrayList;
import java.util.List;

public class RecordDbProxy {

    private static RecordDao getRecordDao() {
        // Throws ClassCastException if the stored context is not the MTApplicationClass instance.
        return ((MTApplicationClass)(MTAppLiveSingleton.MTAPPLICATION_CONTEXT)).getDaoSession().getRecordDao();
    }

    // Returns list of inserted record ids
    public static List<Long> insertRecordList(List<RecordObjectList.RecordObject> listOfRecordObjectList) {
        // A null list gives null and an empty list gives an empty list. Otherwise the ids come
        // back in input order.
        if (listOfRecordObjectList == null) { return null; }
        List<Long> insertedRecordIds = new ArrayList<>();
        for(RecordObjectList.RecordObject rec : listOfRecordObjectList) {
            // insertOrReplace overwrites a row with the same key instead of failing, so
            // re-inserting a record updates it.
            insertedRecordIds.add(insertOrReplace(rec.getDbRecord()));
        }
        return insertedRecordIds;
    }

    public static Long insertOrReplace(Record rec) {
        return getRecordDao().insertOrReplace(rec);
    }

    public static List<Record> getAllRecords() {
        return getRecordDao().loadAll();
    }

    public static List<Record> getRecordListForLocalGroupId(Long group_local_id) {
        return getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Local_group_id.eq(group_local_id)).build().forCurrentThread().list();
    }

    // Return all records with alive_till >= aliveTill
    public static List<Record> getRecordListPostAliveTillTime(Long aliveTill) {
        // The bound is inclusive: records whose Alive_till equals aliveTill are returned.
        return getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Alive_till.ge(aliveTill)).build().forCurrentThread().list();
    }


    public static List<Record> getRecordListForSvrGroupId(Long group_svr_id) {
        return getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Svr_group_id.eq(group_svr_id)).build().forCurrentThread().list();
    }


    /**
     * An owner is the pair of Svr_rec_type and Svr_rec_id. Both must match for a row to be
     * counted.
     */
    public static Long getRecordCountForOwner(final String entityType, final Long entityId) {
        return getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Svr_rec_type.eq(entityType),RecordDao.Properties.Svr_rec_id.eq(entityId))
                .buildCount().forCurrentThread().count();
    }

    public static Long getRecordCount() {
        return getRecordDao().count();
    }

    public static List<Record> getRecordListForOwner(final String entityType, final Long entityId) {
        return getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Svr_rec_type.eq(entityType),RecordDao.Properties.Svr_rec_id.eq(entityId))
                .build().forCurrentThread().list();
    }

    /**
     * Both ends are inclusive: with start 1000 and end 2000, records dated exactly 1000 or 2000
     * are included.
     */
    public static List<Record> getRecordListInDurationOfType(final String type, final Long start_time, final Long end_time) {
        return getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Svr_rec_type.eq(type),
                        RecordDao.Properties.Record_date.ge(start_time),
                        RecordDao.Properties.Record_date.le(end_time)).build().forCurrentThread().list();
    }

    public static Record getLatestSelfie() {
        // Every matching row is loaded and sorted, and only the first is kept.
        List<Record> records = getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Status.eq((short) 1),
                        RecordDao.Properties.Source_type.eq("b2c_selfie"))
                .orderDesc(RecordDao.Properties.Last_modified_time)
                .build().forCurrentThread().list();
        return records.size() > 0 ? records.get(0) : null;
    }

    public static Record getLatestPRSRecord(String prsType) {
        List<Record> records = getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Status.eq((short) 1),
                        RecordDao.Properties.Source_type.eq(prsType))
                .orderDesc(RecordDao.Properties.Last_modified_time)
                .build().forCurrentThread().list();
        return records.size() > 0 ? records.get(0) : null;
    }

    public static Record getLatestRecord() {
        List<Record> records = getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Status.eq((short) 1))
                .orderDesc(RecordDao.Properties.Last_modified_time)
                .build().forCurrentThread().list();
        return records.size() > 0 ? records.get(0) : null;
    }

    public static Record getLatestRecord(String type) {
        // Same as the overload above, with an added filter on Svr_rec_type.
        List<Record> records = getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Status.eq((short) 1),
                        RecordDao.Properties.Svr_rec_type.eq(type))
                .orderDesc(RecordDao.Properties.Last_modified_time)
                .build().forCurrentThread().list();
        return records.size() > 0 ? records.get(0) : null;
    }

    // deletes all records data from record DB
    public static void clearRecords() {
        getRecordDao().deleteAll();
    }

    // deletes record in records db with the given id
    public static void deleteRecordWithId(long id) {
        // The row is loaded first, so an id with no row is a no-op instead of a delete call.
        Record rec = getRecordForId(id);
        if (rec != null)
            getRecordDao().delete(rec);
    }

    public static Record getRecordForId(long id) {
        return getRecordDao().load(id);
    }

}
