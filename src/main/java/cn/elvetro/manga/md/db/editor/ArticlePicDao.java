package cn.elvetro.manga.md.db.editor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import b.a.a.a_2;
import b.a.a.g_2;

/**
 * DAO for table ARTICLE_PIC.
*/
public class ArticlePicDao extends a_2 {

    public static final String TABLENAME = "ARTICLE_PIC";

    /**
     * Properties of entity ArticlePic.
     */
    public static class Properties {
        /**
         * Path and Aid are required (NOT NULL), and Aid is a primitive long. Pid, Pic_url and
         * Pic_thumb may be null.
         */
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        public final static g_2 Path = new g_2(1, String.class, "path", false, "PATH");
        public final static g_2 Aid = new g_2(2, long.class, "aid", false, "AID");
        public final static g_2 Pid = new g_2(3, Integer.class, "pid", false, "PID");
        public final static g_2 Pic_url = new g_2(4, String.class, "pic_url", false, "PIC_URL");
        public final static g_2 Pic_thumb = new g_2(5, String.class, "pic_thumb", false, "PIC_THUMB");
    }


    public ArticlePicDao(b.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals 0..5, since readEntity reads by offset.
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
        return entity != null ? entity.a() : null;
    }

    /** Sets the value of the primary key. */
    protected Long updateKey(ArticlePic entity, long rowId) {
        // The rowid from the insert becomes this picture's id.
        entity.a(rowId);
        return rowId;
    }

    @Override
    public Object a(Object entity) {
        return getKey((ArticlePic)entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKey((ArticlePic)entity, rowId);
    }

    protected void bindValues(SQLiteStatement stmt, ArticlePic entity) {
        // Clearing first leaves skipped nullable columns bound as NULL.
        stmt.clearBindings();
 
        Long id = entity.a();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Path must not be null: SQLiteStatement.bindString rejects a null value, and the column
        // is NOT NULL anyway.
        stmt.bindString(2, entity.b());
        // Aid is a primitive, so it is always bound.
        stmt.bindLong(3, entity.c());
 
        Integer pid = entity.d();
        if (pid != null) {
            stmt.bindLong(4, pid);
        }
 
        String pic_url = entity.e();
        if (pic_url != null) {
            stmt.bindString(5, pic_url);
        }
 
        String pic_thumb = entity.f();
        if (pic_thumb != null) {
            stmt.bindString(6, pic_thumb);
        }
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (ArticlePic)entity);
    }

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
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

}
