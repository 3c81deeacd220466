/*
 * Maps task objects to the REGISTER_TASK SQLite table for greenDAO, keyed by the task id.
 * createTable and dropTable manage the schema. bindValues writes fourteen values into statement
 * parameters 1 to 14, and readEntity reads cursor columns offset+0 to offset+13. The column list,
 * parameter numbers, cursor offsets and Properties ordinals 0 to 13 must therefore stay in the
 * same order. The key comes from the object rather than from SQLite's rowid.
 */
package cn.elvetro.manga.md.db.vip_task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

public class RegisterTaskDao extends AbstractDao<RegisterTask, Integer> {

	public static final String TABLENAME = "REGISTER_TASK";

	/**
	 * Column descriptors used in queries, each giving an ordinal, Java type, property name,
	 * primary-key flag and column name. Each ordinal equals the cursor offset in readEntity and is
	 * one less than the parameter number in bindValues; for example, AppPkg at ordinal 8 is bound
	 * at 9 and read at offset + 8.
	 */
	public static class Properties {

		public final static Property Id = new Property(0, Integer.TYPE, "id", true, "id");
		public final static Property FirstOpen = new Property(1,
				java.util.Date.class, "firstOpen", false, "first_open");
		public final static Property LastRun = new Property(2,
				java.util.Date.class, "lastRun", false, "last_run");
		public final static Property VipDayNum = new Property(3,
				Integer.class, "vipDayNum", false, "vip_day_num");
		public final static Property VipTicketNum = new Property(4, 
				Integer.class, "vipTicketNum", false, "vip_ticket_num");
		public final static Property Completed = new Property(5,
				Boolean.class, "completed", false, "completed");
		
		public final static Property Duration = new Property(6, 
                Integer.class, "duration", false, "duration");
        public final static Property AppId = new Property(7,
                Integer.class, "appId", false, "app_id");
        public final static Property AppPkg = new Property(8,
                String.class, "appPkg", false, "app_pkg");
        public final static Property AppLogo = new Property(9,
                String.class, "appLogo", false, "app_logo");
        public final static Property AppName = new Property(10,
                String.class, "appName", false, "app_name");
        public final static Property AppText = new Property(11,
                String.class, "appText", false, "app_text");
        public final static Property AppSize = new Property(12,
                Integer.class, "appSize", false, "app_size");
        public final static Property AppUrl = new Property(13,
                String.class, "appUrl", false, "app_url");
	};
	

	public RegisterTaskDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}
	

	/**
	 * All columns allow NULL and have no default, so any field bound as null is stored as NULL.
	 * With ifNotExists true, both statements do nothing when the table and index already exist.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint
				+ "\"REGISTER_TASK\" (" + "\"id\" INTEGER PRIMARY KEY NOT NULL ,"
				+ "\"first_open\" INTEGER," + "\"last_run\" INTEGER,"
				+ "\"vip_day_num\" INTEGER," + "\"vip_ticket_num\" INTEGER,"
				+ "\"completed\" INTEGER,"
				+ "\"duration\" INTEGER," + "\"app_id\" INTEGER,"
                + "\"app_pkg\" TEXT," + "\"app_logo\" TEXT," + "\"app_name\" TEXT," + "\"app_text\" TEXT,"
                + "\"app_size\" INTEGER," + "\"app_url\" TEXT"
				+ ");");
		// id is already the primary key, so this adds a second unique index on the same column.
		db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_REGISTER_TASK_id" + " ON REGISTER_TASK"
				+ " (\"id\");");
	}
	

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "")
				+ "\"REGISTER_TASK\"";
		db.execSQL(sql);
	}

	public Integer readKey(Cursor cursor, int offset) {
		// The key sits in the first of this entity's columns, which start at offset.
		return cursor.getInt(offset + 0);
	}

	public Integer getKey(RegisterTask entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	protected Integer updateKeyAfterInsert(RegisterTask entity, long rowId) {
		// rowId is ignored and the object's own id is kept. Because id is an INTEGER PRIMARY KEY,
		// SQLite uses it as the rowid, so the two agree after an insert.
		return entity.getId();
	}




	protected void bindValues(SQLiteStatement stmt, RegisterTask entity) {
		// Clearing first makes every parameter left unbound below NULL, so a reused statement
		// cannot carry a value from the previous task into a field that is null now.
		stmt.clearBindings();

		stmt.bindLong(1, entity.getId());

		// Getter names differ from column names: getStartTime fills first_open and getEndTime
		// fills last_run. The same holds below, where getVip fills vip_day_num, getTicket fills
		// vip_ticket_num, getBootParam fills app_pkg and getDownUrl fills app_url. Changing a
		// getter means checking the parameter it binds here.
		java.util.Date firstOpen = entity.getStartTime();
		if (firstOpen != null) {
			// Dates are stored as epoch milliseconds and rebuilt with new Date(long) in
			// readEntity.
			stmt.bindLong(2, firstOpen.getTime());
		}

		java.util.Date lastRun = entity.getEndTime();
		if (lastRun != null) {
			stmt.bindLong(3, lastRun.getTime());
		}

		Integer vipDayNum = entity.getVip();
		if (vipDayNum != null) {
			// This unboxes the Integer, and the null check above keeps a null from throwing
			// NullPointerException here.
			stmt.bindLong(4, vipDayNum);
		}

		Integer vipTicketNum = entity.getTicket();
		if (vipTicketNum != null) {
			stmt.bindLong(5, vipTicketNum);
		}

		
		Boolean completed = entity.getCompleted();
		if (completed != null) {
			// true is stored as 1 and false as 0.
			stmt.bindLong(6, completed ? 1L : 0L);
		}

		Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(7, duration);
        }
		
        Integer appId = entity.getAppId();
        if (appId != null) {
            stmt.bindLong(8, appId);
        }
        
        String appPkg = entity.getBootParam();
        if(appPkg != null) {
            stmt.bindString(9, appPkg);
        }
        
        String appLogo = entity.getLogo();
        if(appLogo != null) {
            stmt.bindString(10, appLogo);
        }
        
        String appName = entity.getName();
        if(appName != null) {
            stmt.bindString(11, appName);
        }
        
        String appText = entity.getText();
        if(appText != null) {
            stmt.bindString(12, appText);
        }
        
        Integer appSize = entity.getSize();
        if(appSize != null) {
            stmt.bindLong(13, appSize);
        }
        
        String appUrl = entity.getDownUrl();
        if(appUrl != null) {
            stmt.bindString(14, appUrl);
        }
	}




	public RegisterTask readEntity(Cursor cursor, int offset) {
		// Values are passed in column order, offset+0 to offset+13, so the RegisterTask
		// constructor's parameters must follow that order. Each nullable column is checked with
		// isNull first, so SQL NULL becomes a Java null rather than whatever getInt, getLong or
		// getString return for it. The id is read without that check.
		RegisterTask entity = new RegisterTask(
		                                        cursor.getInt(offset + 0),
		                                        cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)),
		                                        cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)),
		                                        cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3),
		                                        cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4),
		                                        cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0,
		                                        cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6),
                                                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7),
		                                        cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
		                                        cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
		                                        cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
		                                        cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
		                                        cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12),
		                                        cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13)
		);
		return entity;
	}

    @Override
    protected final void bindValues(DatabaseStatement stmt, RegisterTask entity) {
        // Unwraps greenDAO's statement wrapper to the Android SQLiteStatement so the binding above
        // is used.
        bindValues((SQLiteStatement) stmt.getRawStatement(), entity);
    }

    @Override
    protected void readEntity(Cursor cursor, RegisterTask entity, int offset) {
        // greenDAO uses this overload to reload columns into an existing object, as refresh does.
        // For tasks it always throws, so only the readEntity that builds a new object works.
        throw new UnsupportedOperationException("refresh is not used with RegisterTask");
    }

    @Override
    protected boolean hasKey(RegisterTask entity) {
        // This is false for a null task or a null id from getId, because getKey returns null in
        // those cases.
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO run update calls on this table.
        return true;
    }

}
