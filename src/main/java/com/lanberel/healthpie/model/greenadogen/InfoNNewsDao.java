/*
 * Maps InfoNNews objects to rows of the INFO_NNEWS SQLite table for the greenDAO base class, which
 * calls these methods. createTable and dropTable manage the schema, and bindValues copies an
 * entity's fourteen fields into statement parameters. readEntity and readKey read cursor rows
 * back, and updateKeyAfterInsert writes the generated id into the entity. Property ordinals,
 * CREATE TABLE order, bind indexes (ordinal + 1) and cursor offsets must all agree, so any column
 * change touches each of them.
 */
package com.lanberel.healthpie.model.greenadogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "INFO_NNEWS".
*/
public class InfoNNewsDao extends AbstractDao<InfoNNews, Long> {

    /**
     * The SQL statements below repeat the name literally rather than using this constant.
     */
    public static final String TABLENAME = "INFO_NNEWS";

    /**
     * Properties of entity InfoNNews.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the 0-based column position used as the cursor offset in
         * readEntity. Id is the only primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Svr_info_id = new Property(1, Long.class, "svr_info_id", false, "SVR_INFO_ID");
        public final static Property Svr_info_type = new Property(2, String.class, "svr_info_type", false, "SVR_INFO_TYPE");
        public final static Property Article_created_time = new Property(3, String.class, "article_created_time", false, "ARTICLE_CREATED_TIME");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Author = new Property(5, String.class, "author", false, "AUTHOR");
        public final static Property Reviewed_by = new Property(6, String.class, "reviewed_by", false, "REVIEWED_BY");
        public final static Property Brief_desc = new Property(7, String.class, "brief_desc", false, "BRIEF_DESC");
        public final static Property Full_text = new Property(8, String.class, "full_text", false, "FULL_TEXT");
        /**
         * Is_favorite and Is_liked are Booleans stored in INTEGER columns as 1 or 0.
         */
        public final static Property Is_favorite = new Property(9, Boolean.class, "is_favorite", false, "IS_FAVORITE");
        public final static Property Is_liked = new Property(10, Boolean.class, "is_liked", false, "IS_LIKED");
        public final static Property Likes = new Property(11, Long.class, "likes", false, "LIKES");
        public final static Property Favorites = new Property(12, Long.class, "favorites", false, "FAVORITES");
        /**
         * Likes, Favorites and Views are read and written with getLong and bindLong, so the full
         * 64-bit range round-trips unchanged.
         */
        public final static Property Views = new Property(13, Long.class, "views", false, "VIEWS");
    };


    public InfoNNewsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Both constructors only forward to AbstractDao; this one also passes the session.
     */
    public InfoNNewsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to the CREATE INDEX statement, so ifNotExists true makes the
        // whole call safe to repeat on an existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'INFO_NNEWS' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SVR_INFO_ID' INTEGER," + // 1: svr_info_id
                "'SVR_INFO_TYPE' TEXT," + // 2: svr_info_type
                "'ARTICLE_CREATED_TIME' TEXT," + // 3: article_created_time
                "'TITLE' TEXT," + // 4: title
                "'AUTHOR' TEXT," + // 5: author
                "'REVIEWED_BY' TEXT," + // 6: reviewed_by
                "'BRIEF_DESC' TEXT," + // 7: brief_desc
                "'FULL_TEXT' TEXT," + // 8: full_text
                "'IS_FAVORITE' INTEGER," + // 9: is_favorite
                "'IS_LIKED' INTEGER," + // 10: is_liked
                "'LIKES' INTEGER," + // 11: likes
                "'FAVORITES' INTEGER," + // 12: favorites
                "'VIEWS' INTEGER);"); // 13: views
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_INFO_NNEWS__id ON INFO_NNEWS" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true avoids the SQLite error raised when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INFO_NNEWS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, InfoNNews entity) {
        // Clearing first matters because the statement can be reused: every parameter returns to
        // NULL, so a null field left unbound below is stored as NULL instead of repeating the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Parameters are 1-based: id at 1 and, at the other end, views (ordinal 13) at 14. A null
        // id is left NULL so AUTOINCREMENT picks the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long svr_info_id = entity.getSvr_info_id();
        if (svr_info_id != null) {
            stmt.bindLong(2, svr_info_id);
        }
 
        String svr_info_type = entity.getSvr_info_type();
        if (svr_info_type != null) {
            stmt.bindString(3, svr_info_type);
        }
 
        String article_created_time = entity.getArticle_created_time();
        if (article_created_time != null) {
            stmt.bindString(4, article_created_time);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(6, author);
        }
 
        String reviewed_by = entity.getReviewed_by();
        if (reviewed_by != null) {
            stmt.bindString(7, reviewed_by);
        }
 
        String brief_desc = entity.getBrief_desc();
        if (brief_desc != null) {
            stmt.bindString(8, brief_desc);
        }
 
        String full_text = entity.getFull_text();
        if (full_text != null) {
            stmt.bindString(9, full_text);
        }
 
        Boolean is_favorite = entity.getIs_favorite();
        if (is_favorite != null) {
            // Written as 1L or 0L. A null flag is not bound, so it reads back as null rather than
            // false.
            stmt.bindLong(10, is_favorite ? 1L: 0L);
        }
 
        Boolean is_liked = entity.getIs_liked();
        if (is_liked != null) {
            stmt.bindLong(11, is_liked ? 1L: 0L);
        }
 
        Long likes = entity.getLikes();
        if (likes != null) {
            stmt.bindLong(12, likes);
        }
 
        Long favorites = entity.getFavorites();
        if (favorites != null) {
            stmt.bindLong(13, favorites);
        }
 
        Long views = entity.getViews();
        if (views != null) {
            stmt.bindLong(14, views);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from column offset + 0; offset shifts all reads when this entity's columns
        // do not start at column 0, as in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public InfoNNews readEntity(Cursor cursor, int offset) {
        // Creates a new object from the fourteen columns, mapping SQL NULL to null. Example: with
        // offset 3, title is read from column 7 and views from column 16; is_favorite holding 1
        // gives getShort(12) != 0, which is true.
        InfoNNews entity = new InfoNNews( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // svr_info_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // svr_info_type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // article_created_time
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // author
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // reviewed_by
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // brief_desc
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // full_text
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // is_favorite
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // is_liked
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // likes
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // favorites
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // views
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, InfoNNews entity, int offset) {
        // Refills an existing instance instead of creating one; the column-to-field mapping is
        // identical to the constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSvr_info_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSvr_info_type(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArticle_created_time(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAuthor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReviewed_by(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBrief_desc(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFull_text(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIs_favorite(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIs_liked(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setLikes(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setFavorites(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setViews(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(InfoNNews entity, long rowId) {
        // Copies the generated row id into the entity so that getKey, and therefore later updates
        // and deletes, use it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(InfoNNews entity) {
        // Null entities and entities with a null id both yield a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True allows the base class to update an existing instance in place through the
        // three-argument readEntity.
        return true;
    }
    
}
