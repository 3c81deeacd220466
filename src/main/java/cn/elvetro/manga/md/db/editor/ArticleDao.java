/*
 * Maps Article entities to the ARTICLE table for greenDAO, keeping one column order across
 * Properties, the CREATE TABLE statement, bindValues and readEntity. UID and STATUS are primitive
 * ints declared NOT NULL and are always bound and read directly; the other columns are nullable,
 * skipped when null after bindings are cleared, and checked with isNull when read. The date is
 * stored as epoch milliseconds in an INTEGER column and rebuilt into a Date on read. Several
 * getters differ from column names: getTime fills DATE, getTags fills TAG, getRecomJson fills
 * RECOM, getSource fills ORIGINAL and getSourceText fills SOURCE.
 */
package cn.elvetro.manga.md.db.editor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table ARTICLE.
*/
public class ArticleDao extends AbstractDao<Article, Long> {

    public static final String TABLENAME = "ARTICLE";

    /**
     * Properties of entity Article.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared int.class, matching the NOT NULL constraint on UID in the table.
         */
        public final static Property Uid = new Property(1, int.class, "uid", false, "UID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Status = new Property(4, int.class, "status", false, "STATUS");
        public final static Property Errorcode = new Property(5, Integer.class, "errorcode", false, "ERRORCODE");
        public final static Property Date = new Property(6, Date.class, "date", false, "DATE");
        public final static Property Type = new Property(7, String.class, "type", false, "TYPE");
        public final static Property Tag = new Property(8, String.class, "tag", false, "TAG");
        public final static Property Recom = new Property(9, String.class, "recom", false, "RECOM");
        public final static Property Original = new Property(10, Integer.class, "original", false, "ORIGINAL");
        public final static Property Source = new Property(11, String.class, "source", false, "SOURCE");
        public final static Property Source_url = new Property(12, String.class, "source_url", false, "SOURCE_URL");
    }


    public ArticleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL sits only on UID and STATUS, the two primitive fields, which bindValues binds
        // on every call.
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UID\" INTEGER NOT NULL ," + // 1: uid
                "\"TITLE\" TEXT," + // 2: title
                "\"CONTENT\" TEXT," + // 3: content
                "\"STATUS\" INTEGER NOT NULL ," + // 4: status
                "\"ERRORCODE\" INTEGER," + // 5: errorcode
                "\"DATE\" INTEGER," + // 6: date
                "\"TYPE\" TEXT," + // 7: type
                "\"TAG\" TEXT," + // 8: tag
                "\"RECOM\" TEXT," + // 9: recom
                "\"ORIGINAL\" INTEGER," + // 10: original
                "\"SOURCE\" TEXT," + // 11: source
                "\"SOURCE_URL\" TEXT);"); // 12: source_url
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLE\"";
        db.execSQL(sql);
    }

    public Long readKey(Cursor cursor, int offset) {
        // The _id key is a boxed Long in the entity, so a NULL column becomes null rather than a
        // number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public Long getKey(Article entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Sets the value of the primary key. */
    protected Long updateKeyAfterInsert(Article entity, long rowId) {
        // Copies the SQLite row id into the entity, so an Article inserted with a null id gains
        // its key.
        entity.setId(rowId);
        return rowId;
    }



    protected void bindValues(SQLiteStatement stmt, Article entity) {
        // Clearing first makes each nullable field skipped below go in as NULL instead of a value
        // bound earlier on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // uid and status are primitives, so they are bound with no null check.
        stmt.bindLong(2, entity.getUserId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        stmt.bindLong(5, entity.getStatus());
 
        Integer errorcode = entity.getErrorCode();
        if (errorcode != null) {
            stmt.bindLong(6, errorcode);
        }
 
        // Example: a Date 1000 ms after the epoch binds the long 1000, and readEntity rebuilds new
        // Date(1000) from it.
        Date date = entity.getTime();
        if (date != null) {
            stmt.bindLong(7, date.getTime());
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(8, type);
        }
 
        String tag = entity.getTags();
        if (tag != null) {
            stmt.bindString(9, tag);
        }
 
        String recom = entity.getRecomJson();
        if (recom != null) {
            stmt.bindString(10, recom);
        }
 
        Integer original = entity.getSource();
        if (original != null) {
            stmt.bindLong(11, original);
        }
 
        String source = entity.getSourceText();
        if (source != null) {
            stmt.bindString(12, source);
        }
 
        String source_url = entity.getSourceUrl();
        if (source_url != null) {
            stmt.bindString(13, source_url);
        }
    }


    /**
     * Arguments follow the Article constructor order with offset added to each index; uid and
     * status are read without isNull checks since their columns are NOT NULL.
     */
    public Article readEntity(Cursor cursor, int offset) {
        Article entity = new Article( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // errorcode
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // date
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // type
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // tag
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // recom
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // original
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // source
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // source_url
        );
        return entity;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Article entity) {
        bindValues((SQLiteStatement) stmt.getRawStatement(), entity);
    }

    @Override
    protected void readEntity(Cursor cursor, Article entity, int offset) {
        // Reading a row into an existing Article is not supported and always throws.
        throw new UnsupportedOperationException("refresh is not used with Article");
    }

    @Override
    protected boolean hasKey(Article entity) {
        // An Article with a null id is treated as not yet stored.
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declared true, so Article rows may be updated through this DAO.
        return true;
    }

}
