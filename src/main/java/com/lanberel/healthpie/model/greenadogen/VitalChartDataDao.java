/*
 * Maps VitalChartData objects to the VITAL_CHART_DATA table through greenDAO's AbstractDao.
 * bindValues binds each non-null field to a reused statement, and updateKeyAfterInsert writes the
 * new row id back into the entity. readKey and both readEntity variants read columns from a cursor
 * starting at the caller's offset. Properties ordinals, CREATE TABLE order, bind indexes and
 * cursor positions share one order and must change together.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "VITAL_CHART_DATA".
*/
public class VitalChartDataDao extends AbstractDao<VitalChartData, Long> {

    public static final String TABLENAME = "VITAL_CHART_DATA";

    /**
     * Properties of entity VitalChartData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor position after the offset and one less than its bind
         * index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Svr_vital_id = new Property(1, String.class, "svr_vital_id", false, "SVR_VITAL_ID");
        public final static Property Uid = new Property(2, String.class, "uid", false, "UID");
        public final static Property Datetime = new Property(3, Long.class, "datetime", false, "DATETIME");
        public final static Property Value = new Property(4, Float.class, "value", false, "VALUE");
    };


    public VitalChartDataDao(DaoConfig config) {
        super(config);
    }

    public VitalChartDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the table and its _id index are made only when missing. With
        // false, an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'VITAL_CHART_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SVR_VITAL_ID' TEXT," + // 1: svr_vital_id
                "'UID' TEXT," + // 2: uid
                "'DATETIME' INTEGER," + // 3: datetime
                "'VALUE' REAL);"); // 4: value
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_VITAL_CHART_DATA__id ON VITAL_CHART_DATA" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VITAL_CHART_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VitalChartData entity) {
        // Unbound parameters read as NULL and the statement is reused, so clearing first keeps a
        // null field from taking the last entity's value. Bind index is the ordinal plus one: uid,
        // ordinal 2, binds at 3.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns a new row id.
            stmt.bindLong(1, id);
        }
 
        String svr_vital_id = entity.getSvr_vital_id();
        if (svr_vital_id != null) {
            stmt.bindString(2, svr_vital_id);
        }
 
        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(3, uid);
        }
 
        Long datetime = entity.getDatetime();
        if (datetime != null) {
            stmt.bindLong(4, datetime);
        }
 
        Float value = entity.getValue();
        if (value != null) {
            // The Float is widened to double for the REAL column. For example, 36.6f is stored as
            // 36.59999847..., and getFloat narrows it back to 36.6f.
            stmt.bindDouble(5, value);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VitalChartData readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order, with each column checked for NULL first, so a
        // missing value stays null instead of 0.
        VitalChartData entity = new VitalChartData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // svr_vital_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uid
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // datetime
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4) // value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VitalChartData entity, int offset) {
        // Refills an existing object in place with the same positions and null rules.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSvr_vital_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDatetime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setValue(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VitalChartData entity, long rowId) {
        // The caller's object carries its key after insert, and the same id is returned.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VitalChartData entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows.
        return true;
    }
    
}
