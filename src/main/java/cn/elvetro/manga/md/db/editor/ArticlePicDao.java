/*
 * Maps ArticlePic entities to the ARTICLE_PIC table through greenDAO; each row holds a path, an
 * article id in AID, and an optional id in PID plus URL and thumbnail strings. The column order is
 * shared by Properties, the DDL, bindValues and readEntity; PATH and AID are NOT NULL and always
 * bound, while the other columns are bound only when set. The _id key is filled in by SQLite when
 * an entity is inserted with a null id.
 */
package cn.elvetro.manga.md.db.editor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table ARTICLE_PIC.
*/
public class ArticlePicDao extends AbstractDao<ArticlePic, Long> {

    public static final String TABLENAME = "ARTICLE_PIC";

    /**
     * Properties of entity ArticlePic.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        /**
         * A primitive long, matched by AID INTEGER NOT NULL in the table, so every row carries an
         * article id.
         */
        public final static Property Aid = new Property(2, long.class, "aid", false, "AID");
        public final static Property Pid = new Property(3, Integer.class, "pid", false, "PID");
        public final static Property Pic_url = new Property(4, String.class, "pic_url", false, "PIC_URL");
        public final static Property Pic_thumb = new Property(5, String.class, "pic_thumb", false, "PIC_THUMB");
    }


    public ArticlePicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLE_PIC\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PATH\" TEXT NOT NULL ," + // 1: path
                "\"AID\" INTEGER NOT NULL ," + // 2: aid
                "\"PID\" INTEGER," + // 3: pid
                "\"PIC_URL\" TEXT," + // 4: pic_url
                "\"PIC_THUMB\" TEXT);"); // 5: pic_thumb
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLE_PIC\"";
        db.execSQL(sql);
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public Long getKey(ArticlePic entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Sets the value of the primary key. */
    protected Long updateKeyAfterInsert(ArticlePic entity, long rowId) {
        // Writes the SQLite-assigned row id back into the entity after insert.
        entity.setId(rowId);
        return rowId;
    }



    protected void bindValues(SQLiteStatement stmt, ArticlePic entity) {
        // Clearing first leaves each skipped optional column as NULL rather than a value from an
        // earlier bind.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // PATH is NOT NULL and bound without a check; SQLiteStatement.bindString rejects null, so
        // a null path fails here before reaching the database.
        stmt.bindString(2, entity.getPath());
        stmt.bindLong(3, entity.getArticleId());
 
        // The entity's remote id is stored in PID and may be null.
        Integer pid = entity.getRemoteId();
        if (pid != null) {
            stmt.bindLong(4, pid);
        }
 
        String pic_url = entity.getPicUrl();
        if (pic_url != null) {
            stmt.bindString(5, pic_url);
        }
 
        String pic_thumb = entity.getPicThumb();
        if (pic_thumb != null) {
            stmt.bindString(6, pic_thumb);
        }
    }


    /**
     * path and aid are read without isNull checks because their columns are NOT NULL; the other
     * fields come back null when their column is NULL.
     */
    public ArticlePic readEntity(Cursor cursor, int offset) {
        ArticlePic entity = new ArticlePic( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // path
            cursor.getLong(offset + 2), // aid
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // pid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pic_url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // pic_thumb
        );
        return entity;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ArticlePic entity) {
        bindValues((SQLiteStatement) stmt.getRawStatement(), entity);
    }

    @Override
    protected void readEntity(Cursor cursor, ArticlePic entity, int offset) {
        // Refreshing an existing ArticlePic in place is not supported and always throws.
        throw new UnsupportedOperationException("refresh is not used with ArticlePic");
    }

    @Override
    protected boolean hasKey(ArticlePic entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
