package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.VitalChartData;
import com.lanberel.healthpie.model.greenadogen.VitalChartDataDao;

import java.util.List;

/**
 * Database API class to be called to access the database to insert / fetch
 * vital data for VitalChart database
 */
public class VitalChartsDataDbProxy {

  /**
   * Returns greenDAO specific vital chart data DAO class 
   * @return DAO object corresponding to vital chart data
   */
  private static VitalChartDataDao getVitalChartDataDao() {
    // Every call fetches the DAO again from the application's DAO session, so the application
    // context must already hold an MTApplicationClass with its session set up.
    return ((MTApplicationClass)MTAppLiveSingleton.MTAPPLICATION_CONTEXT)
        .getDaoSession().getVitalChartDataDao();
  }
  
  /**
   * Inserts or replaces the given vital chart data to the database
   * 
   * @param vitalChartsData vital charts data to be stored
   * @return Id of the item inserted or replaced
   */
  public static Long insertOrReplace(VitalChartData vitalChartsData) {
    // insertOrReplace overwrites an existing row with the same primary key; with a null id a new
    // row is added and its key is returned.
    return getVitalChartDataDao().insertOrReplace(vitalChartsData);
  }
  
  /**
   * Returns all the vital charts data stored in the database
   * 
   * @return List of vital charts data stored in the database
   */
  public static List<VitalChartData> getAllVitalChartData() {
    return getVitalChartDataDao().loadAll();
  }
  
  /**
   * Returns the vital charts data corresponding to logged in user and given 
   * vital identifier and given date/ time stored in the database
   * 
   * @param vid vital identifier
   * @param uid  user identifier
   * @param dateTime   data time
   * @return List of vital charts data corresponding to logged in user, given
   *              vital and date / time
   */
  public static List<VitalChartData> getVitalChartDataListForDateTime(String vid, String uid, Long dateTime) {
    // All three conditions must match exactly, so a record whose stored time differs by even one
    // millisecond from dateTime is not returned.
    return getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid), 
        VitalChartDataDao.Properties.Datetime.eq(dateTime), 
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid)).build().forCurrentThread().list();
  }
  
  /**
   * Returns the vital charts data corresponding to logged in user and given 
   * vital identifier and given date / time range stored in the database
   * 
   * @param vid       vital identifier
   * @param uid       user identifier
   * @param fromTime  from date / time in milli seconds
   * @param toTime    to date / time in milli seconds
   * @return List of vital charts data corresponding to logged in user,
   *         vital identifier and date / time range ordered by date / time in
   *         ascending order
   */
  public static List<VitalChartData> getVitalChartDataOrderedASCByDateTime(String vid,
      String uid, Long fromTime, Long toTime) {
    // Both bounds are inclusive: a range of 1000 to 2000 returns records stamped exactly 1000 and
    // 2000.
    return getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid),
        VitalChartDataDao.Properties.Datetime.ge(fromTime),
        VitalChartDataDao.Properties.Datetime.le(toTime),
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid))
        .orderAsc(VitalChartDataDao.Properties.Datetime).build().forCurrentThread().list();
  }
  
  /**
   * Returns the vital charts data corresponding to logged in user and given 
   * vital identifier and given date/ time range stored in the database
   * 
   * @param vid       vital identifier
   * @param uid       user identifier
   * @param fromTime  from date / time in milli seconds
   * @param toTime    to date / time in milli seconds
   * @return List of vital charts data corresponding to logged in user,
   *         vital identifier and date / time range ordered by data / time in
   *         descending order
   */
  public static List<VitalChartData> getVitalChartDataOrderedDESCByDateTime(String vid,
      String uid, Long fromTime, Long toTime) {
    // Same filter as the ascending query; only the sort direction differs, so the first element is
    // the newest record in the range.
    return getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid),
        VitalChartDataDao.Properties.Datetime.ge(fromTime),
        VitalChartDataDao.Properties.Datetime.le(toTime),
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid))
        .orderDesc(VitalChartDataDao.Properties.Datetime).build().forCurrentThread().list();
  }
  
  /**
   * Returns the vital charts data corresponding to logged in user and given
   * vital identifier stored in the database ordered by date/ time in 
   * ascending order
   * 
   * @param vid  vital identifier
   * @param uid  user identifier
   * @return List of vital charts data corresponding to logged in user,
   *         vital identifier ordered by date/ time in ascending order
   */
  public static List<VitalChartData> getAllVitalChartDataOrderedASCByDateTime(String vid,
      String uid) {
    return getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid), 
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid))
        .orderAsc(VitalChartDataDao.Properties.Datetime).build().forCurrentThread().list();
  }
  
  /**
   * Returns the vital charts data corresponding to logged in user and given
   * vital identifier stored in the database ordered by date / time in 
   * descending order
   * 
   * @param vid vital identifier
   * @param uid user identifier
   * @return List of vital charts data corresponding to logged in user,
   *          vital identifier ordered by date / time in descending order
   */
  public static List<VitalChartData> getAllVitalChartDataOrderedDESCByDateTime(String vid,
      String uid) {
    return getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid), 
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid))
        .orderDesc(VitalChartDataDao.Properties.Datetime).build().forCurrentThread().list();
  }

  /**
   * Returns the latest vital chart data stored in the database for any of the
   * given vital identifiers
   *
   * @param vids  list of vital identifiers
   * @return latest of vital charts data based on DateTime, or null if none
   */
  public static VitalChartData getLatestVitalChartData(List<String> vids) {
    // This query does not filter by user, so it can return the latest record of any user for the
    // given vitals.
    List<VitalChartData> lst_vcd = getVitalChartDataDao().queryBuilder().where(
      VitalChartDataDao.Properties.Svr_vital_id.in(vids))
      .orderDesc(VitalChartDataDao.Properties.Datetime).build().forCurrentThread().list();
    // An empty list yields null rather than an exception, so callers must check for null.
    return lst_vcd.size() > 0 ? lst_vcd.get(0) : null;
  }
  
  /**
   * Returns the following details about vital charts data corresponding to 
   * logged in user and given vital identifier 
   * 
   * 1. earliest date/ time in database
   * 2. latest date / time in database
   * 3. count of items in database
   * 
   * @param vid vital identifier
   * @param uid user identifier
   * @return array containing (earliest time, latest time, count) of data items
   *          corresponding to logged in user and given vital identifier
   */
  public static long[] getVitalChartDataMinMaxDateTimeNCount(String vid, String uid) {
    // The whole matching set is loaded just to read its first and last rows and its size; for
    // large data sets this costs memory.
    List<VitalChartData> lst_vcd = getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid), 
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid))
        .orderAsc(VitalChartDataDao.Properties.Datetime).build().forCurrentThread().list();
    // With no matching rows this returns null, not an array of zeros. For rows stamped 5, 9 and 12
    // it returns {5, 12, 3}.
    if (lst_vcd.size() == 0)
      return null;
    else
      return (new long[] {
        lst_vcd.get(0).getDatetime(), 
        lst_vcd.get(lst_vcd.size() - 1).getDatetime(), 
        lst_vcd.size()});
  }
  
  /**
   * Returns the following details about vital charts data corresponding to 
   * logged in user and given vital identifier
   * 
   * 1. minimum value
   * 2. maximum value
   * @param vid vital identifier
   * @param uid user identifier
   * @return array containing minimum and maximum value of data items
   *          corresponding to logged in user and given vital identifier
   */
  public static float[] getVitalChartDataMinMaxData(String vid, String uid) {
    // Sorting by value puts the minimum first and the maximum last; for values 70.5, 68 and 72 the
    // result is {68, 72}.
    List<VitalChartData> lst_vcd = getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid), 
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid))
        .orderAsc(VitalChartDataDao.Properties.Value).build().forCurrentThread().list();
    if (lst_vcd.size() == 0)
      return null;
    else
      return (new float[] {
          lst_vcd.get(0).getValue(), 
          lst_vcd.get(lst_vcd.size() - 1).getValue()});
  }
  
  /**
   * Returns the count of vital data for the given user and given vital
   * identifier
   * 
   * @param vid vital identifier
   * @param uid user identifier
   * @return number of vital data for the given user and given vital identifier
   */
  public static Long getVitalChartDataCountForVidNUid(String vid, String uid) {
    // The count runs in the database without loading entities, unlike the min/max methods above.
    return getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid),
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid)).buildCount().forCurrentThread().count();
  }
  
  /**
   * Deletes all vital chart data for given vid and given uid from database
   * 
   * @param vid vital identifier
   * @param uid user identifier
   */
  public static void deleteVitalChartData(String vid, String uid) {
    // Rows are deleted by SQL without detaching entities, so copies of them cached in the session
    // can still be returned by later loads.
    getVitalChartDataDao().queryBuilder().where(
        VitalChartDataDao.Properties.Uid.eq(uid), 
        VitalChartDataDao.Properties.Svr_vital_id.eq(vid)).buildDelete().forCurrentThread()
        .executeDeleteWithoutDetachingEntities();
  }
  
  /**
   * Returns the count of all vital data
   * 
   * @return count of all vital data
   */
  public static Long getAllVitalChartDataCount() {
    return getVitalChartDataDao().count();
  }

  /**
   * Deletes the given vital chart record from the database
   * @param vcd vital chart data to be deleted
   */
  public static void deleteVitalChartData(VitalChartData vcd) {
    // The row is deleted by the key of the given entity.
    getVitalChartDataDao().delete(vcd);
  }
  
  /**
   * Returns the vital chart data with given database identifier
   * @param dbId  database identifier
   * @return vital chart data
   */
  public static VitalChartData getVitalChartDataForId(long dbId) {
    // Returns null when no row has the given identifier.
    return getVitalChartDataDao().load(dbId);
  }
}
