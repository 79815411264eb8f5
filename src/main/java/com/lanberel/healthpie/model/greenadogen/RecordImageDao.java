/*
 * Maps RecordImage objects to and from the SQLite table RECORD_IMAGE for greenDAO's AbstractDao,
 * keyed by the Long in column _id, in the same way RecordDao does for RECORD. The Properties
 * ordinals, the CREATE TABLE column list, the 1-based bind indexes in bindValues and the offset +
 * ordinal reads in readEntity all follow one order of 11 columns, so any column change must be
 * made in all of them. bindValues carries a RecordImage into a prepared statement, readKey and
 * readEntity carry a cursor row back, and updateKeyAfterInsert writes the new row id into the
 * object.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "RECORD_IMAGE".
*/
public class RecordImageDao extends AbstractDao<RecordImage, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "RECORD_IMAGE";

    /**
     * Properties of entity RecordImage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only primary-key property and maps to column _id. Ordinals run from 0 to 10
         * and give each column's position after offset in a cursor row.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Svr_page_id = new Property(1, String.class, "svr_page_id", false, "SVR_PAGE_ID");
        public final static Property Record_id = new Property(2, Long.class, "record_id", false, "RECORD_ID");
        public final static Property File_path = new Property(3, String.class, "file_path", false, "FILE_PATH");
        public final static Property Source = new Property(4, Short.class, "source", false, "SOURCE");
        public final static Property Picture_taken_time = new Property(5, Long.class, "picture_taken_time", false, "PICTURE_TAKEN_TIME");
        public final static Property Downloaded_time = new Property(6, Long.class, "downloaded_time", false, "DOWNLOADED_TIME");
        public final static Property Uploaded_time = new Property(7, Long.class, "uploaded_time", false, "UPLOADED_TIME");
        public final static Property Download_status = new Property(8, Short.class, "download_status", false, "DOWNLOAD_STATUS");
        public final static Property Is_uploaded = new Property(9, Boolean.class, "is_uploaded", false, "IS_UPLOADED");
        public final static Property Status = new Property(10, Short.class, "status", false, "STATUS");
    };


    public RecordImageDao(DaoConfig config) {
        super(config);
    }

    public RecordImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix goes on both the table and its index. true gives "CREATE TABLE IF NOT EXISTS
        // 'RECORD_IMAGE'", so repeated calls succeed; with false, the call fails if the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Binding NULL for _id lets SQLite choose the key, and AUTOINCREMENT keeps it from handing
        // out the keys of deleted rows again.
        db.execSQL("CREATE TABLE " + constraint + "'RECORD_IMAGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SVR_PAGE_ID' TEXT," + // 1: svr_page_id
                "'RECORD_ID' INTEGER," + // 2: record_id
                "'FILE_PATH' TEXT," + // 3: file_path
                "'SOURCE' INTEGER," + // 4: source
                "'PICTURE_TAKEN_TIME' INTEGER," + // 5: picture_taken_time
                "'DOWNLOADED_TIME' INTEGER," + // 6: downloaded_time
                "'UPLOADED_TIME' INTEGER," + // 7: uploaded_time
                "'DOWNLOAD_STATUS' INTEGER," + // 8: download_status
                "'IS_UPLOADED' INTEGER," + // 9: is_uploaded
                "'STATUS' INTEGER);"); // 10: status
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECORD_IMAGE__id ON RECORD_IMAGE" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECORD_IMAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RecordImage entity) {
        // Clearing comes first because the statement is reused and null fields below are skipped
        // rather than bound; without it, a null field would keep the previous entity's value.
        stmt.clearBindings();
 
        // The bind index is ordinal + 1; for example, file_path at ordinal 3 binds at index 4.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String svr_page_id = entity.getSvr_page_id();
        if (svr_page_id != null) {
            stmt.bindString(2, svr_page_id);
        }
 
        Long record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(3, record_id);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(4, file_path);
        }
 
        Short source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Long picture_taken_time = entity.getPicture_taken_time();
        if (picture_taken_time != null) {
            stmt.bindLong(6, picture_taken_time);
        }
 
        Long downloaded_time = entity.getDownloaded_time();
        if (downloaded_time != null) {
            stmt.bindLong(7, downloaded_time);
        }
 
        Long uploaded_time = entity.getUploaded_time();
        if (uploaded_time != null) {
            stmt.bindLong(8, uploaded_time);
        }
 
        Short download_status = entity.getDownload_status();
        if (download_status != null) {
            stmt.bindLong(9, download_status);
        }
 
        Boolean is_uploaded = entity.getIs_uploaded();
        if (is_uploaded != null) {
            // Stored as 1 or 0, which readEntity decodes with != 0.
            stmt.bindLong(10, is_uploaded ? 1L: 0L);
        }
 
        Short status = entity.getStatus();
        if (status != null) {
            // Index 11 is the last of the 11 columns.
            stmt.bindLong(11, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block; a NULL value gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RecordImage readEntity(Cursor cursor, int offset) {
        // Reads each column at offset + ordinal and checks isNull first so NULL columns become
        // null fields. is_uploaded becomes true for any nonzero stored value.
        RecordImage entity = new RecordImage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // svr_page_id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // record_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // file_path
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // picture_taken_time
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // downloaded_time
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // uploaded_time
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8), // download_status
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // is_uploaded
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RecordImage entity, int offset) {
        // Refreshes an existing object in place, overwriting every field, with null wherever the
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSvr_page_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRecord_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFile_path(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4));
        entity.setPicture_taken_time(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setDownloaded_time(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setUploaded_time(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setDownload_status(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8));
        entity.setIs_uploaded(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RecordImage entity, long rowId) {
        // Writes the row id SQLite returned into the entity so the caller's object carries its new
        // key, then returns it to the base class.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RecordImage entity) {
        // Returns null for a null entity and for one whose id was never set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true because RecordImage has setters, which updateKeyAfterInsert and the
        // in-place readEntity both use.
        return true;
    }
    
}
