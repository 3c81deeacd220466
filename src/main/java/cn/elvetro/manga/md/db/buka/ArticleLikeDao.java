/*
 * Maps ArticleLike entities to the ARTICLE_LIKE table for greenDAO, where AID is both the primary
 * key and the article id, and STATE is a nullable integer. createTable and dropTable run raw DDL,
 * bindValues writes an entity into a statement by column position, and readEntity rebuilds one
 * from a cursor row starting at a given column offset. The column indexes in Properties, the DDL,
 * the one-based bind positions and the zero-based cursor offsets must stay in step.
 */
package cn.elvetro.manga.md.db.buka;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table ARTICLE_LIKE.
 */
public class ArticleLikeDao extends AbstractDao<ArticleLike, Long> {

    public static final String TABLENAME = "ARTICLE_LIKE";

    /**
     * Properties of entity ArticleLike.
     */
    public static class Properties {
        /**
         * Aid is a primitive long, so it has no null value and bindValues always binds it.
         */
        public final static Property Aid = new Property(0, long.class, "aid", true, "AID");
        public final static Property State = new Property(1, Integer.class, "state", false, "STATE");
    }


    public ArticleLikeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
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
        // No isNull check is needed because AID is declared NOT NULL.
        return cursor.getLong(offset + 0);
    }

    public Long getKey(ArticleLike entity) {
        return entity != null ? entity.getArticleId() : null;
    }

    /**
     * Sets the value of the primary key.
     */
    protected Long updateKeyAfterInsert(ArticleLike entity, long rowId) {
        // The row id equals AID here, since an INTEGER PRIMARY KEY column is the SQLite rowid.
        entity.setArticleId(rowId);
        return rowId;
    }



    protected void bindValues(SQLiteStatement stmt, ArticleLike entity) {
        // Clearing first leaves STATE as SQL NULL when the entity's state is null, instead of a
        // value bound for an earlier entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getArticleId());

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(2, state);
        }
    }


    public ArticleLike readEntity(Cursor cursor, int offset) {
        ArticleLike entity = new ArticleLike( //
            cursor.getLong(offset + 0), // aid
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // state
        );
        return entity;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ArticleLike entity) {
        bindValues((SQLiteStatement) stmt.getRawStatement(), entity);
    }

    @Override
    protected void readEntity(Cursor cursor, ArticleLike entity, int offset) {
        // Reading a row into an existing ArticleLike is not supported and always throws.
        throw new UnsupportedOperationException("refresh is not used with ArticleLike");
    }

    @Override
    protected boolean hasKey(ArticleLike entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
