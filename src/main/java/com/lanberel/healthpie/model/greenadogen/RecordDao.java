/*
 * Maps Record objects to and from the SQLite table RECORD for the greenDAO AbstractDao base class,
 * keyed by the Long in column _id. createTable and dropTable manage the schema. bindValues copies
 * a Record's fields into a prepared insert or update statement, and readKey and the two readEntity
 * overloads copy a cursor row back. All of these depend on one shared column order, set by the
 * Properties ordinals, the CREATE TABLE column list, the bind indexes (ordinal + 1) and the cursor
 * offsets, so adding or moving a column means changing all four. updateKeyAfterInsert and getKey
 * link the in-memory id to the database row id.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "RECORD".
*/
public class RecordDao extends AbstractDao<Record, Long> {

    /**
     * Table name exposed to the base class and to callers; it must equal the quoted name used in
     * createTable and dropTable.
     */
    public static final String TABLENAME = "RECORD";

    /**
     * Properties of entity Record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the column's ordinal, Java type, field name, a primary-key flag and
         * the SQL column name. The ordinal is the position the readers use as offset + ordinal.
         * Only Id is marked as primary key, and it maps to column _id rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, Long.class, "uid", false, "UID");
        public final static Property Svr_rec_type = new Property(2, String.class, "svr_rec_type", false, "SVR_REC_TYPE");
        public final static Property Svr_rec_id = new Property(3, Long.class, "svr_rec_id", false, "SVR_REC_ID");
        public final static Property Svr_group_id = new Property(4, Long.class, "svr_group_id", false, "SVR_GROUP_ID");
        public final static Property Local_group_id = new Property(5, Long.class, "local_group_id", false, "LOCAL_GROUP_ID");
        public final static Property Record_date = new Property(6, Long.class, "record_date", false, "RECORD_DATE");
        public final static Property Name = new Property(7, String.class, "name", false, "NAME");
        public final static Property Diagnosis = new Property(8, String.class, "diagnosis", false, "DIAGNOSIS");
        public final static Property Doctor = new Property(9, String.class, "doctor", false, "DOCTOR");
        public final static Property Page_ids = new Property(10, String.class, "page_ids", false, "PAGE_IDS");
        public final static Property Raw_response = new Property(11, String.class, "raw_response", false, "RAW_RESPONSE");
        public final static Property Digital_record = new Property(12, String.class, "digital_record", false, "DIGITAL_RECORD");
        public final static Property Meta_download_time = new Property(13, Long.class, "meta_download_time", false, "META_DOWNLOAD_TIME");
        public final static Property Client_key = new Property(14, String.class, "client_key", false, "CLIENT_KEY");
        public final static Property Review_status = new Property(15, Short.class, "review_status", false, "REVIEW_STATUS");
        public final static Property Status = new Property(16, Short.class, "status", false, "STATUS");
        public final static Property Alive_till = new Property(17, Long.class, "alive_till", false, "ALIVE_TILL");
        public final static Property Signoff_time = new Property(18, Long.class, "signoff_time", false, "SIGNOFF_TIME");
        public final static Property Last_modified_time = new Property(19, Long.class, "last_modified_time", false, "LAST_MODIFIED_TIME");
        public final static Property No_alerts_on_app = new Property(20, Boolean.class, "no_alerts_on_app", false, "NO_ALERTS_ON_APP");
        /**
         * The last ordinal is 21, so a row has 22 columns and bindValues uses indexes 1 through
         * 22.
         */
        public final static Property Source_type = new Property(21, String.class, "source_type", false, "SOURCE_TYPE");
    };


    public RecordDao(DaoConfig config) {
        super(config);
    }

    /**
     * Takes the DaoSession that owns this DAO and hands it to the base class along with the
     * config.
     */
    public RecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on both the table and its index. For example, true gives "CREATE
        // TABLE IF NOT EXISTS 'RECORD' (", which makes repeated calls succeed. With false, a
        // second call fails because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // When the base class selects all columns, readEntity relies on this column order. Binding
        // NULL for _id makes SQLite choose the key, and AUTOINCREMENT stops it from reusing the
        // keys of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "'RECORD' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'UID' INTEGER," + // 1: uid
                "'SVR_REC_TYPE' TEXT," + // 2: svr_rec_type
                "'SVR_REC_ID' INTEGER," + // 3: svr_rec_id
                "'SVR_GROUP_ID' INTEGER," + // 4: svr_group_id
                "'LOCAL_GROUP_ID' INTEGER," + // 5: local_group_id
                "'RECORD_DATE' INTEGER," + // 6: record_date
                "'NAME' TEXT," + // 7: name
                "'DIAGNOSIS' TEXT," + // 8: diagnosis
                "'DOCTOR' TEXT," + // 9: doctor
                "'PAGE_IDS' TEXT," + // 10: page_ids
                "'RAW_RESPONSE' TEXT," + // 11: raw_response
                "'DIGITAL_RECORD' TEXT," + // 12: digital_record
                "'META_DOWNLOAD_TIME' INTEGER," + // 13: meta_download_time
                "'CLIENT_KEY' TEXT," + // 14: client_key
                "'REVIEW_STATUS' INTEGER," + // 15: review_status
                "'STATUS' INTEGER," + // 16: status
                "'ALIVE_TILL' INTEGER," + // 17: alive_till
                "'SIGNOFF_TIME' INTEGER," + // 18: signoff_time
                "'LAST_MODIFIED_TIME' INTEGER," + // 19: last_modified_time
                "'NO_ALERTS_ON_APP' INTEGER," + // 20: no_alerts_on_app
                "'SOURCE_TYPE' TEXT);"); // 21: source_type
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECORD__id ON RECORD" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when the table is missing; with true, dropping a
        // missing table does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECORD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Record entity) {
        // Clearing comes first because the statement is reused between entities and null fields
        // below are skipped rather than bound. Without the clear, a null field would keep the
        // previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one more than the Properties ordinal. A null id is left
        // unbound, and so NULL, which lets SQLite assign the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(2, uid);
        }
 
        String svr_rec_type = entity.getSvr_rec_type();
        if (svr_rec_type != null) {
            stmt.bindString(3, svr_rec_type);
        }
 
        Long svr_rec_id = entity.getSvr_rec_id();
        if (svr_rec_id != null) {
            stmt.bindLong(4, svr_rec_id);
        }
 
        Long svr_group_id = entity.getSvr_group_id();
        if (svr_group_id != null) {
            stmt.bindLong(5, svr_group_id);
        }
 
        Long local_group_id = entity.getLocal_group_id();
        if (local_group_id != null) {
            stmt.bindLong(6, local_group_id);
        }
 
        Long record_date = entity.getRecord_date();
        if (record_date != null) {
            stmt.bindLong(7, record_date);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        String diagnosis = entity.getDiagnosis();
        if (diagnosis != null) {
            stmt.bindString(9, diagnosis);
        }
 
        String doctor = entity.getDoctor();
        if (doctor != null) {
            stmt.bindString(10, doctor);
        }
 
        String page_ids = entity.getPage_ids();
        if (page_ids != null) {
            stmt.bindString(11, page_ids);
        }
 
        String raw_response = entity.getRaw_response();
        if (raw_response != null) {
            stmt.bindString(12, raw_response);
        }
 
        String digital_record = entity.getDigital_record();
        if (digital_record != null) {
            stmt.bindString(13, digital_record);
        }
 
        Long meta_download_time = entity.getMeta_download_time();
        if (meta_download_time != null) {
            stmt.bindLong(14, meta_download_time);
        }
 
        String client_key = entity.getClient_key();
        if (client_key != null) {
            stmt.bindString(15, client_key);
        }
 
        // Short values widen to long for bindLong; for example, a review_status of 3 is bound as
        // 3L at index 16.
        Short review_status = entity.getReview_status();
        if (review_status != null) {
            stmt.bindLong(16, review_status);
        }
 
        Short status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(17, status);
        }
 
        Long alive_till = entity.getAlive_till();
        if (alive_till != null) {
            stmt.bindLong(18, alive_till);
        }
 
        Long signoff_time = entity.getSignoff_time();
        if (signoff_time != null) {
            stmt.bindLong(19, signoff_time);
        }
 
        Long last_modified_time = entity.getLast_modified_time();
        if (last_modified_time != null) {
            stmt.bindLong(20, last_modified_time);
        }
 
        Boolean no_alerts_on_app = entity.getNo_alerts_on_app();
        if (no_alerts_on_app != null) {
            // Booleans are stored as 1 or 0, and readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(21, no_alerts_on_app ? 1L: 0L);
        }
 
        String source_type = entity.getSource_type();
        if (source_type != null) {
            // Index 22, for ordinal 21, is the last parameter; the statement the base class
            // prepares must list the columns in this same order.
            stmt.bindString(22, source_type);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, so it sits at offset + 0; a NULL key
        // gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Record readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the same code can read
        // rows in which other columns come first. Each value is read at offset + ordinal, and
        // isNull is checked first so NULL columns become null fields instead of a number.
        Record entity = new Record( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // svr_rec_type
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // svr_rec_id
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // svr_group_id
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // local_group_id
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // record_date
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // diagnosis
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // doctor
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // page_ids
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // raw_response
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // digital_record
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // meta_download_time
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // client_key
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15), // review_status
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16), // status
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // alive_till
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // signoff_time
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // last_modified_time
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // no_alerts_on_app
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // source_type
        );
        // The result is not yet keyed anywhere by this method; the base class decides what to do
        // with it.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Record entity, int offset) {
        // Uses the same mapping as the constructor form but writes into an existing Record through
        // its setters, so a caller's object is refreshed in place. Every field is overwritten,
        // with null wherever the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSvr_rec_type(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSvr_rec_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSvr_group_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLocal_group_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setRecord_date(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDiagnosis(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDoctor(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPage_ids(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRaw_response(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDigital_record(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMeta_download_time(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setClient_key(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setReview_status(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15));
        entity.setStatus(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16));
        entity.setAlive_till(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setSignoff_time(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setLast_modified_time(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        // For example, a stored 1 gives true, a 0 gives false and NULL gives null.
        entity.setNo_alerts_on_app(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setSource_type(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Record entity, long rowId) {
        // rowId is the value SQLite returned for the insert. Storing it gives the caller's object
        // its new key, and the same value is returned to the base class as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Record entity) {
        // A null entity gives a null key instead of an exception, and an entity whose id was never
        // set also gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true because Record has setters, which updateKeyAfterInsert and the in-place
        // readEntity both use.
        return true;
    }
    
}
