/*
 * Wraps greenDAO access to the EmrSchedule table behind static methods, each fetching the DAO
 * afresh from the application's DaoSession. The immunization methods share one filter: uid, type
 * "immunization" and instance 1. As a result, count, list and delete act on the same set of rows.
 * getReminderForDate merges five queries into one list of not-done items for a day. Each query is
 * taken with forCurrentThread, so its instance is bound to the calling thread.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.EmrSchedule;
import com.lanberel.healthpie.model.greenadogen.EmrScheduleDao;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.DeleteQuery;

import java.util.ArrayList;
import java.util.List;

public class EmrScheduleDbProxy {
    /**
     * Casts the static application context to MTApplicationClass. That context must be set, and be
     * of that type, before any method here runs, or the call throws.
     */
    private static EmrScheduleDao getEmrScheduleDao(){
        return ((MTApplicationClass) (MTAppLiveSingleton.MTAPPLICATION_CONTEXT)).getDaoSession().getEmrScheduleDao();
    }

    public static Long insertOrReplace(EmrSchedule emrSchedule) {
        Long  newId = getEmrScheduleDao().insertOrReplace(emrSchedule);
        return newId;
    }

    /**
     * Counts matching rows in SQL without loading entities. It uses the same three conditions as
     * getVaccScheduleForUid, so the count equals that list's size.
     */
    public static Long getVaccScheduleCountForUid(Long uid)
    {
        CountQuery<EmrSchedule> emrScheduleQuery = getEmrScheduleDao().queryBuilder()
                .where(EmrScheduleDao.Properties.Uid.eq(uid),
                        EmrScheduleDao.Properties.Type.eq("immunization"),
                        EmrScheduleDao.Properties.Instance.eq(1))
                .buildCount();
        return emrScheduleQuery.forCurrentThread().count();
    }

    public static List<EmrSchedule> getVaccScheduleForUid(Long uid)
    {
        return getEmrScheduleDao().queryBuilder()
                .where(EmrScheduleDao.Properties.Uid.eq(uid),
                        EmrScheduleDao.Properties.Type.eq("immunization"),
                        EmrScheduleDao.Properties.Instance.eq(1))
                .build()
                .forCurrentThread().list();
    }

    /**
     * Builds a day's reminders in five passes, appended in order: the due date with no advised
     * date, then the advised date, then reminder dates one to three. Every pass requires done_date
     * <= 0. A row matching two passes, for example rem_date1 and rem_date2 both equal to date,
     * appears twice. Dates must match exactly.
     */
    public static List<EmrSchedule> getReminderForDate(Long date) {

        List<EmrSchedule> todaysReminders;

        // The condition advised_date <= 0 lets an advised date take over from the due date. A row
        // due on date but advised for another day is left out of this pass.
        todaysReminders = new ArrayList<EmrSchedule>(getEmrScheduleDao().queryBuilder()
                        .where(
                            EmrScheduleDao.Properties.Due_date.eq(date),
                            EmrScheduleDao.Properties.Advised_date.le(0L),
                            EmrScheduleDao.Properties.Done_date.le(0L)
                        )
                        .build()
                        .forCurrentThread().list());



        todaysReminders.addAll(
                getEmrScheduleDao().queryBuilder()
                        .where(
                                EmrScheduleDao.Properties.Advised_date.eq(date),
                                EmrScheduleDao.Properties.Done_date.le(0L))
                        .build()
                        .forCurrentThread().list()
        );

        todaysReminders.addAll(
                getEmrScheduleDao().queryBuilder()
                        .where(
                                EmrScheduleDao.Properties.Rem_date1.eq(date),
                                EmrScheduleDao.Properties.Done_date.le(0L)
                        )
                        .build()
                        .forCurrentThread().list()
        );

        todaysReminders.addAll(
                getEmrScheduleDao().queryBuilder()
                        .where(
                                EmrScheduleDao.Properties.Rem_date2.eq(date),
                                EmrScheduleDao.Properties.Done_date.le(0L)
                        )
                        .build()
                        .forCurrentThread().list()
        );

        todaysReminders.addAll(
                getEmrScheduleDao().queryBuilder()
                        .where(
                                EmrScheduleDao.Properties.Rem_date3.eq(date),
                                EmrScheduleDao.Properties.Done_date.le(0L)
                        )
                        .build()
                        .forCurrentThread().list()
        );

        return todaysReminders;
    }

    /**
     * Matches on svr_id alone, with no type or instance condition, so it can return
     * non-immunization rows as well.
     */
    public static List<EmrSchedule> getVaccScheduleForSvrId(Long svrId)
    {
        return getEmrScheduleDao().queryBuilder()
                .where(EmrScheduleDao.Properties.Svr_id.eq(svrId))
                .build()
                .forCurrentThread().list();
    }

    public static void clearAllVaccSchedulesForUid(Long uid) {
        DeleteQuery<EmrSchedule> schDelQuery = getEmrScheduleDao().queryBuilder()
                .where(EmrScheduleDao.Properties.Uid.eq(uid),
                        EmrScheduleDao.Properties.Type.eq("immunization"),
                        EmrScheduleDao.Properties.Instance.eq(1))
                .buildDelete();
        // Removes the rows from the database but leaves any already-loaded entities in the DAO's
        // identity scope, so a later load by key may still return a cached object.
        schDelQuery.forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    public static List<EmrSchedule> getAllEmrSchedule() {
        return getEmrScheduleDao().loadAll();
    }

    public static void clearAllEmrSchedules() {
        // Removes every row of every type and uid, not only immunizations.
        getEmrScheduleDao().deleteAll();
    }

    public static void deleteEmrScheduleWithId(long delId) {
        getEmrScheduleDao().deleteByKey(delId);
    }

    public static EmrSchedule getEmrScheduleForId(long localId) {
        // load returns null when no row has this key.
        EmrSchedule emrSchedule = getEmrScheduleDao().load(localId);
        return emrSchedule;
    }
}
