package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.VitalChartMeta;
import com.lanberel.healthpie.model.greenadogen.VitalChartMetaDao;

import java.util.List;

/**
 * Database API class to be called to access the database to insert / fetch
 * vital chart meta
 */
public class VitalChartsMetaDbProxy {

  /**
   * Returns greenDAO specific vital chart meta DAO class 
   * @return DAO object corresponding to vital chart meta
   */
  private static VitalChartMetaDao getVitalChartMetaDao() {
    // The DAO is looked up from the application's session on each call, so the application context
    // must already be initialised.
    return ((MTApplicationClass)MTAppLiveSingleton.MTAPPLICATION_CONTEXT)
        .getDaoSession().getVitalChartMetaDao();
  }

  /**
   * Inserts or replaces the given vital chart meta to the database
   * 
   * @param vitalChartsMeta vital charts meta to be stored
   * @return Id of the item inserted or replaced
   */
  public static Long insertOrReplace(VitalChartMeta vitalChartsMeta) {
    return getVitalChartMetaDao().insertOrReplace(vitalChartsMeta);
  }

  /**
   * Returns all the vital chart meta in the device
   * 
   * @return List of vital charts meta in the device
   */
  public static List<VitalChartMeta> getAllVitalChartMeta() {
    return getVitalChartMetaDao().loadAll();
  }

  /**
   * Returns the vital charts meta corresponding to the given group ID
   * 
   * @param groupId   group ID
   * @return List of vital charts meta corresponding to the given group ID
   */
  public static List<VitalChartMeta> getVitalChartMetaListForGroupId(Long groupId) {
    // Matching is exact, so records whose sticky group is null are not returned for any groupId.
    return getVitalChartMetaDao().queryBuilder().where(
        VitalChartMetaDao.Properties.Sticky_group.eq(groupId)).build().forCurrentThread()
        .list();
  }

  
  /**
   * Returns the count of all vital chart meta
   * 
   * @return count of all vital chart meta
   */
  public static Long getAllVitalChartMetaCount() {
    // Counts every meta row without loading the entities.
    return getVitalChartMetaDao().count();
  }

  /**
   * Returns the vital chart meta with given database identifier
   * @param dbId  database identifier
   * @return vital chart meta
   */
  public static VitalChartMeta getVitalChartMetaForId(long dbId) {
    // Returns null when no row has the given identifier.
    return getVitalChartMetaDao().load(dbId);
  }
}
