/*
 * Maps ScheduleItem objects to the SCHEDULE_ITEM table through greenDAO's AbstractDao, which calls
 * these overrides whenever it writes or reads rows. Writing goes through bindValues, which binds
 * each non-null field of the entity to a reused prepared statement; after an insert,
 * updateKeyAfterInsert puts the generated row id into the entity. Reading goes through readKey and
 * the two readEntity variants, which take columns from a cursor starting at an offset supplied by
 * the caller. The nineteen columns keep one order across the Properties ordinals, the CREATE TABLE
 * text, the bind indexes and the cursor reads, so adding or moving a column means editing all four
 * places in step.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SCHEDULE_ITEM".
*/
public class ScheduleItemDao extends AbstractDao<ScheduleItem, Long> {

    public static final String TABLENAME = "SCHEDULE_ITEM";

    /**
     * Properties of entity ScheduleItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property records the ordinal, the Java type, the entity field name, whether it is
         * the primary key, and the column name. The ordinal is also the column's cursor position
         * after the offset, and one less than its bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Record_id = new Property(1, Long.class, "record_id", false, "RECORD_ID");
        public final static Property Schedule_name = new Property(2, String.class, "schedule_name", false, "SCHEDULE_NAME");
        public final static Property Schedule_type = new Property(3, String.class, "schedule_type", false, "SCHEDULE_TYPE");
        public final static Property Med_type = new Property(4, String.class, "med_type", false, "MED_TYPE");
        public final static Property Item_code = new Property(5, String.class, "item_code", false, "ITEM_CODE");
        public final static Property Quantity = new Property(6, String.class, "quantity", false, "QUANTITY");
        public final static Property Food_condition = new Property(7, String.class, "food_condition", false, "FOOD_CONDITION");
        public final static Property Note = new Property(8, String.class, "note", false, "NOTE");
        /**
         * Declared Boolean but stored in an INTEGER column, so queries on it compare against 1 and
         * 0.
         */
        public final static Property No_alerts = new Property(9, Boolean.class, "no_alerts", false, "NO_ALERTS");
        public final static Property When_desc = new Property(10, String.class, "when_desc", false, "WHEN_DESC");
        public final static Property Duration_desc = new Property(11, String.class, "duration_desc", false, "DURATION_DESC");
        public final static Property Freq = new Property(12, String.class, "freq", false, "FREQ");
        public final static Property Duration_amount = new Property(13, String.class, "duration_amount", false, "DURATION_AMOUNT");
        public final static Property Duration_unit = new Property(14, String.class, "duration_unit", false, "DURATION_UNIT");
        /**
         * Both time properties are Long and map to INTEGER columns with no conversion.
         */
        public final static Property Signoff_time = new Property(15, Long.class, "signoff_time", false, "SIGNOFF_TIME");
        public final static Property Last_modified_time = new Property(16, Long.class, "last_modified_time", false, "LAST_MODIFIED_TIME");
        public final static Property Start_date = new Property(17, String.class, "start_date", false, "START_DATE");
        public final static Property Date = new Property(18, String.class, "date", false, "DATE");
    };


    public ScheduleItemDao(DaoConfig config) {
        super(config);
    }

    public ScheduleItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the _id index are created only when missing,
        // so the call is repeatable. With false, an existing table makes execSQL throw before the
        // index statement runs.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SCHEDULE_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'RECORD_ID' INTEGER," + // 1: record_id
                "'SCHEDULE_NAME' TEXT," + // 2: schedule_name
                "'SCHEDULE_TYPE' TEXT," + // 3: schedule_type
                "'MED_TYPE' TEXT," + // 4: med_type
                "'ITEM_CODE' TEXT," + // 5: item_code
                "'QUANTITY' TEXT," + // 6: quantity
                "'FOOD_CONDITION' TEXT," + // 7: food_condition
                "'NOTE' TEXT," + // 8: note
                "'NO_ALERTS' INTEGER," + // 9: no_alerts
                "'WHEN_DESC' TEXT," + // 10: when_desc
                "'DURATION_DESC' TEXT," + // 11: duration_desc
                "'FREQ' TEXT," + // 12: freq
                "'DURATION_AMOUNT' TEXT," + // 13: duration_amount
                "'DURATION_UNIT' TEXT," + // 14: duration_unit
                "'SIGNOFF_TIME' INTEGER," + // 15: signoff_time
                "'LAST_MODIFIED_TIME' INTEGER," + // 16: last_modified_time
                "'START_DATE' TEXT," + // 17: start_date
                "'DATE' TEXT);"); // 18: date
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SCHEDULE_ITEM__id ON SCHEDULE_ITEM" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SCHEDULE_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ScheduleItem entity) {
        // The statement is reused across entities and unbound parameters read as NULL. Clearing
        // first means a null field in this entity is stored as NULL instead of keeping the last
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so the AUTOINCREMENT key gets NULL and SQLite
            // picks a new row id.
            stmt.bindLong(1, id);
        }
 
        Long record_id = entity.getRecord_id();
        if (record_id != null) {
            // Bind indexes run one above the ordinal: record_id has ordinal 1 and binds at 2.
            stmt.bindLong(2, record_id);
        }
 
        String schedule_name = entity.getSchedule_name();
        if (schedule_name != null) {
            stmt.bindString(3, schedule_name);
        }
 
        String schedule_type = entity.getSchedule_type();
        if (schedule_type != null) {
            stmt.bindString(4, schedule_type);
        }
 
        String med_type = entity.getMed_type();
        if (med_type != null) {
            stmt.bindString(5, med_type);
        }
 
        String item_code = entity.getItem_code();
        if (item_code != null) {
            stmt.bindString(6, item_code);
        }
 
        String quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindString(7, quantity);
        }
 
        String food_condition = entity.getFood_condition();
        if (food_condition != null) {
            stmt.bindString(8, food_condition);
        }
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(9, note);
        }
 
        Boolean no_alerts = entity.getNo_alerts();
        if (no_alerts != null) {
            // no_alerts has ordinal 9, so it binds at index 10, as 1 for true or 0 for false. A
            // null Boolean is left as NULL, not false.
            stmt.bindLong(10, no_alerts ? 1L: 0L);
        }
 
        String when_desc = entity.getWhen_desc();
        if (when_desc != null) {
            stmt.bindString(11, when_desc);
        }
 
        String duration_desc = entity.getDuration_desc();
        if (duration_desc != null) {
            stmt.bindString(12, duration_desc);
        }
 
        String freq = entity.getFreq();
        if (freq != null) {
            stmt.bindString(13, freq);
        }
 
        String duration_amount = entity.getDuration_amount();
        if (duration_amount != null) {
            stmt.bindString(14, duration_amount);
        }
 
        String duration_unit = entity.getDuration_unit();
        if (duration_unit != null) {
            stmt.bindString(15, duration_unit);
        }
 
        Long signoff_time = entity.getSignoff_time();
        if (signoff_time != null) {
            // Long values bind unchanged.
            stmt.bindLong(16, signoff_time);
        }
 
        Long last_modified_time = entity.getLast_modified_time();
        if (last_modified_time != null) {
            stmt.bindLong(17, last_modified_time);
        }
 
        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(18, start_date);
        }
 
        String date = entity.getDate();
        if (date != null) {
            // date is the last column: ordinal 18, bind index 19.
            stmt.bindString(19, date);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the _id column is NULL, otherwise the long read at the row's offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ScheduleItem readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order 0 to 18, each read at offset plus its ordinal.
        // With offset 0, no_alerts is read from column 9. Every column is checked for NULL before
        // reading, so missing values stay null instead of becoming 0 or false.
        ScheduleItem entity = new ScheduleItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // record_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // schedule_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // schedule_type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // med_type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // item_code
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // quantity
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // food_condition
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // note
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // no_alerts
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // when_desc
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // duration_desc
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // freq
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // duration_amount
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // duration_unit
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // signoff_time
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // last_modified_time
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // start_date
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // date
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ScheduleItem entity, int offset) {
        // Refills an existing object in place instead of constructing one, with the same column
        // positions and null handling as the constructing variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecord_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSchedule_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSchedule_type(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMed_type(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setItem_code(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setQuantity(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFood_condition(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNote(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Any nonzero stored value, for example 2, reads as true; only 0 reads as false.
        entity.setNo_alerts(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setWhen_desc(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDuration_desc(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFreq(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDuration_amount(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDuration_unit(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSignoff_time(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setLast_modified_time(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setStart_date(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDate(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ScheduleItem entity, long rowId) {
        // Writes the new row id into the entity so the caller's object carries its key after
        // insert. The same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ScheduleItem entity) {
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
        // Returning true lets the base class update existing rows of this table.
        return true;
    }
    
}
