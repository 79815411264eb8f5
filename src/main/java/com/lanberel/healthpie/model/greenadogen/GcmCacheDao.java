/*
 * Maps GcmCache objects to rows of the GCM_CACHE SQLite table through the greenDAO base class,
 * which calls these methods. createTable and dropTable manage the schema. bindValues fills an
 * insert or update statement from an entity, readEntity and readKey turn cursor rows back into
 * objects, and updateKeyAfterInsert copies the generated row id back. Every method relies on the
 * same column positions: the Property ordinals, the CREATE TABLE order, the 1-based bind indexes
 * and the 0-based cursor offsets all describe the same thirteen columns. Adding or reordering a
 * column therefore means changing all four together.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GCM_CACHE".
*/
public class GcmCacheDao extends AbstractDao<GcmCache, Long> {

    /**
     * The SQL strings below spell the table name out literally, so renaming it means editing them
     * as well as this constant.
     */
    public static final String TABLENAME = "GCM_CACHE";

    /**
     * Properties of entity GcmCache.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is the column's 0-based position, matching the readEntity
         * offsets. Only Id is flagged as primary key, and its column is named "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Gid = new Property(1, Long.class, "gid", false, "GID");
        public final static Property Notif_id = new Property(2, Integer.class, "notif_id", false, "NOTIF_ID");
        public final static Property Gcm_type = new Property(3, String.class, "gcm_type", false, "GCM_TYPE");
        public final static Property Cmd = new Property(4, String.class, "cmd", false, "CMD");
        public final static Property Param_str = new Property(5, String.class, "param_str", false, "PARAM_STR");
        /**
         * A Boolean in Java but an INTEGER column holding 1 or 0; see bindValues and readEntity.
         */
        public final static Property Is_executed = new Property(6, Boolean.class, "is_executed", false, "IS_EXECUTED");
        public final static Property Download_time = new Property(7, Long.class, "download_time", false, "DOWNLOAD_TIME");
        public final static Property Expiry_time = new Property(8, Long.class, "expiry_time", false, "EXPIRY_TIME");
        public final static Property Image_file_path = new Property(9, String.class, "image_file_path", false, "IMAGE_FILE_PATH");
        public final static Property Image_download_status = new Property(10, Integer.class, "image_download_status", false, "IMAGE_DOWNLOAD_STATUS");
        public final static Property Image_download_failed_count = new Property(11, Integer.class, "image_download_failed_count", false, "IMAGE_DOWNLOAD_FAILED_COUNT");
        public final static Property Image_download_trials_count = new Property(12, Integer.class, "image_download_trials_count", false, "IMAGE_DOWNLOAD_TRIALS_COUNT");
    };


    /**
     * Both constructors only pass their arguments to AbstractDao; the second also hands over the
     * session.
     */
    public GcmCacheDao(DaoConfig config) {
        super(config);
    }
    
    public GcmCacheDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // One flag controls both the table and the index statements, so with ifNotExists true a
        // repeated call on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GCM_CACHE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'GID' INTEGER," + // 1: gid
                "'NOTIF_ID' INTEGER," + // 2: notif_id
                "'GCM_TYPE' TEXT," + // 3: gcm_type
                "'CMD' TEXT," + // 4: cmd
                "'PARAM_STR' TEXT," + // 5: param_str
                "'IS_EXECUTED' INTEGER," + // 6: is_executed
                "'DOWNLOAD_TIME' INTEGER," + // 7: download_time
                "'EXPIRY_TIME' INTEGER," + // 8: expiry_time
                "'IMAGE_FILE_PATH' TEXT," + // 9: image_file_path
                "'IMAGE_DOWNLOAD_STATUS' INTEGER," + // 10: image_download_status
                "'IMAGE_DOWNLOAD_FAILED_COUNT' INTEGER," + // 11: image_download_failed_count
                "'IMAGE_DOWNLOAD_TRIALS_COUNT' INTEGER);"); // 12: image_download_trials_count
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_GCM_CACHE__id ON GCM_CACHE" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, SQLite raises an error when the table is missing; true makes
        // repeated drops harmless.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GCM_CACHE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GcmCache entity) {
        // The compiled statement can be reused for many entities, so clearing first resets every
        // parameter to NULL. Each null field below is then simply left unbound; without this, a
        // null field would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Bind indexes are 1-based, one higher than the Property ordinal: id is ordinal 0 and is
        // bound at 1. A null id stays NULL, which lets SQLite's AUTOINCREMENT assign the next row
        // id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long gid = entity.getGid();
        if (gid != null) {
            stmt.bindLong(2, gid);
        }
 
        Integer notif_id = entity.getNotif_id();
        if (notif_id != null) {
            stmt.bindLong(3, notif_id);
        }
 
        String gcm_type = entity.getGcm_type();
        if (gcm_type != null) {
            stmt.bindString(4, gcm_type);
        }
 
        String cmd = entity.getCmd();
        if (cmd != null) {
            stmt.bindString(5, cmd);
        }
 
        String param_str = entity.getParam_str();
        if (param_str != null) {
            stmt.bindString(6, param_str);
        }
 
        Boolean is_executed = entity.getIs_executed();
        if (is_executed != null) {
            // True is stored as 1L and false as 0L. Null stays unbound, so the column reads back
            // as NULL, not false.
            stmt.bindLong(7, is_executed ? 1L: 0L);
        }
 
        Long download_time = entity.getDownload_time();
        if (download_time != null) {
            stmt.bindLong(8, download_time);
        }
 
        Long expiry_time = entity.getExpiry_time();
        if (expiry_time != null) {
            stmt.bindLong(9, expiry_time);
        }
 
        String image_file_path = entity.getImage_file_path();
        if (image_file_path != null) {
            stmt.bindString(10, image_file_path);
        }
 
        Integer image_download_status = entity.getImage_download_status();
        if (image_download_status != null) {
            stmt.bindLong(11, image_download_status);
        }
 
        Integer image_download_failed_count = entity.getImage_download_failed_count();
        if (image_download_failed_count != null) {
            stmt.bindLong(12, image_download_failed_count);
        }
 
        Integer image_download_trials_count = entity.getImage_download_trials_count();
        if (image_download_trials_count != null) {
            stmt.bindLong(13, image_download_trials_count);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row: a plain query passes 0,
        // while a joined query can pass a later position. The key is the column at offset + 0 and
        // may be null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GcmCache readEntity(Cursor cursor, int offset) {
        // Builds a new object from the thirteen values in column order, each null when its column
        // is SQL NULL. Example: with offset 0 and IS_EXECUTED holding 1, getShort(6) != 0 gives
        // true; 0 gives false, and any other nonzero number also reads as true.
        GcmCache entity = new GcmCache( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // gid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // notif_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // gcm_type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cmd
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // param_str
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // is_executed
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // download_time
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // expiry_time
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // image_file_path
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // image_download_status
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // image_download_failed_count
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12) // image_download_trials_count
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GcmCache entity, int offset) {
        // Same mapping as the two-argument readEntity, but it writes into an existing instance
        // through its setters, so callers holding that object see the fresh values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setNotif_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGcm_type(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCmd(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setParam_str(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIs_executed(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDownload_time(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setExpiry_time(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setImage_file_path(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setImage_download_status(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setImage_download_failed_count(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setImage_download_trials_count(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GcmCache entity, long rowId) {
        // Receives the row id SQLite generated for the insert; storing it in the entity makes
        // getKey return it, so later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GcmCache entity) {
        // Returns null both for a null entity and for an entity whose id is null, such as one
        // never inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class refresh an existing instance in place through the
        // three-argument readEntity.
        return true;
    }
    
}
