/*
 * Maps MeddbName objects to rows of the MEDDB_NAME SQLite table through greenDAO's AbstractDao,
 * keyed by a Long in the _id column. The static createTable and dropTable build or remove the
 * table and its index. bindValues writes fields into a statement by parameter position, readEntity
 * reads them back from a cursor at a column offset, and updateKeyAfterInsert copies the generated
 * row id into the entity. Column order is shared by Properties, the CREATE statement, bindValues
 * and readEntity, so all four must change together.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MEDDB_NAME".
*/
public class MeddbNameDao extends AbstractDao<MeddbName, Long> {

    public static final String TABLENAME = "MEDDB_NAME";

    /**
     * Properties of entity MeddbName.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position, which matches the CREATE order, the bind
         * index minus one and the offset step in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Svr_type = new Property(2, String.class, "svr_type", false, "SVR_TYPE");
        public final static Property Svr_id = new Property(3, Long.class, "svr_id", false, "SVR_ID");
        public final static Property Is_info = new Property(4, Boolean.class, "is_info", false, "IS_INFO");
        public final static Property Tags = new Property(5, String.class, "tags", false, "TAGS");
    };


    public MeddbNameDao(DaoConfig config) {
        super(config);
    }

    public MeddbNameDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the table and index statements both do nothing when the objects
        // already exist, so a repeated call does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MEDDB_NAME' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SVR_TYPE' TEXT," + // 2: svr_type
                "'SVR_ID' INTEGER," + // 3: svr_id
                "'IS_INFO' INTEGER," + // 4: is_info
                "'TAGS' TEXT);"); // 5: tags
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MEDDB_NAME__id ON MEDDB_NAME" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEDDB_NAME'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MeddbName entity) {
        // Null fields are skipped rather than bound, so clearing is needed; without it a value
        // from an earlier binding would be written into that column. A null id then binds NULL,
        // and AUTOINCREMENT picks the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String svr_type = entity.getSvr_type();
        if (svr_type != null) {
            stmt.bindString(3, svr_type);
        }
 
        Long svr_id = entity.getSvr_id();
        if (svr_id != null) {
            stmt.bindLong(4, svr_id);
        }
 
        Boolean is_info = entity.getIs_info();
        if (is_info != null) {
            // Booleans are stored as INTEGER 1 or 0; a null leaves the column NULL.
            stmt.bindLong(5, is_info ? 1L: 0L);
        }
 
        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(6, tags);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first selected column at the offset; a NULL _id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MeddbName readEntity(Cursor cursor, int offset) {
        MeddbName entity = new MeddbName( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // svr_type
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // svr_id
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // is_info
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // tags
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MeddbName entity, int offset) {
        // Fills an existing entity in place with the same mapping as the constructing readEntity,
        // overwriting every field, including those that read as NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSvr_type(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSvr_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setIs_info(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setTags(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MeddbName entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, the SQLite row id is the key itself, so the entity
        // carries its new key after an insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MeddbName entity) {
        // A null entity gives a null key instead of throwing.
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
