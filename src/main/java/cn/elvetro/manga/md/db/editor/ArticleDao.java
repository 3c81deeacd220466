package cn.elvetro.manga.md.db.editor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import b.a.a.a_2;
import b.a.a.g_2;

import java.util.Date;

/**
 * DAO for table ARTICLE.
*/
public class ArticleDao extends a_2 {

    public static final String TABLENAME = "ARTICLE";

    /**
     * Properties of entity Article.
     */
    public static class Properties {
        /**
         * Ordinal n maps to cursor offset+n and to statement index n+1. For example, Date has
         * ordinal 6, so it is read at offset+6 and bound at index 7.
         */
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        /**
         * Uid and Status use primitive int, so their columns are NOT NULL and they are always
         * bound and read without a null check.
         */
        public final static g_2 Uid = new g_2(1, int.class, "uid", false, "UID");
        public final static g_2 Title = new g_2(2, String.class, "title", false, "TITLE");
        public final static g_2 Content = new g_2(3, String.class, "content", false, "CONTENT");
        public final static g_2 Status = new g_2(4, int.class, "status", false, "STATUS");
        public final static g_2 Errorcode = new g_2(5, Integer.class, "errorcode", false, "ERRORCODE");
        /**
         * Kept as epoch milliseconds in an INTEGER column.
         */
        public final static g_2 Date = new g_2(6, Date.class, "date", false, "DATE");
        public final static g_2 Type = new g_2(7, String.class, "type", false, "TYPE");
        public final static g_2 Tag = new g_2(8, String.class, "tag", false, "TAG");
        public final static g_2 Recom = new g_2(9, String.class, "recom", false, "RECOM");
        public final static g_2 Original = new g_2(10, Integer.class, "original", false, "ORIGINAL");
        public final static g_2 Source = new g_2(11, String.class, "source", false, "SOURCE");
        public final static g_2 Source_url = new g_2(12, String.class, "source_url", false, "SOURCE_URL");
    }


    public ArticleDao(b.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column list order must equal the Properties ordinals. readEntity reads by position,
        // not by name.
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
        // _id is nullable in the schema, so a row read before an insert assigned it yields a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public Long getKey(Article entity) {
        return entity != null ? entity.a() : null;
    }

    /** Sets the value of the primary key. */
    protected Long updateKey(Article entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity after an insert.
        entity.a(rowId);
        return rowId;
    }

    @Override
    public Object a(Object entity) {
        return getKey((Article)entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKey((Article)entity, rowId);
    }

    protected void bindValues(SQLiteStatement stmt, Article entity) {
        // Clearing first makes every nullable column that is skipped below bind as NULL, not as a
        // value from a previously bound entity.
        stmt.clearBindings();
 
        Long id = entity.a();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Always bound because uid is NOT NULL; the accessor returns a primitive.
        stmt.bindLong(2, entity.b());
 
        String title = entity.c();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String content = entity.d();
        if (content != null) {
            stmt.bindString(4, content);
        }
        // Status is NOT NULL and always bound, like uid.
        stmt.bindLong(5, entity.e());
 
        Integer errorcode = entity.f();
        if (errorcode != null) {
            stmt.bindLong(6, errorcode);
        }
 
        Date date = entity.g();
        if (date != null) {
            // Example: a Date of 1000 ms after the epoch is stored as 1000. readEntity rebuilds it
            // with new Date(1000).
            stmt.bindLong(7, date.getTime());
        }
 
        String type = entity.h();
        if (type != null) {
            stmt.bindString(8, type);
        }
 
        String tag = entity.i();
        if (tag != null) {
            stmt.bindString(9, tag);
        }
 
        String recom = entity.j();
        if (recom != null) {
            stmt.bindString(10, recom);
        }
 
        Integer original = entity.k();
        if (original != null) {
            stmt.bindLong(11, original);
        }
 
        String source = entity.l();
        if (source != null) {
            stmt.bindString(12, source);
        }
 
        String source_url = entity.m();
        if (source_url != null) {
            stmt.bindString(13, source_url);
        }
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (Article)entity);
    }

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
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

}
