package cn.elvetro.manga.md.db.buka;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import b.a.a.a_2;
import b.a.a.g_2;

/**
 * DAO for table ARTICLE_MESSAGE.
*/
public class ArticleMessageDao extends a_2 {

    public static final String TABLENAME = "ARTICLE_MESSAGE";

    /**
     * Properties of entity ArticleMessage.
     */
    public static class Properties {
        /**
         * The ordinals 0..7 fix both the column order in createTable and the cursor offsets in
         * readEntity. Reordering one without the others shifts every field.
         */
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        public final static g_2 Uid = new g_2(1, Integer.class, "uid", false, "UID");
        public final static g_2 Aid = new g_2(2, Integer.class, "aid", false, "AID");
        public final static g_2 Type = new g_2(3, Integer.class, "type", false, "TYPE");
        public final static g_2 Title = new g_2(4, String.class, "title", false, "TITLE");
        public final static g_2 Count = new g_2(5, Integer.class, "count", false, "COUNT");
        /**
         * UPDATE is an SQL keyword, so the column name is always quoted in the DDL.
         */
        public final static g_2 Update = new g_2(6, Long.class, "update", false, "UPDATE");
        /**
         * Stored as INTEGER 1 or 0, and NULL when the Boolean is null.
         */
        public final static g_2 NewMessage = new g_2(7, Boolean.class, "newMessage", false, "NEW_MESSAGE");
    }


    public ArticleMessageDao(b.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLE_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UID\" INTEGER," + // 1: uid
                "\"AID\" INTEGER," + // 2: aid
                "\"TYPE\" INTEGER," + // 3: type
                "\"TITLE\" TEXT," + // 4: title
                "\"COUNT\" INTEGER," + // 5: count
                "\"UPDATE\" INTEGER," + // 6: update
                "\"NEW_MESSAGE\" INTEGER);"); // 7: newMessage
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLE_MESSAGE\"";
        db.execSQL(sql);
    }

    public Long readKey(Cursor cursor, int offset) {
        // A null key means the row has no _id value at this offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public Long getKey(ArticleMessage entity) {
        return entity != null ? entity.a() : null;
    }

    /** Sets the value of the primary key. */
    protected Long updateKey(ArticleMessage entity, long rowId) {
        // Copies the SQLite-assigned rowid back into the entity after an insert.
        entity.a(rowId);
        return rowId;
    }

    @Override
    public Object a(Object entity) {
        return getKey((ArticleMessage)entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKey((ArticleMessage)entity, rowId);
    }

    /**
     * Every column is nullable, so each value is bound only when non-null. clearBindings first
     * keeps values from a previous entity from leaking into columns this entity leaves null.
     */
    protected void bindValues(SQLiteStatement stmt, ArticleMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.a();
        if (id != null) {
            // Leaving _id unbound makes the insert get a new rowid rather than reuse one.
            stmt.bindLong(1, id);
        }
 
        Integer uid = entity.b();
        if (uid != null) {
            stmt.bindLong(2, uid);
        }
 
        Integer aid = entity.c();
        if (aid != null) {
            stmt.bindLong(3, aid);
        }
 
        Integer type = entity.d();
        if (type != null) {
            stmt.bindLong(4, type);
        }
 
        String title = entity.e();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        Integer count = entity.f();
        if (count != null) {
            stmt.bindLong(6, count);
        }
 
        Long update = entity.g();
        if (update != null) {
            stmt.bindLong(7, update);
        }
 
        Boolean newMessage = entity.h();
        if (newMessage != null) {
            // Example: true binds 1 and false binds 0.
            stmt.bindLong(8, newMessage ? 1L: 0L);
        }
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (ArticleMessage)entity);
    }

    public ArticleMessage readEntity(Cursor cursor, int offset) {
        ArticleMessage entity = new ArticleMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // aid
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // count
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // update
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // newMessage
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
