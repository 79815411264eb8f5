/*
 * Holds schema version 13 and the fixed set of 14 DAOs. createAllTables and dropAllTables call
 * each DAO's static create or drop method in the same order. The constructor registers every DAO
 * class so that its config lands in daoConfigMap, and newSession passes that map to each
 * DaoSession. OpenHelper creates every table on first open; DevOpenHelper answers a version change
 * by dropping all tables and recreating them. A new table needs an entry in all three lists.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 13): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this with the version stored in the database; a database at a
     * lower version, such as 12, triggers onUpgrade.
     */
    public static final int SCHEMA_VERSION = 13;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        RecordDao.createTable(db, ifNotExists);
        RecordImageDao.createTable(db, ifNotExists);
        SyncActionDao.createTable(db, ifNotExists);
        ScheduleItemDao.createTable(db, ifNotExists);
        ExpandedScheduleDao.createTable(db, ifNotExists);
        VitalChartMetaDao.createTable(db, ifNotExists);
        SWErrorLogDao.createTable(db, ifNotExists);
        InfoNNewsDao.createTable(db, ifNotExists);
        VitalChartDataDao.createTable(db, ifNotExists);
        MeddbNameDao.createTable(db, ifNotExists);
        CacheItemsDao.createTable(db, ifNotExists);
        DbPreferencesDao.createTable(db, ifNotExists);
        GcmCacheDao.createTable(db, ifNotExists);
        EmrScheduleDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        RecordDao.dropTable(db, ifExists);
        RecordImageDao.dropTable(db, ifExists);
        SyncActionDao.dropTable(db, ifExists);
        ScheduleItemDao.dropTable(db, ifExists);
        ExpandedScheduleDao.dropTable(db, ifExists);
        VitalChartMetaDao.dropTable(db, ifExists);
        SWErrorLogDao.dropTable(db, ifExists);
        InfoNNewsDao.dropTable(db, ifExists);
        VitalChartDataDao.dropTable(db, ifExists);
        MeddbNameDao.dropTable(db, ifExists);
        CacheItemsDao.dropTable(db, ifExists);
        DbPreferencesDao.dropTable(db, ifExists);
        GcmCacheDao.dropTable(db, ifExists);
        EmrScheduleDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because onUpgrade is left for a subclass; DevOpenHelper below is one.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough because onCreate only runs on a database that has no version yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing for tables that an older schema lacked; every
            // row in every table is lost, for example when going from 12 to 13.
            dropAllTables(db, true);
            // Recreating through onCreate builds the tables at SCHEMA_VERSION.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig for that class to daoConfigMap; a DAO left out here
        // would have no config in any session.
        registerDaoClass(RecordDao.class);
        registerDaoClass(RecordImageDao.class);
        registerDaoClass(SyncActionDao.class);
        registerDaoClass(ScheduleItemDao.class);
        registerDaoClass(ExpandedScheduleDao.class);
        registerDaoClass(VitalChartMetaDao.class);
        registerDaoClass(SWErrorLogDao.class);
        registerDaoClass(InfoNNewsDao.class);
        registerDaoClass(VitalChartDataDao.class);
        registerDaoClass(MeddbNameDao.class);
        registerDaoClass(CacheItemsDao.class);
        registerDaoClass(DbPreferencesDao.class);
        registerDaoClass(GcmCacheDao.class);
        registerDaoClass(EmrScheduleDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope caches entities by key, so loading the same key twice in one session
        // returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the identity scope, for example IdentityScopeType.None to turn off
        // per-session caching.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
