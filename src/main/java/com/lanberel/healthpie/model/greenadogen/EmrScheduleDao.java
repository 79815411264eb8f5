/*
 * Maps EmrSchedule objects to and from rows of the EMR_SCHEDULE SQLite table for the greenDAO
 * AbstractDao base class, which runs the inherited insert, update, load and query calls through
 * the overrides here. Column order is fixed in several places that must stay aligned: the
 * Properties ordinals, the CREATE TABLE column list, and the positions used by bindValues and both
 * readEntity methods. Property ordinal n is read from cursor offset + n and bound at statement
 * index n + 1. createTable must have run on the database before any DAO operation, and dropTable
 * removes the table together with its rows. Nullable boxed fields map to SQL NULL, and booleans
 * are stored as 0 or 1 integers.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "EMR_SCHEDULE".
*/
public class EmrScheduleDao extends AbstractDao<EmrSchedule, Long> {

    /**
     * Matches the table name hard-coded in the SQL strings of createTable and dropTable, so a
     * rename has to change all three together.
     */
    public static final String TABLENAME = "EMR_SCHEDULE";

    /**
     * Properties of entity EmrSchedule.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds an ordinal, a Java type, a field name, a primary-key flag and a
         * column name; only Id has the primary-key flag, and its column is _id rather than the
         * upper-case field name used by every other property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Svr_id = new Property(1, Long.class, "svr_id", false, "SVR_ID");
        public final static Property Uid = new Property(2, Long.class, "uid", false, "UID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Due_desc = new Property(5, String.class, "due_desc", false, "DUE_DESC");
        public final static Property Due_date = new Property(6, Long.class, "due_date", false, "DUE_DATE");
        public final static Property Advised_date = new Property(7, Long.class, "advised_date", false, "ADVISED_DATE");
        public final static Property Done_date = new Property(8, Long.class, "done_date", false, "DONE_DATE");
        public final static Property Rem_date1 = new Property(9, Long.class, "rem_date1", false, "REM_DATE1");
        public final static Property Rem_date2 = new Property(10, Long.class, "rem_date2", false, "REM_DATE2");
        public final static Property Rem_date3 = new Property(11, Long.class, "rem_date3", false, "REM_DATE3");
        /**
         * Instance is an Integer kept in an INTEGER column; bindValues widens it to long and
         * readEntity reads it back with getInt.
         */
        public final static Property Instance = new Property(12, Integer.class, "instance", false, "INSTANCE");
        public final static Property Consultby_doc = new Property(13, String.class, "consultby_doc", false, "CONSULTBY_DOC");
        public final static Property Details = new Property(14, String.class, "details", false, "DETAILS");
        /**
         * Boolean properties use INTEGER columns holding 1 for true and 0 for false, written in
         * bindValues and read back as getShort(...) != 0, so any nonzero stored value reads as
         * true.
         */
        public final static Property Is_custom = new Property(15, Boolean.class, "is_custom", false, "IS_CUSTOM");
        public final static Property Is_taken = new Property(16, Boolean.class, "is_taken", false, "IS_TAKEN");
    };


    /**
     * Used when no session is at hand; the two-argument form also passes the session on to the
     * base class.
     */
    public EmrScheduleDao(DaoConfig config) {
        super(config);
    }
    
    public EmrScheduleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to the index statement too, so with ifNotExists true a
        // repeated call changes nothing, while with false a second call makes execSQL throw
        // because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id means an insert with a null id gets a fresh row id that SQLite does
        // not reuse, even after deletes.
        db.execSQL("CREATE TABLE " + constraint + "'EMR_SCHEDULE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SVR_ID' INTEGER," + // 1: svr_id
                "'UID' INTEGER," + // 2: uid
                "'TYPE' TEXT," + // 3: type
                "'NAME' TEXT," + // 4: name
                "'DUE_DESC' TEXT," + // 5: due_desc
                "'DUE_DATE' INTEGER," + // 6: due_date
                "'ADVISED_DATE' INTEGER," + // 7: advised_date
                "'DONE_DATE' INTEGER," + // 8: done_date
                "'REM_DATE1' INTEGER," + // 9: rem_date1
                "'REM_DATE2' INTEGER," + // 10: rem_date2
                "'REM_DATE3' INTEGER," + // 11: rem_date3
                "'INSTANCE' INTEGER," + // 12: instance
                "'CONSULTBY_DOC' TEXT," + // 13: consultby_doc
                "'DETAILS' TEXT," + // 14: details
                "'IS_CUSTOM' INTEGER," + // 15: is_custom
                "'IS_TAKEN' INTEGER);"); // 16: is_taken
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_EMR_SCHEDULE__id ON EMR_SCHEDULE" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement fails when the table is absent; SQLite drops the
        // table's index along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EMR_SCHEDULE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, EmrSchedule entity) {
        // Null fields below are skipped rather than bound, so without clearing first, a reused
        // statement would keep an earlier entity's value in that slot; after clearing, an unbound
        // parameter is NULL.
        stmt.clearBindings();
 
        // Bind indexes are 1-based and follow the column order, so property ordinal n goes to
        // index n + 1; a null id leaves _id unbound, letting SQLite assign a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long svr_id = entity.getSvr_id();
        if (svr_id != null) {
            stmt.bindLong(2, svr_id);
        }
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(3, uid);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String due_desc = entity.getDue_desc();
        if (due_desc != null) {
            stmt.bindString(6, due_desc);
        }
 
        Long due_date = entity.getDue_date();
        if (due_date != null) {
            stmt.bindLong(7, due_date);
        }
 
        Long advised_date = entity.getAdvised_date();
        if (advised_date != null) {
            stmt.bindLong(8, advised_date);
        }
 
        Long done_date = entity.getDone_date();
        if (done_date != null) {
            stmt.bindLong(9, done_date);
        }
 
        Long rem_date1 = entity.getRem_date1();
        if (rem_date1 != null) {
            stmt.bindLong(10, rem_date1);
        }
 
        Long rem_date2 = entity.getRem_date2();
        if (rem_date2 != null) {
            stmt.bindLong(11, rem_date2);
        }
 
        Long rem_date3 = entity.getRem_date3();
        if (rem_date3 != null) {
            stmt.bindLong(12, rem_date3);
        }
 
        Integer instance = entity.getInstance();
        if (instance != null) {
            // The Integer is widened to long because bindLong is the statement's only integer
            // binder.
            stmt.bindLong(13, instance);
        }
 
        String consultby_doc = entity.getConsultby_doc();
        if (consultby_doc != null) {
            stmt.bindString(14, consultby_doc);
        }
 
        String details = entity.getDetails();
        if (details != null) {
            stmt.bindString(15, details);
        }
 
        Boolean is_custom = entity.getIs_custom();
        if (is_custom != null) {
            // True becomes 1 and false becomes 0; for example, is_custom = false binds 0L at index
            // 16, while a null is_custom leaves index 16 NULL.
            stmt.bindLong(16, is_custom ? 1L: 0L);
        }
 
        Boolean is_taken = entity.getIs_taken();
        if (is_taken != null) {
            stmt.bindLong(17, is_taken ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column; offset is the cursor index of this entity's first column,
        // which is 0 when the row starts with this table's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EmrSchedule readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which matches the property ordinals;
        // for example, with offset 2, is_taken (ordinal 16) is read from cursor column 18. Each
        // column is tested with isNull first, so SQL NULL becomes a Java null rather than 0, an
        // empty string or false.
        EmrSchedule entity = new EmrSchedule( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // svr_id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // uid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // due_desc
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // due_date
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // advised_date
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // done_date
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // rem_date1
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // rem_date2
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // rem_date3
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // instance
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // consultby_doc
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // details
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // is_custom
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0 // is_taken
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EmrSchedule entity, int offset) {
        // Overwrites every field of an existing entity in place, including id, using the same
        // column positions as the constructor-based readEntity above; a NULL column sets the field
        // to null instead of keeping its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSvr_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUid(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDue_desc(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDue_date(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setAdvised_date(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setDone_date(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setRem_date1(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setRem_date2(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setRem_date3(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setInstance(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setConsultby_doc(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDetails(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIs_custom(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setIs_taken(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(EmrSchedule entity, long rowId) {
        // Called after an insert with the row id SQLite returned; writing it into the entity lets
        // later update, delete and getKey calls find that row. For example, the first insert into
        // a new table gives rowId 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EmrSchedule entity) {
        // A null entity yields null instead of throwing, and an entity not yet inserted, whose id
        // is still null, also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks entities of this type as mutable for the base class, which fits the
        // setters used by the three-argument readEntity.
        return true;
    }
    
}
