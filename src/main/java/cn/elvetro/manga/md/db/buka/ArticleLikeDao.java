package cn.elvetro.manga.md.db.buka;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import b.a.a.a_2;
import b.a.a.g_2;

/**
 * DAO for table ARTICLE_LIKE.
 */
public class ArticleLikeDao extends a_2 {

    /**
     * Must match the quoted table name used by createTable and dropTable.
     */
    public static final String TABLENAME = "ARTICLE_LIKE";

    /**
     * Properties of entity ArticleLike.
     */
    public static class Properties {
        /**
         * Aid is both the primary key and a primitive long, so the column is NOT NULL and the key
         * is never read as null.
         */
        public final static g_2 Aid = new g_2(0, long.class, "aid", true, "AID");
        public final static g_2 State = new g_2(1, Integer.class, "state", false, "STATE");
    }


    public ArticleLikeDao(b.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on an existing table is a no-op rather than an
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLE_LIKE\" (" + //
                "\"AID\" INTEGER PRIMARY KEY NOT NULL ," + // 0: aid
                "\"STATE\" INTEGER);"); // 1: state
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLE_LIKE\"";
        db.execSQL(sql);
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    public Long getKey(ArticleLike entity) {
        return entity != null ? entity.a() : null;
    }

    /**
     * Sets the value of the primary key.
     */
    protected Long updateKey(ArticleLike entity, long rowId) {
        // The row id returned by the insert becomes the entity's aid. With an INTEGER PRIMARY KEY,
        // SQLite's rowid and AID are the same value.
        entity.a(rowId);
        return rowId;
    }

    @Override
    public Object a(Object entity) {
        return getKey((ArticleLike)entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKey((ArticleLike)entity, rowId);
    }

    /**
     * Statement parameters are 1-based, one past the Properties ordinal. After clearBindings, an
     * unbound STATE stays NULL, so a null state is stored as NULL.
     */
    protected void bindValues(SQLiteStatement stmt, ArticleLike entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.a());

        Integer state = entity.b();
        if (state != null) {
            stmt.bindLong(2, state);
        }
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (ArticleLike)entity);
    }

    /**
     * Columns are read at offset plus the Properties ordinal, so the SELECT column order must
     * follow the ordinals.
     */
    public ArticleLike readEntity(Cursor cursor, int offset) {
        ArticleLike entity = new ArticleLike( //
            cursor.getLong(offset + 0), // aid
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // state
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
