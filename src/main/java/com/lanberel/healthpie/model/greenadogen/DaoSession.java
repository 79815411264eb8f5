/*
 * Builds and holds one data-access object for each of the fourteen entity tables, all bound to a
 * single SQLiteDatabase. The constructor takes the shared per-DAO configuration map and copies
 * each entry. It sets up each copy's entity cache for the requested identity-scope type, then
 * creates each DAO on its copy. Each DAO is registered under its entity class so the base
 * session's generic entity methods can find it. clear() empties those caches, and the getters hand
 * out the same DAO instances for the session's whole life.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the shared configurations. Each holds the table metadata and the
     * identity scope (entity cache) its DAO reads through, and clear() reaches the caches through
     * these fields.
     */
    private final DaoConfig recordDaoConfig;
    private final DaoConfig recordImageDaoConfig;
    private final DaoConfig syncActionDaoConfig;
    private final DaoConfig scheduleItemDaoConfig;
    private final DaoConfig expandedScheduleDaoConfig;
    private final DaoConfig vitalChartMetaDaoConfig;
    private final DaoConfig sWErrorLogDaoConfig;
    private final DaoConfig infoNNewsDaoConfig;
    private final DaoConfig vitalChartDataDaoConfig;
    private final DaoConfig meddbNameDaoConfig;
    private final DaoConfig cacheItemsDaoConfig;
    private final DaoConfig dbPreferencesDaoConfig;
    private final DaoConfig gcmCacheDaoConfig;
    private final DaoConfig emrScheduleDaoConfig;

    /**
     * Each DAO is built once in the constructor on its own config copy and is never replaced,
     * since the fields are final.
     */
    private final RecordDao recordDao;
    private final RecordImageDao recordImageDao;
    private final SyncActionDao syncActionDao;
    private final ScheduleItemDao scheduleItemDao;
    private final ExpandedScheduleDao expandedScheduleDao;
    private final VitalChartMetaDao vitalChartMetaDao;
    private final SWErrorLogDao sWErrorLogDao;
    private final InfoNNewsDao infoNNewsDao;
    private final VitalChartDataDao vitalChartDataDao;
    private final MeddbNameDao meddbNameDao;
    private final CacheItemsDao cacheItemsDao;
    private final DbPreferencesDao dbPreferencesDao;
    private final GcmCacheDao gcmCacheDao;
    private final EmrScheduleDao emrScheduleDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base session keeps the database handle, and every DAO created below receives this
        // session and works against that same database.
        super(db);

        // Cloning leaves the map's shared template untouched, so each session gets its own
        // identity scope and two sessions do not share cached entities. If the map has no entry
        // for a DAO class, get returns null and clone throws NullPointerException, so the map must
        // contain all fourteen classes.
        recordDaoConfig = daoConfigMap.get(RecordDao.class).clone();
        // This must run before the DAO is constructed on this config, because the DAO takes its
        // identity scope from the config it is given.
        recordDaoConfig.initIdentityScope(type);

        recordImageDaoConfig = daoConfigMap.get(RecordImageDao.class).clone();
        recordImageDaoConfig.initIdentityScope(type);

        syncActionDaoConfig = daoConfigMap.get(SyncActionDao.class).clone();
        syncActionDaoConfig.initIdentityScope(type);

        scheduleItemDaoConfig = daoConfigMap.get(ScheduleItemDao.class).clone();
        scheduleItemDaoConfig.initIdentityScope(type);

        expandedScheduleDaoConfig = daoConfigMap.get(ExpandedScheduleDao.class).clone();
        expandedScheduleDaoConfig.initIdentityScope(type);

        vitalChartMetaDaoConfig = daoConfigMap.get(VitalChartMetaDao.class).clone();
        vitalChartMetaDaoConfig.initIdentityScope(type);

        sWErrorLogDaoConfig = daoConfigMap.get(SWErrorLogDao.class).clone();
        sWErrorLogDaoConfig.initIdentityScope(type);

        infoNNewsDaoConfig = daoConfigMap.get(InfoNNewsDao.class).clone();
        infoNNewsDaoConfig.initIdentityScope(type);

        vitalChartDataDaoConfig = daoConfigMap.get(VitalChartDataDao.class).clone();
        vitalChartDataDaoConfig.initIdentityScope(type);

        meddbNameDaoConfig = daoConfigMap.get(MeddbNameDao.class).clone();
        meddbNameDaoConfig.initIdentityScope(type);

        cacheItemsDaoConfig = daoConfigMap.get(CacheItemsDao.class).clone();
        cacheItemsDaoConfig.initIdentityScope(type);

        dbPreferencesDaoConfig = daoConfigMap.get(DbPreferencesDao.class).clone();
        dbPreferencesDaoConfig.initIdentityScope(type);

        gcmCacheDaoConfig = daoConfigMap.get(GcmCacheDao.class).clone();
        gcmCacheDaoConfig.initIdentityScope(type);

        emrScheduleDaoConfig = daoConfigMap.get(EmrScheduleDao.class).clone();
        emrScheduleDaoConfig.initIdentityScope(type);

        // Every config copy is finished at this point, so each DAO is created with its prepared
        // copy and a back-reference to this session.
        recordDao = new RecordDao(recordDaoConfig, this);
        recordImageDao = new RecordImageDao(recordImageDaoConfig, this);
        syncActionDao = new SyncActionDao(syncActionDaoConfig, this);
        scheduleItemDao = new ScheduleItemDao(scheduleItemDaoConfig, this);
        expandedScheduleDao = new ExpandedScheduleDao(expandedScheduleDaoConfig, this);
        vitalChartMetaDao = new VitalChartMetaDao(vitalChartMetaDaoConfig, this);
        sWErrorLogDao = new SWErrorLogDao(sWErrorLogDaoConfig, this);
        infoNNewsDao = new InfoNNewsDao(infoNNewsDaoConfig, this);
        vitalChartDataDao = new VitalChartDataDao(vitalChartDataDaoConfig, this);
        meddbNameDao = new MeddbNameDao(meddbNameDaoConfig, this);
        cacheItemsDao = new CacheItemsDao(cacheItemsDaoConfig, this);
        dbPreferencesDao = new DbPreferencesDao(dbPreferencesDaoConfig, this);
        gcmCacheDao = new GcmCacheDao(gcmCacheDaoConfig, this);
        emrScheduleDao = new EmrScheduleDao(emrScheduleDaoConfig, this);

        // Registration maps each entity class to its DAO, so generic session calls that take an
        // entity or an entity class dispatch to the right table. An entity class not registered
        // here has no DAO in this session.
        registerDao(Record.class, recordDao);
        registerDao(RecordImage.class, recordImageDao);
        registerDao(SyncAction.class, syncActionDao);
        registerDao(ScheduleItem.class, scheduleItemDao);
        registerDao(ExpandedSchedule.class, expandedScheduleDao);
        registerDao(VitalChartMeta.class, vitalChartMetaDao);
        registerDao(SWErrorLog.class, sWErrorLogDao);
        registerDao(InfoNNews.class, infoNNewsDao);
        registerDao(VitalChartData.class, vitalChartDataDao);
        registerDao(MeddbName.class, meddbNameDao);
        registerDao(CacheItems.class, cacheItemsDao);
        registerDao(DbPreferences.class, dbPreferencesDao);
        registerDao(GcmCache.class, gcmCacheDao);
        registerDao(EmrSchedule.class, emrScheduleDao);
    }
    
    /**
     * Empties each DAO's identity scope, so later loads read rows from the database again and
     * return new objects instead of cached ones. Rows already stored in the database are not
     * changed.
     */
    public void clear() {
        recordDaoConfig.getIdentityScope().clear();
        recordImageDaoConfig.getIdentityScope().clear();
        syncActionDaoConfig.getIdentityScope().clear();
        scheduleItemDaoConfig.getIdentityScope().clear();
        expandedScheduleDaoConfig.getIdentityScope().clear();
        vitalChartMetaDaoConfig.getIdentityScope().clear();
        sWErrorLogDaoConfig.getIdentityScope().clear();
        infoNNewsDaoConfig.getIdentityScope().clear();
        vitalChartDataDaoConfig.getIdentityScope().clear();
        meddbNameDaoConfig.getIdentityScope().clear();
        cacheItemsDaoConfig.getIdentityScope().clear();
        dbPreferencesDaoConfig.getIdentityScope().clear();
        gcmCacheDaoConfig.getIdentityScope().clear();
        emrScheduleDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the instance fixed in the constructor, so callers get the same DAO
     * object every time for this session.
     */
    public RecordDao getRecordDao() {
        return recordDao;
    }

    public RecordImageDao getRecordImageDao() {
        return recordImageDao;
    }

    public SyncActionDao getSyncActionDao() {
        return syncActionDao;
    }

    public ScheduleItemDao getScheduleItemDao() {
        return scheduleItemDao;
    }

    public ExpandedScheduleDao getExpandedScheduleDao() {
        return expandedScheduleDao;
    }

    public VitalChartMetaDao getVitalChartMetaDao() {
        return vitalChartMetaDao;
    }

    public SWErrorLogDao getSWErrorLogDao() {
        return sWErrorLogDao;
    }

    public InfoNNewsDao getInfoNNewsDao() {
        return infoNNewsDao;
    }

    public VitalChartDataDao getVitalChartDataDao() {
        return vitalChartDataDao;
    }

    public MeddbNameDao getMeddbNameDao() {
        return meddbNameDao;
    }

    public CacheItemsDao getCacheItemsDao() {
        return cacheItemsDao;
    }

    public DbPreferencesDao getDbPreferencesDao() {
        return dbPreferencesDao;
    }

    public GcmCacheDao getGcmCacheDao() {
        return gcmCacheDao;
    }

    public EmrScheduleDao getEmrScheduleDao() {
        return emrScheduleDao;
    }

}
