/*
 * Converts ExpandedSchedule objects to and from rows of the EXPANDED_SCHEDULE table for the
 * greenDAO AbstractDao base class, which runs the inherited insert, update, load and query
 * operations through the overrides here. The Properties ordinals, the CREATE TABLE column list,
 * the 1-based bind indexes in bindValues and the cursor offsets in both readEntity methods share
 * one column order, so adding or moving a column means editing all of them together. The table
 * must exist, through createTable, before any other call. Nulls map to SQL NULL, and missed is
 * stored as 0 or 1.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "EXPANDED_SCHEDULE".
*/
public class ExpandedScheduleDao extends AbstractDao<ExpandedSchedule, Long> {

    public static final String TABLENAME = "EXPANDED_SCHEDULE";

    /**
     * Properties of entity ExpandedSchedule.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is the column read at cursor offset + n and the parameter bound at statement
         * index n + 1; only Id is the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Schedule_item_id = new Property(1, Long.class, "schedule_item_id", false, "SCHEDULE_ITEM_ID");
        public final static Property Abs_when = new Property(2, String.class, "abs_when", false, "ABS_WHEN");
        public final static Property When_time = new Property(3, Integer.class, "when_time", false, "WHEN_TIME");
        public final static Property When_date = new Property(4, Integer.class, "when_date", false, "WHEN_DATE");
        /**
         * This Boolean property is backed by the INTEGER column MISSED, which holds 1, 0 or NULL.
         */
        public final static Property Missed = new Property(5, Boolean.class, "missed", false, "MISSED");
        public final static Property Notif_intent_id = new Property(6, Integer.class, "notif_intent_id", false, "NOTIF_INTENT_ID");
    };


    public ExpandedScheduleDao(DaoConfig config) {
        super(config);
    }
    
    public ExpandedScheduleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the index statement, so with ifNotExists true a repeated call
        // changes nothing, while with false it fails once the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'EXPANDED_SCHEDULE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SCHEDULE_ITEM_ID' INTEGER," + // 1: schedule_item_id
                "'ABS_WHEN' TEXT," + // 2: abs_when
                "'WHEN_TIME' INTEGER," + // 3: when_time
                "'WHEN_DATE' INTEGER," + // 4: when_date
                "'MISSED' INTEGER," + // 5: missed
                "'NOTIF_INTENT_ID' INTEGER);"); // 6: notif_intent_id
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_EXPANDED_SCHEDULE__id ON EXPANDED_SCHEDULE" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table also removes its index and all its rows; with ifExists false, a
        // missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EXPANDED_SCHEDULE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ExpandedSchedule entity) {
        // Null fields below are skipped rather than bound, so clearing first makes them NULL
        // instead of whatever an earlier use of the statement left in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long schedule_item_id = entity.getSchedule_item_id();
        if (schedule_item_id != null) {
            stmt.bindLong(2, schedule_item_id);
        }
 
        String abs_when = entity.getAbs_when();
        if (abs_when != null) {
            stmt.bindString(3, abs_when);
        }
 
        Integer when_time = entity.getWhen_time();
        if (when_time != null) {
            stmt.bindLong(4, when_time);
        }
 
        Integer when_date = entity.getWhen_date();
        if (when_date != null) {
            stmt.bindLong(5, when_date);
        }
 
        Boolean missed = entity.getMissed();
        if (missed != null) {
            // For example, missed = true binds 1L at index 6, and a null missed leaves index 6
            // NULL.
            stmt.bindLong(6, missed ? 1L: 0L);
        }
 
        Integer notif_intent_id = entity.getNotif_intent_id();
        if (notif_intent_id != null) {
            stmt.bindLong(7, notif_intent_id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ExpandedSchedule readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull so SQL NULL becomes a Java null; for example, with
        // offset 0, notif_intent_id (ordinal 6) comes from column 6, and a stored 0 in MISSED
        // yields false.
        ExpandedSchedule entity = new ExpandedSchedule( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // schedule_item_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // abs_when
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // when_time
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // when_date
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // missed
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // notif_intent_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ExpandedSchedule entity, int offset) {
        // Refills an existing object in place, overwriting every field including id; NULL columns
        // reset fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSchedule_item_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAbs_when(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWhen_time(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setWhen_date(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMissed(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setNotif_intent_id(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ExpandedSchedule entity, long rowId) {
        // Stores the row id from the insert so that later update, delete and getKey calls address
        // the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ExpandedSchedule entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
