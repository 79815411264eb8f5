/*
 * Maps the DB_PREFERENCES table, whose rows hold a text key with a type and a value, to
 * DbPreferences objects. The static methods create and drop the table. bindValues writes an
 * entity's fields into a prepared statement, and the read methods rebuild entities from cursor
 * columns. All of them share one column order: key, type, value.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DB_PREFERENCES.
*/
public class DbPreferencesDao extends AbstractDao<DbPreferences, String> {

    public static final String TABLENAME = "DB_PREFERENCES";

    /**
     * Properties of entity DbPreferences.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal used as the cursor offset below, and true marks
         * key as the primary key, so lookups go by this string.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
    };


    public DbPreferencesDao(DaoConfig config) {
        super(config);
    }
    
    public DbPreferencesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix also guards the index statement, so createTable(db, true) does not fail
        // on an existing table or index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_PREFERENCES' (" + //
                "'KEY' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'TYPE' TEXT," + // 1: type
                "'VALUE' TEXT);"); // 2: value
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_PREFERENCES_KEY ON DB_PREFERENCES" +
                " (KEY);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_PREFERENCES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DbPreferences entity) {
        // The statement is reused across entities. Clearing first makes a null field stay unbound,
        // which SQLite stores as NULL, instead of keeping the previous entity's value. A null key
        // therefore meets the NOT NULL primary key and the insert fails.
        stmt.clearBindings();
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row. With offset 0, key is column 0,
        // type is 1 and value is 2.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbPreferences readEntity(Cursor cursor, int offset) {
        DbPreferences entity = new DbPreferences( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbPreferences entity, int offset) {
        // Refreshes an existing instance in place, so callers already holding that object see the
        // reloaded values.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DbPreferences entity, long rowId) {
        // The key is text supplied by the caller rather than SQLite's row id, so rowId is ignored
        // and the entity's own key is returned.
        return entity.getKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DbPreferences entity) {
        if(entity != null) {
            return entity.getKey();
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
