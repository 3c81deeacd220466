/*
 * Maps message objects to the SYSTEM_MESSAGE SQLite table for greenDAO, keyed by the message id.
 * createTable and dropTable manage the schema. bindValues writes an object's fields into statement
 * parameters 1 to 9, and readEntity builds an object from cursor columns offset+0 to offset+8. The
 * column order in the CREATE statement, the parameter numbers, the cursor offsets and the
 * Properties ordinals must therefore stay in step. The key is taken from the object itself rather
 * than from SQLite's rowid.
 */
package cn.elvetro.manga.md.db.sys_msg;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

public class SystemMessageDao extends AbstractDao<SystemMessage, Integer>
{
    public static final String TABLENAME = "SYSTEM_MESSAGE";

    public SystemMessageDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, the table statement and the index statement both do nothing when the
     * table and index already exist. The column defaults apply only to inserts that leave a column
     * out.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE ".concat(constraint)
                .concat("\"SYSTEM_MESSAGE\" (").concat("\"id\" INTEGER PRIMARY KEY NOT NULL ,")
                .concat("\"title\" TEXT DEFAULT '',").concat("\"content\" TEXT DEFAULT '',")
                .concat("\"time\" INTEGER DEFAULT '0',")
                .concat("\"ctrl_text\" TEXT DEFAULT '',")
                .concat("\"ctrl_type\" INTEGER DEFAULT '0',")
                .concat("\"ctrl_param\" TEXT DEFAULT '',")
                .concat("\"read\" INTEGER DEFAULT '0',")
                .concat("\"uid\" INTEGER DEFAULT '0');"));

        // The id column is already the primary key, so this adds a second unique index on the same
        // column.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_SYSTEM_MESSAGE_id ON SYSTEM_MESSAGE (\"id\");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SYSTEM_MESSAGE\"";
        db.execSQL(sql);
    }

    public Integer readKey(Cursor cursor, int offset)
    {
        // The key is read from the first of this entity's columns. offset is where those columns
        // start in a cursor that may hold other columns before them.
        return Integer.valueOf(cursor.getInt(offset + 0));
    }

    public Integer getKey(SystemMessage entity) {
        // id is a primitive int, so this returns null only for a null entity. Any message,
        // including one with id 0, counts as having a key.
        return entity == null ? null : Integer.valueOf(entity.getId());
    }

    protected Integer updateKeyAfterInsert(SystemMessage entity, long rowId) {
        // rowId is ignored and the key stays the id the object already had. Because id is an
        // INTEGER PRIMARY KEY, SQLite uses it as the rowid, so the two agree after an insert that
        // binds it.
        return Integer.valueOf(entity.getId());
    }



    protected void bindValues(SQLiteStatement stmt, SystemMessage entity)
    {
        // Clearing first makes every parameter left unbound below NULL. Without it, a reused
        // statement would keep the previous message's value for any field that is null now.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }

        Date time = entity.getTime();
        if (time != null) {
            // Dates are stored as epoch milliseconds, so a Date of 1000 ms binds 1000, and
            // readEntity turns the long back into a Date.
            stmt.bindLong(4, time.getTime());
        }

        String ctrlText = entity.getCtrlText();
        if (ctrlText != null) {
            stmt.bindString(5, ctrlText);
        }

        Integer ctrlType = entity.getCtrlType();
        if (ctrlType != null) {
            stmt.bindLong(6, ctrlType.intValue());
        }

        String ctrlParam = entity.getCtrlParam();
        if (ctrlParam != null) {
            stmt.bindString(7, ctrlParam);
        }

        Boolean isRead = entity.getRead();
        if (isRead != null) {
            // true is stored as 1 and false as 0. A null flag binds nothing and stays NULL, which
            // the service's read = false filter does not match.
            stmt.bindLong(8, isRead.booleanValue() ? 1L : 0L);
        }

        Integer uid = entity.getUid();
        if (uid != null)
            stmt.bindLong(9, uid.intValue());
    }


    public SystemMessage readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor, whose order matches the columns. Each nullable column
        // is checked with isNull first, so SQL NULL becomes a Java null rather than whatever
        // getInt or getString return for it. The id is read without that check.
        SystemMessage entity = new SystemMessage(
        		cursor.getInt(offset + 0), 
        		cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), 
        		cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), 
        		cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), 
        		cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5)),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : Boolean.valueOf(cursor.getShort(offset + 7) != 0),
                cursor.isNull(offset + 8) ? null : Integer.valueOf(cursor.getInt(offset + 8))
        );
        return entity;
    }



    /**
     * Column descriptors used in queries, each giving an ordinal, Java type, property name,
     * primary-key flag and column name. The ordinals equal the cursor offsets in readEntity, and
     * Id uses Integer.TYPE because the field is a primitive int.
     */
    public static class Properties
    {
        public static final Property Id = new Property(0, Integer.TYPE, "id", true, "id");
        public static final Property Title = new Property(1, String.class, "title", false, "title");
        public static final Property Content = new Property(2, String.class, "content", false, "content");
        public static final Property Time = new Property(3, Date.class, "time", false, "time");
        public static final Property CtrlText = new Property(4, String.class, "ctrlText", false, "ctrl_text");
        public static final Property CtrlType = new Property(5, Integer.class, "ctrlType", false, "ctrl_type");
        public static final Property CtrlParam = new Property(6, String.class, "ctrlParam", false, "ctrl_param");
        public static final Property Read = new Property(7, Boolean.class, "read", false, "read");
        public static final Property Uid = new Property(8, Integer.class, "uid", false, "uid");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SystemMessage entity) {
        // greenDAO passes its statement wrapper here; the raw Android statement is unwrapped so
        // the overload above does the binding.
        bindValues((SQLiteStatement) stmt.getRawStatement(), entity);
    }

    @Override
    protected void readEntity(Cursor cursor, SystemMessage entity, int offset) {
        // greenDAO uses this overload to reload columns into an existing object, as refresh does.
        // For messages it always throws, so only the readEntity that builds a new object works.
        throw new UnsupportedOperationException("refresh is not used with SystemMessage");
    }

    @Override
    protected boolean hasKey(SystemMessage entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls, which SystemMessageService.markAllRead uses through updateInTx.
        return true;
    }

}
