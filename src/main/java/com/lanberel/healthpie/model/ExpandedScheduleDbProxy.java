/*
 * Static query helpers over the greenDAO table of expanded schedule rows, each fetching the DAO
 * from the application's DaoSession on every call. Dates are compared as yyyyMMdd integers and
 * times as HHmm integers, so numeric order follows calendar and clock order. The today-based
 * queries derive both values from the current clock. Each built query goes through
 * forCurrentThread so it runs on the calling thread.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.ExpandedScheduleDao;

import java.util.ArrayList;
import java.util.List;

public class ExpandedScheduleDbProxy {

    private static ExpandedScheduleDao getExpandedScheduleDao() {
        // Casts the application context to MTApplicationClass, so this works only while
        // MTAPPLICATION_CONTEXT is that application object.
        return ((MTApplicationClass) MTAppLiveSingleton.MTAPPLICATION_CONTEXT).getDaoSession().getExpandedScheduleDao();
    }

    /**
     * Replaces any row with the same key and returns the row id greenDAO reports for the write.
     */
    public static Long insertOrReplace(ExpandedSchedule expandedSchedule) {
        return getExpandedScheduleDao().insertOrReplace(expandedSchedule);
    }

    public static List<ExpandedSchedule> getAllExpandedSchedules() {
        return getExpandedScheduleDao().loadAll();
    }

    /**
     * All rows of one schedule item in no set order, or an empty list when none match.
     */
    public static List<ExpandedSchedule> getExpSchListForScheduleItemId(Long scheduleItemId) {

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.Schedule_item_id.eq(scheduleItemId))
                .build()
                .forCurrentThread()
                .list();
    }

    public static ExpandedSchedule getFirstExpSchForScheduleItemId(Long scheduleItemId) {

        // Sorting by date descending and taking one row gives the item's latest-dated row; only
        // the date is compared, so rows sharing that date come in no set order.
        List<ExpandedSchedule> list = getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.Schedule_item_id.eq(scheduleItemId))
                .orderDesc(ExpandedScheduleDao.Properties.When_date)
                .limit(1)
                .build()
                .forCurrentThread()
                .list();

        if(list != null && list.size() > 0)
            return list.get(0);
        return null;
    }

    public static List<ExpandedSchedule> getExpSchListForSchItemIdAndAbsTime(Long scheduleItemId, String whenAbs) {

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.Schedule_item_id.eq(scheduleItemId),
                        ExpandedScheduleDao.Properties.Abs_when.eq(whenAbs))
                .build()
                .forCurrentThread()
                .list();
    }

    /**
     * Every row on one date, at any time of day.
     */
    public static List<ExpandedSchedule> getExpSchListForDate(Integer whenDate) {

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.When_date.eq(whenDate))
                .build()
                .forCurrentThread()
                .list();
    }

    /**
     * Exact match on both fields, for example rows at 905 on one date.
     */
    public static List<ExpandedSchedule> getExpSchListForTime(Integer whenDate, Integer whenTime) {

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.When_date.eq(whenDate),
                        ExpandedScheduleDao.Properties.When_time.eq(whenTime))
                .build()
                .forCurrentThread()
                .list();
    }

    public static List<ExpandedSchedule> getFutureExpSchListForAbsTime(String whenAbs) {
        // Formatting and then parsing turns the clock into HHmm, so 9:05 becomes 905, and today
        // into a yyyyMMdd integer, for comparison with the stored values.
        Integer todayDate = Utils.getStringtoInteger(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyyMMdd"));
        Integer currTime = Utils.getStringtoInteger(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "HHmm"));

        // This collects today's rows from the current minute onward, then rows on later dates.
        // Today's rows come first, but neither part has a set order within it. The copy can grow:
        // greenDAO gives an unmodifiable empty list when no row matches.
        List<ExpandedSchedule> schedulesListTime = new ArrayList<>(getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.When_date.eq(todayDate),
                        ExpandedScheduleDao.Properties.When_time.ge(currTime),
                        ExpandedScheduleDao.Properties.Abs_when.eq(whenAbs))
                .build()
                .forCurrentThread()
                .list());
        // gt on the integer date takes every later day, with no upper bound.
        List<ExpandedSchedule> schedulesListNext = getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.When_date.gt(todayDate),
                        ExpandedScheduleDao.Properties.Abs_when.eq(whenAbs))
                .build()
                .forCurrentThread()
                .list();

        schedulesListTime.addAll(schedulesListNext);

        return schedulesListTime;
    }

    public static List<ExpandedSchedule> getExpSchListForNotifIntentId(Integer notifIntentId) {

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.Notif_intent_id.eq(notifIntentId))
                .build()
                .forCurrentThread()
                .list();
    }

    /**
     * Counts in the database without loading the rows.
     */
    public static Long getExpSchCountForDate(Integer whenDate) {

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.When_date.eq(whenDate))
                .buildCount()
                .forCurrentThread()
                .count();
    }

    /**
     * Half-open range on today's date: startTime 900 and endTime 1200 take 9:00 through 11:59 and
     * leave out 12:00.
     */
    public static List<ExpandedSchedule> getExpSchListForTodayDuration(Integer startTime, Integer endTime) {
        Integer todayDate = Utils.getStringtoInteger(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyyMMdd"));

        return getExpandedScheduleDao().queryBuilder()
                .where(ExpandedScheduleDao.Properties.When_date.eq(todayDate),
                        ExpandedScheduleDao.Properties.When_time.ge(startTime),
                        ExpandedScheduleDao.Properties.When_time.lt(endTime))
                .build()
                .forCurrentThread()
                .list();
    }

    public static void clearExpandedSchedules() {
        // Removes every row of the table.
        getExpandedScheduleDao().deleteAll();
    }

    public static void deleteExpandedSchedulesWithId(long id) {
        // The row is loaded first, and delete runs only when load finds a row with that id.
        ExpandedSchedule expandedSchedule = getExpandedSchedulesForId(id);
        if (expandedSchedule != null)
            getExpandedScheduleDao().delete(expandedSchedule);
    }

    public static ExpandedSchedule getExpandedSchedulesForId(long id) {
        // Loads by primary key; greenDAO returns null when no row has the id.
        return getExpandedScheduleDao().load(id);
    }
}
