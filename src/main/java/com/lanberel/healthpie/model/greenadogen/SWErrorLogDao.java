/*
 * Maps SWErrorLog objects to the SWERROR_LOG table through greenDAO's AbstractDao, which calls
 * these overrides to move values between entities and SQLite. On write, bindValues binds each
 * non-null field and updateKeyAfterInsert copies the new row id back. On read, readKey and both
 * readEntity variants pull columns from a cursor starting at a given offset. The Properties
 * ordinals, the CREATE TABLE column order, the bind indexes and the cursor positions all follow
 * one order and must change together.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SWERROR_LOG".
*/
public class SWErrorLogDao extends AbstractDao<SWErrorLog, Long> {

    public static final String TABLENAME = "SWERROR_LOG";

    /**
     * Properties of entity SWErrorLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives its ordinal (the cursor position relative to the row offset), its
         * Java type, the field name, whether it is the key, and the column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Tag = new Property(1, String.class, "tag", false, "TAG");
        public final static Property Time = new Property(2, String.class, "time", false, "TIME");
        public final static Property Msg = new Property(3, String.class, "msg", false, "MSG");
        public final static Property Is_synced = new Property(4, Boolean.class, "is_synced", false, "IS_SYNCED");
        public final static Property Sync_status = new Property(5, String.class, "sync_status", false, "SYNC_STATUS");
    };


    public SWErrorLogDao(DaoConfig config) {
        super(config);
    }

    public SWErrorLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the index statement get IF NOT EXISTS, so a
        // repeat call does nothing. With false, an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SWERROR_LOG' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TAG' TEXT," + // 1: tag
                "'TIME' TEXT," + // 2: time
                "'MSG' TEXT," + // 3: msg
                "'IS_SYNCED' INTEGER," + // 4: is_synced
                "'SYNC_STATUS' TEXT);"); // 5: sync_status
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SWERROR_LOG__id ON SWERROR_LOG" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SWERROR_LOG'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SWErrorLog entity) {
        // The statement is reused and unbound parameters read as NULL, so clearing first keeps a
        // null field from inheriting the previous entity's value. Bind indexes are the ordinal
        // plus one: tag, ordinal 1, binds at 2.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null the key stays unbound, and SQLite assigns a new row id to the
            // AUTOINCREMENT column.
            stmt.bindLong(1, id);
        }
 
        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(2, tag);
        }
 
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(3, time);
        }
 
        String msg = entity.getMsg();
        if (msg != null) {
            stmt.bindString(4, msg);
        }
 
        Boolean is_synced = entity.getIs_synced();
        if (is_synced != null) {
            // true binds 1 and false binds 0. A null Boolean stays NULL.
            stmt.bindLong(5, is_synced ? 1L: 0L);
        }
 
        String sync_status = entity.getSync_status();
        if (sync_status != null) {
            stmt.bindString(6, sync_status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SWErrorLog readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order. A stored is_synced of 2 reads as true, and only
        // 0 reads as false.
        SWErrorLog entity = new SWErrorLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tag
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // time
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msg
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // is_synced
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // sync_status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SWErrorLog entity, int offset) {
        // Refills an existing object in place, using the same null and boolean rules.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTag(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsg(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIs_synced(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSync_status(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SWErrorLog entity, long rowId) {
        // Gives the caller's object its key once the insert has run.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SWErrorLog entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on existing rows.
        return true;
    }
    
}
