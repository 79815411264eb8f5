/*
 * Maps VitalChartMeta objects to and from the VITAL_CHART_META SQLite table through greenDAO's
 * AbstractDao, keyed by the Long _id column. Properties gives each field's column ordinal and
 * name, createTable builds columns in that same order, bindValues writes an entity into a
 * statement by ordinal plus one, and readEntity reads a cursor row back by ordinal plus offset.
 * All four must keep the same column order; moving one column without the others would put values
 * into the wrong fields. After an insert the generated row id is copied back into the entity.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "VITAL_CHART_META".
*/
public class VitalChartMetaDao extends AbstractDao<VitalChartMeta, Long> {

    public static final String TABLENAME = "VITAL_CHART_META";

    /**
     * Properties of entity VitalChartMeta.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; its column name is _id, not ID, which is the name every
         * query through this property uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Display_name = new Property(2, String.class, "display_name", false, "DISPLAY_NAME");
        public final static Property Default_unit = new Property(3, String.class, "default_unit", false, "DEFAULT_UNIT");
        public final static Property Alias = new Property(4, String.class, "alias", false, "ALIAS");
        public final static Property Unit_options = new Property(5, String.class, "unit_options", false, "UNIT_OPTIONS");
        public final static Property Description = new Property(6, String.class, "description", false, "DESCRIPTION");
        public final static Property Sticky_group = new Property(7, Long.class, "sticky_group", false, "STICKY_GROUP");
        /**
         * The column name ORDER is an SQL keyword, so the DDL in createTable quotes it.
         */
        public final static Property Order = new Property(8, Float.class, "order", false, "ORDER");
        public final static Property Misc_settings = new Property(9, String.class, "misc_settings", false, "MISC_SETTINGS");
    };


    public VitalChartMetaDao(DaoConfig config) {
        super(config);
    }

    public VitalChartMetaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the same prefix goes on both the table and the index statement, so
        // repeated calls do not fail once the schema exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'VITAL_CHART_META' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'DISPLAY_NAME' TEXT," + // 2: display_name
                "'DEFAULT_UNIT' TEXT," + // 3: default_unit
                "'ALIAS' TEXT," + // 4: alias
                "'UNIT_OPTIONS' TEXT," + // 5: unit_options
                "'DESCRIPTION' TEXT," + // 6: description
                "'STICKY_GROUP' INTEGER," + // 7: sticky_group
                "'ORDER' REAL," + // 8: order
                "'MISC_SETTINGS' TEXT);"); // 9: misc_settings
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_VITAL_CHART_META__id ON VITAL_CHART_META" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VITAL_CHART_META'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VitalChartMeta entity) {
        // Statement bindings stay in place until cleared; without this, a null field would keep
        // the value bound for the previous entity instead of being written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based, so each one is the Properties ordinal plus one: id
            // (ordinal 0) goes to position 1, misc_settings (ordinal 9) to position 10.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(3, display_name);
        }
 
        String default_unit = entity.getDefault_unit();
        if (default_unit != null) {
            stmt.bindString(4, default_unit);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(5, alias);
        }
 
        String unit_options = entity.getUnit_options();
        if (unit_options != null) {
            stmt.bindString(6, unit_options);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        Long sticky_group = entity.getSticky_group();
        if (sticky_group != null) {
            stmt.bindLong(8, sticky_group);
        }
 
        Float order = entity.getOrder();
        if (order != null) {
            // The Float is widened to double, matching the REAL column type.
            stmt.bindDouble(9, order);
        }
 
        String misc_settings = entity.getMisc_settings();
        if (misc_settings != null) {
            stmt.bindString(10, misc_settings);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, so it is read at offset with no extra step;
        // offset is non-zero when the row's columns begin later in a joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VitalChartMeta readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong and getFloat return 0 for NULL
        // and would turn a missing value into a real zero.
        VitalChartMeta entity = new VitalChartMeta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // display_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // default_unit
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // alias
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // unit_options
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // description
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // sticky_group
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // order
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // misc_settings
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VitalChartMeta entity, int offset) {
        // Fills an existing entity in place, using the same column positions as the
        // constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplay_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDefault_unit(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAlias(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUnit_options(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSticky_group(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setOrder(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setMisc_settings(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VitalChartMeta entity, long rowId) {
        // For an INTEGER PRIMARY KEY column SQLite's row id is the _id value, so the insert's row
        // id becomes the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VitalChartMeta entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True, so the DAO allows updates to rows it has already stored, not just inserts.
        return true;
    }
    
}
