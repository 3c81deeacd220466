/*
 * Maps ArticleMessage entities to the ARTICLE_MESSAGE table through greenDAO, with eight columns
 * whose order is shared by Properties, the CREATE TABLE statement, bindValues and readEntity.
 * Every column, including the _id key, is nullable: bindValues skips nulls after clearing bindings
 * so they are stored as SQL NULL, and readEntity checks isNull before each read so they come back
 * as null. Because _id is an INTEGER PRIMARY KEY, an entity inserted with a null id gets a row id
 * from SQLite, which updateKeyAfterInsert copies back.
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
 * DAO for table ARTICLE_MESSAGE.
*/
public class ArticleMessageDao extends AbstractDao<ArticleMessage, Long> {

    public static final String TABLENAME = "ARTICLE_MESSAGE";

    /**
     * Properties of entity ArticleMessage.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, Integer.class, "uid", false, "UID");
        public final static Property Aid = new Property(2, Integer.class, "aid", false, "AID");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Count = new Property(5, Integer.class, "count", false, "COUNT");
        public final static Property Update = new Property(6, Long.class, "update", false, "UPDATE");
        /**
         * Stored in an INTEGER column as 1 for true and 0 for false.
         */
        public final static Property NewMessage = new Property(7, Boolean.class, "newMessage", false, "NEW_MESSAGE");
    }


    public ArticleMessageDao(DaoConfig config, DaoSession daoSession) {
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
        // The key is a boxed Long, so a NULL column is read back as null rather than as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public Long getKey(ArticleMessage entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Sets the value of the primary key. */
    protected Long updateKeyAfterInsert(ArticleMessage entity, long rowId) {
        // Puts the SQLite row id on the entity, so later updates and deletes can find the row by
        // key.
        entity.setId(rowId);
        return rowId;
    }



    protected void bindValues(SQLiteStatement stmt, ArticleMessage entity) {
        stmt.clearBindings();
 
        // When id is null, parameter 1 stays unbound after clearBindings, so SQLite assigns the
        // next row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer uid = entity.getUserId();
        if (uid != null) {
            stmt.bindLong(2, uid);
        }
 
        Integer aid = entity.getArticleId();
        if (aid != null) {
            stmt.bindLong(3, aid);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(4, type);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        // The entity's unread count is the value stored in the COUNT column.
        Integer count = entity.getUnreadCount();
        if (count != null) {
            stmt.bindLong(6, count);
        }
 
        Long update = entity.getUpdate();
        if (update != null) {
            stmt.bindLong(7, update);
        }
 
        Boolean newMessage = entity.getNewMessage();
        if (newMessage != null) {
            // Example: true binds 1 and false binds 0; readEntity turns any nonzero stored value
            // back into true.
            stmt.bindLong(8, newMessage ? 1L: 0L);
        }
    }


    /**
     * Arguments must follow the ArticleMessage constructor order, and each column index is shifted
     * by offset, so offset 0 reads columns 0 to 7.
     */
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
    protected final void bindValues(DatabaseStatement stmt, ArticleMessage entity) {
        bindValues((SQLiteStatement) stmt.getRawStatement(), entity);
    }

    @Override
    protected void readEntity(Cursor cursor, ArticleMessage entity, int offset) {
        // Reading a row into an existing ArticleMessage is not supported and always throws.
        throw new UnsupportedOperationException("refresh is not used with ArticleMessage");
    }

    @Override
    protected boolean hasKey(ArticleMessage entity) {
        // An entity counts as stored only when its id is non-null.
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
