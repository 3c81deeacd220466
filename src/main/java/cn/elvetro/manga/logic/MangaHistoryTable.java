/*
 * Stores manga reading history and favourites in one SQLite table, where bit 0 of cate marks a
 * history entry and bit 16 marks a favourite. Callers create an instance and call init, which sets
 * the writable database and context that the query and update methods use; saveHistory wraps this
 * for a single read. deleteByMid removes rows whose cate is 0, and the removal helpers call it
 * only when the download records hold nothing for that manga. Reads map columns by position: mid,
 * mname, cid, cname, clipid, logoUrl, cate, readmode, readtime, sorttime, lastuptime, lastupcid,
 * upflag, type.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.elvetro.manga.md.prefs.ReadProgressStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MangaHistoryTable {
	private HistoryDatabase dbHelper=null;
	/**
	 * Set by init; the transaction wrappers skip their call while this is null.
	 */
	private SQLiteDatabase db=null;
	static public String tableName="tbl_manga_history";
	/**
	 * Set by init; removeIfNotLocked and deleteStaleHistory return 0 while this is null.
	 */
	private Context context=null;
	
	/**
	 * Uses a fresh instance and does nothing if init fails. With no row for mid it inserts a
	 * history row at clip 0, which also runs the history trim; otherwise it updates the chapter
	 * through updateHistoryChapterWithMode.
	 */
	public static void saveHistory(Context context, final int mid, int cid, 
			String mname, String cname, String logoUrl, int lastupcid, 
			String lastuptime, int readMode) {
		MangaHistoryTable db = new MangaHistoryTable();
		if (db.init(context)) {
			// An existing row for the same chapter keeps its clip, and its readtime is
			// refreshed.
			HistoryItem historyItem = db.queryByMid(mid);
			if (historyItem == null) {//not exist in the history
				db.insertHistory(mid, mname, cid, cname, 0, logoUrl, lastupcid, lastuptime, readMode, 0);
			} else {//update db record
				db.updateHistoryChapterWithMode(mid, cid, historyItem.latestChapterId == cid ? historyItem.clipId : 0, cname, readMode);
			}
			db.release();
		}
	}
	
	// 只保留最近50条阅读历史
	private boolean clearUnreadBefore(final int mid) {
		boolean bSucc=false;
		String date = queryLatestReadTime();
		if (date != null) {
			bSucc = true;
			String sql="UPDATE "+tableName+" SET cate = (cate & (1<<16))  WHERE cate & 1 = 1 and readtime <= ?";
			try{
				db.execSQL(sql, new Object[]{date});
			}catch (SQLException e){
				bSucc = false;
			}
			removeIfNotLocked(mid);
		}
		return bSucc;
	}
	// 按阅读时间倒序第51条历史记录的readtime，不足51条时返回null
	private String queryLatestReadTime() {
		String date = null;
		// Column 8 is readtime, and the 14-column check guards that positional read.
		Cursor cursor=db.query(tableName, null, "cate & 1 = 1", null, null, null, "readtime desc", String.format("%d, 1", 50));
		if(isCursorValid(cursor, 1,14)){
        	cursor.moveToFirst();
        	date = cursor.getString(8);
		}
		
		if(cursor!=null){
        	cursor.close();
        }
		
		return date;
	}
	public void release(){
	}
	
	//批量删除指定的漫画
	public void deleteHistories(List<Integer> mangaIds) {
		// A null or empty list does nothing.
		if (mangaIds == null || mangaIds.isEmpty()) return;
		
		// All removals share one transaction, so if anything throws before
		// setTransactionSuccessful, endTransaction rolls back every removal in the batch.
		db.beginTransaction();
		try {
			// An id of 0 clears the history bit on every row, as removeHistory does for 0.
			for (Integer mangaId : mangaIds) {
				removeHistory(mangaId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	//输入参数:漫画ID;返回值是否成功;函数功能:置upflag=0
	public boolean markRead(int mid){
		boolean bSucc=true;
		
		SimpleDateFormat formatDt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt=new Date(System.currentTimeMillis());
		// A readtime of now puts the row first in lists ordered by readtime desc. The sorttime is
		// the same far-future value the inserts use, which sorts first among equal readtimes.
		String sql="UPDATE "+tableName+" SET upflag = 0 , readtime = '"+formatDt.format(dt)+"', sorttime = '9999-12-12 23:59:59' WHERE mid = "+mid;
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		return bSucc;
	}
	
	//输入参数:漫画ID;返回值是否成功;函数功能:设置阅读模式
	public boolean setReadMode(int mid, int readMode) {
		boolean bSucc=true;
		
		// This replaces the whole column, including the high 16 bits where sizeType is kept.
		String sql="UPDATE "+tableName+" SET readmode = " + readMode
				+ " WHERE mid = "+mid;
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		return bSucc;
	}
	
	//输入参数:漫画ID;返回值是否成功;函数功能:将欲修改的章节ID写入表项
	public boolean updateHistoryChapter(int mid, int cid, int clipId,String cname){
		// Mode type 0 is used for the sizeType lookup.
		return updateHistoryChapterWithMode(mid, cid, clipId, cname, 0);
	}
	public boolean updateHistoryChapterWithMode(int mid, int cid, int clipId,String cname, int modeType){
		boolean bSucc=true;
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date dt=new Date(System.currentTimeMillis());
		String strNow=sdf.format(dt);
		int sizeType = ModeResolver.getSizeType(context, modeType);
		
		//cate & 1;历史记录标志
		//(cate >> 16) & 1;收藏标志
		//readmode 高16位;sizeType
		String sql="UPDATE "+tableName+" SET cid = "+cid+", clipid = "+clipId+", readtime = '"+strNow+"', cname = ?, sorttime = '9999-12-12 23:59:59', cate = (cate|1) , readmode = ((readmode & 65535) | (" + sizeType + " << 16 ))  WHERE mid = "+mid;
		try{
			db.execSQL(sql, new Object[]{cname});
			
		}catch (SQLException e){
			bSucc=false;
		}
		
		// Success here only means no SQLException was thrown. execSQL does not report whether any
		// row matched mid, so the progress store is updated either way.
		if (bSucc) {
			ReadProgressStore.getInstance().setLastRead(mid, cid);
		}
		
		return bSucc;
	}
	
	//输入参数:漫画ID，最新章节ID，最新更新时间
	public boolean updateLastUpdate(int mid,int cid,String lasttime) {
		boolean bSucc=true;
		// Clears upflag while storing the newest chapter id; lasttime is bound.
		String sql="UPDATE "+tableName+" SET upflag = 0 , lastupcid = "+cid+", lastuptime = ? WHERE mid = "+mid;
		try{
			db.execSQL(sql, new Object[]{lasttime});
		}catch (SQLException e){
			bSucc=false;
		}
		return bSucc;
	}
	public boolean insertHistory(int mid, String mname,int cid,String cname,int clipId, String logoUrl, int lastupcid,String lastuptime, int readMode, int type) {
		ContentValues cv =new ContentValues();
		
		int sizeType = ModeResolver.getSizeType(context, readMode);
		// Only sizeType is stored, in the high 16 bits, and the low 16 bits start at 0: sizeType 2
		// gives 0x20000. Readtime is not set, so the new row takes the column default.
		int iRead = sizeType << 16;
		
		cv.put("mid",mid);
		cv.put("mname", mname);
		cv.put("cid",cid);
		cv.put("cname",cname);
		cv.put("clipid", clipId);
		cv.put("logoUrl", logoUrl);
		cv.put("cate",1);//cate & 1;历史记录标志
		cv.put("lastupcid",lastupcid);
		cv.put("lastuptime",lastuptime);
		cv.put("readmode", iRead);
		cv.put("sorttime", "9999-12-12 23:59:59");
		cv.put("type", type);
		boolean bInsert = (db.insert(tableName,null,cv)!=-1);
		if (bInsert) {
			ReadProgressStore.getInstance().saveProgress(mid, cid, lastupcid);
		}
		//只保留最近50条阅读历史
		clearUnreadBefore(mid);
	
		// The trim above runs whether or not the insert succeeded, and the result reflects only
		// the insert.
		return bInsert;
	}
	/*
	 * 插入收藏记录，可同时写入sorttime和readtime
	 */
	public boolean insertHistoryWithTimes(int mid, String mname,int cid,String cname,int clipId, String logoUrl, 
			int lastupcid,String lastuptime, String sortTime, String readTime, int readMode, int type) {
		// Writes a favourite-only row, so it appears in the favourite queries but not in history,
		// and no history trim runs.
		ContentValues cv =new ContentValues();
		
		int sizeType = ModeResolver.getSizeType(context, readMode);
		int iRead = sizeType << 16;
		
		cv.put("mid",mid);
		cv.put("mname", mname);
		cv.put("cid",cid);
		cv.put("cname",cname);
		cv.put("clipid", clipId);
		cv.put("logoUrl", logoUrl);
		cv.put("cate",0x10000);//(cate >> 16) & 1;收藏标志
		cv.put("lastupcid",lastupcid);
		// A null lastuptime or readTime leaves that column out of the insert, so the column
		// default applies.
		if(lastuptime != null){
			cv.put("lastuptime",lastuptime);
		}
		cv.put("readmode", iRead);
		cv.put("type", type);
		
		if(sortTime != null){
			cv.put("sorttime", sortTime);
		}else{
			cv.put("sorttime", "9999-12-12 23:59:59");
		}
		if(readTime != null){
			cv.put("readtime", readTime);
		}
			
		boolean bInsert = (db.insert(tableName,null,cv)!=-1);
		if (bInsert) {
			ReadProgressStore.getInstance().saveProgress(mid, cid, lastupcid);
		}
		
		return bInsert;
	}
	
	/**
	 * The SQL and args are built together so each ? matches the next list entry: both times
	 * non-null gives two placeholders and args [sortTime, readTime]. A null readTime leaves
	 * readtime unchanged, while a null sortTime writes the far-future value.
	 */
	public boolean setCollectedTimes(int mid, String sortTime, String readTime){
		boolean bSucc = true;
		String sql = "UPDATE " + tableName + " SET cate = (cate|(1<<16))";
		List<Object> args = new ArrayList<Object>();
		if (sortTime != null) {
			sql += ", sorttime = ?";
			args.add(sortTime);
		} else {
			sql += ", sorttime = '9999-12-12 23:59:59'";
		}
		if (readTime != null) {
			sql += ", readtime = ?";
			args.add(readTime);
		}
		sql += " WHERE mid = " + mid;
		try{
			db.execSQL(sql, args.toArray());
		}catch (SQLException e){
			bSucc=false;
		}
		
		return bSucc;
	}
	
	/**
	 * Must run before any query. It returns false and leaves db null if
	 * HistoryDatabase.getInstance returns null or getWritableDatabase throws SQLException; context
	 * is stored even then.
	 */
	public boolean init(Context context) {
		boolean bSucc=false;
		
		this.context = context;
		dbHelper = HistoryDatabase.getInstance();
		if(dbHelper!=null){
			try {
				db=dbHelper.getWritableDatabase();
				if(db!=null) bSucc=true;
			}catch(SQLException e){
				db=null;
			}
		}
		
		return bSucc;
	}
	
	/**
	 * Callers pass 14, so a result with any other column count reads as empty, and the method
	 * returns null, 0 or false.
	 */
	protected boolean isCursorValid(Cursor cursor,int rowAtLeast,int ColumnMustBe) {
		boolean bvalid=false;
		
		if(cursor!=null){
			if(cursor.getCount()>=rowAtLeast && cursor.getColumnCount()==ColumnMustBe) bvalid=true;
		}
		
		return bvalid;
	}
	
	//用书架的数据更新历史记录
	//有新章节时置upflag为1
	//返回值:记录是否有变化
	public boolean syncHistory(HistoryItem existitem,BookshelfItem item){
		boolean bTouch=false;
		
		// Returns false without writing when either item is null or their manga ids differ.
		if(	existitem==null ||  	item==null	||
			existitem.mangaId!=item.mid )	return bTouch;

		ContentValues cv=new ContentValues();
		
		boolean bUpdated=false;//是否有新章节
		// Three checks run in order. First, the bookshelf's last chapter equals the last read one
		// and upFlag is already set. Otherwise a stored lastUpTime other than "0" compares times.
		// Otherwise chapter ids are compared.
		if(item.lastChap==existitem.latestChapterId && existitem.upFlag){//已读到最新章节
			bUpdated=false;
		}else if(!existitem.lastUpTime.equals("0")){//按更新时间判断
			SimpleDateFormat formatDt;
			// The format is chosen from the stored time: with a colon it includes seconds,
			// otherwise it is date only. The bookshelf time is parsed with the same format, and
			// any parse failure leaves bUpdated false.
			if(existitem.lastUpTime.contains(":")) formatDt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			else formatDt=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			try {
				Date dtserver=formatDt.parse(item.lastUpTime);
				Date dtclient=formatDt.parse(existitem.lastUpTime);
				if(dtserver.after(dtclient) && existitem.latestChapterId!=item.lastChap) bUpdated=true;
			}catch(Exception e){				
			}
		}else if(item.lastChap==existitem.latestChapterId+1 && existitem.lastUpChapterId!=0){//按章节ID判断
			// With latestChapterId 40, lastUpTime "0", lastUpChapterId 40 and a bookshelf lastChap
			// of 41, an update is marked; a lastChap of 42 is not.
			bUpdated=true;
		}
		// This only ever raises upflag. upFlag is filled only by the favourite queries, so an item
		// from queryByMid reads false here.
		if(bUpdated && !existitem.upFlag){
			existitem.upFlag=true;
			bTouch=true;
			cv.put("upflag", "1");
		}
		
		String strLogo;
		// logoDir wins over logo when it is non-empty.
		if(TextUtils.isEmpty(item.logoDir)) strLogo=item.logo;else strLogo=item.logoDir;
		if(!strLogo.equals(existitem.logoUrl)){
			existitem.logoUrl=strLogo;
			cv.put("logoUrl", strLogo);
			bTouch=true;
		}
		//mname经ContentValues绑定写入
		String mname=item.name;
		if(!mname.equals(existitem.mangaName)){
			existitem.mangaName=mname;
			cv.put("mname", mname);
			bTouch=true;
		}
	
		// The progress store is told about the new latest chapter before the table write below.
		if(existitem.lastUpChapterId!=item.lastChap){
			existitem.lastUpChapterId=item.lastChap;
			cv.put("lastupcid", item.lastChap);
			bTouch=true;
			//记录最新更新章节ID
			ReadProgressStore.getInstance().setLastUpdate(item.mid, item.lastChap);
		}
		if(!existitem.lastUpTime.equals(item.lastUpTime)){	
			existitem.lastUpTime=item.lastUpTime;
			cv.put("lastuptime", item.lastUpTime);
			bTouch=true;
		}
		
		// hasUpdate is not a column, so a change in it counts as a touch but writes nothing.
		if (existitem.hasUpdate != (item.upNo != 0)) {
			bTouch = true;
		}
		existitem.hasUpdate = (item.upNo != 0);
		
		// Only the changed columns are written, in one UPDATE bound by mid.
		if (cv.size()!=0) {
			String[] WHERE_ARG = new String[1];
			WHERE_ARG[0] = Integer.toString(existitem.mangaId);
			db.update("tbl_manga_history", cv,"mid = ?",WHERE_ARG);
		}
		
		return bTouch;
	}
	/**
	 * Runs the SQL unbound and returns false only on SQLException.
	 */
	public boolean execSql(String sql){
		boolean bSucc=true;
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		return bSucc;
	}	
	/**
	 * Reads the first matching row and returns null when none matches. upFlag and cate are not
	 * filled, so they keep their defaults.
	 */
	public HistoryItem queryByMid(int mid){
		HistoryItem item=null;
		Cursor cursor=db.query(tableName, null, "mid="+mid, null, null, null, null);
		if(isCursorValid(cursor, 1,14)){
        	cursor.moveToFirst();
        	item = new HistoryItem();
        	item.mangaId=cursor.getInt(0);
        	item.mangaName=cursor.getString(1);
        	item.latestChapterId=cursor.getInt(2);
        	item.latestChapterName=cursor.getString(3);
        	item.clipId = cursor.getInt(4);
        	item.logoUrl = cursor.getString(5);
        	item.readMode = cursor.getInt(7);
        	item.lastUpTime = cursor.getString(10);
        	item.lastUpChapterId = cursor.getInt(11);
        	item.sortTime = cursor.getString(9);
        	item.readTime = cursor.getString(8);
            item.type = cursor.getInt(13);
        }
		if(cursor!=null){
			cursor.close();
		}
		return item;
	}

	public boolean resetReadMode() {
		boolean bSucc=true;
		
		// Whichever way these operators group, this evaluates to readmode & 1, clearing sizeType
		// and every bit but bit 0: 0x30001 becomes 1.
		String sql="UPDATE "+tableName+" SET readmode = ( 0 << 16 | readmode & 1)";
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		return bSucc;
	}
	
	public boolean markNeedUpload(int mid, int cid, String lastuptime) {
		
		// First clears upflag on this manga's rows that are already at chapter cid.
		execSql("UPDATE tbl_manga_history SET upflag = '0' where mid = '" + mid + "' AND cid = '" + cid + "'");
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("lastupcid", cid);
		contentValues.put("lastuptime", lastuptime);
		contentValues.put("upflag", 1);
		
		// Then it stores cid and lastuptime and raises upflag on this manga's favourite row, but
		// only when either differs from what is stored. The same cid and time update nothing, and
		// the method returns false.
		String whereClause = "mid = ? AND cate >> 16 & 1 = 1 AND ( lastupcid != ? OR lastuptime != ? )";
		String[] whereArgs = {String.valueOf(mid), String.valueOf(cid), lastuptime};
		int count = db.update("tbl_manga_history", contentValues, 
				whereClause, whereArgs);
		
		return count > 0;
	}
	//返回收藏的漫画记录;参数漫画ID
	public HistoryItem queryCollected(int mid){
		HistoryItem item=null;
		
		String condition="mid="+mid+" and cate>>16 & 1 = 1";
		Cursor cursor=db.query(tableName, null, condition, null, null, null, null);
		if(isCursorValid(cursor, 1,14)){
        	cursor.moveToFirst();
        	item = new HistoryItem();
        	item.mangaId=cursor.getInt(0);
        	item.mangaName=cursor.getString(1);
        	item.latestChapterId=cursor.getInt(2);
        	item.latestChapterName=cursor.getString(3);
        	item.clipId = cursor.getInt(4);
        	item.logoUrl = cursor.getString(5);
        	item.upFlag = cursor.getInt(12) == 1;
        	item.readMode = cursor.getInt(7);
        	item.lastUpTime = cursor.getString(10);
        	item.lastUpChapterId = cursor.getInt(11);
        	item.sortTime = cursor.getString(9);
        	item.readTime = cursor.getString(8);
            item.type = cursor.getInt(13);
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return item;
	}
	/**
	 * Returns every row regardless of cate, with cate filled, and returns null rather than an
	 * empty array when the table is empty.
	 */
	public HistoryItem[] queryAll(){
		HistoryItem[] itemlst=null;
		Cursor cursor=db.query(tableName, null, null, null, null, null, null);
		if(isCursorValid(cursor, 1,14)){
			// The array is sized from getCount before the walk, and index follows the cursor
			// position.
			itemlst=new HistoryItem[cursor.getCount()];
        	cursor.moveToFirst();
        	int index=0;
			while(cursor.isAfterLast()==false){
				itemlst[index]=new HistoryItem();
				itemlst[index].mangaId=cursor.getInt(0);
				itemlst[index].mangaName=cursor.getString(1);
				itemlst[index].latestChapterId=cursor.getInt(2);	
				itemlst[index].latestChapterName=cursor.getString(3);	
				itemlst[index].clipId = cursor.getInt(4);
				itemlst[index].logoUrl = cursor.getString(5);
				itemlst[index].cate = cursor.getInt(6);
				itemlst[index].readMode = cursor.getInt(7);
				itemlst[index].lastUpTime = cursor.getString(10);
				itemlst[index].lastUpChapterId = cursor.getInt(11);
				itemlst[index].sortTime = cursor.getString(9);
				itemlst[index].readTime = cursor.getString(8);
				itemlst[index].type = cursor.getInt(13);
				cursor.moveToNext();
				index++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return itemlst;
	}
	//返回收藏条数
	public int countCollected(){
		int number=0;
		Cursor cursor=db.query(tableName, null, "cate>>16 & 1 = 1", null, null, null, null);
		if(isCursorValid(cursor, 1,14)){
			number = cursor.getCount();
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return number;
	}
	
	/**
	 * An offset of 200 returns rows 201 to 300 of that order; past the end it returns null.
	 */
	public HistoryItem[] queryCollectedPage(int offset){
		HistoryItem[] itemlst=null;
		
		String limit =""+offset+", "+100;
		// Same order as queryCollectedSorted. Pages hold
		// 100 rows, starting at offset.
		Cursor cursor=db.query(tableName, null, "cate>>16 & 1 = 1", null, null, null, "upflag desc, readtime desc, sorttime desc", limit);
		if(isCursorValid(cursor, 1,14)){
			itemlst=new HistoryItem[cursor.getCount()];
        	cursor.moveToFirst();
        	int index=0;
			while(cursor.isAfterLast()==false){
				itemlst[index]=new HistoryItem();
				itemlst[index].mangaId=cursor.getInt(0);
				itemlst[index].mangaName=cursor.getString(1);
				itemlst[index].latestChapterId=cursor.getInt(2);	
				itemlst[index].latestChapterName=cursor.getString(3);	
				itemlst[index].clipId = cursor.getInt(4);
				itemlst[index].logoUrl = cursor.getString(5);
				itemlst[index].upFlag = cursor.getInt(12) == 1;
				itemlst[index].readMode = cursor.getInt(7);
				itemlst[index].lastUpTime = cursor.getString(10);
				itemlst[index].lastUpChapterId = cursor.getInt(11);
				itemlst[index].sortTime = cursor.getString(9);
				itemlst[index].readTime = cursor.getString(8);
				itemlst[index].type = cursor.getInt(13);
				cursor.moveToNext();
				index++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return itemlst;
	}
	
	//输入参数:漫画ID;返回值是否成功;函数功能:增加收藏
	public boolean markCollected(int mid){
		boolean bSucc=true;
	
		String sql="UPDATE "+tableName+" SET cate = (cate|(1<<16))  WHERE mid = "+mid;
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		return bSucc;
	}
	public HistoryItem[] queryCollectedSorted(){
		HistoryItem[] itemlst=null;
		// Rows with upflag 1 come first, then the newest readtime, with sorttime breaking ties. It
		// returns null when there are no favourites.
		Cursor cursor=db.query(tableName, null, "cate>>16 & 1 = 1", null, null, null, "upflag desc, readtime desc, sorttime desc");
		if(isCursorValid(cursor, 1,14)){
			itemlst=new HistoryItem[cursor.getCount()];
        	cursor.moveToFirst();
        	int index=0;
			while(cursor.isAfterLast()==false){
				itemlst[index]=new HistoryItem();
				itemlst[index].mangaId=cursor.getInt(0);
				itemlst[index].mangaName=cursor.getString(1);
				itemlst[index].latestChapterId=cursor.getInt(2);	
				itemlst[index].latestChapterName=cursor.getString(3);	
				itemlst[index].clipId = cursor.getInt(4);
				itemlst[index].logoUrl = cursor.getString(5);
				itemlst[index].upFlag = cursor.getInt(12) == 1;
				itemlst[index].readMode = cursor.getInt(7);
				itemlst[index].lastUpTime = cursor.getString(10);
				itemlst[index].lastUpChapterId = cursor.getInt(11);
				itemlst[index].sortTime = cursor.getString(9);
				itemlst[index].readTime = cursor.getString(8);
				itemlst[index].type = cursor.getInt(13);
				cursor.moveToNext();
				index++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return itemlst;
	}
	//返回值是否为收藏漫画;参数漫画ID
	public boolean isCollected(int mid){
		boolean bSucc=false;
		
		String sql="cate>>16 & 1 = 1 and mid = "+mid;
		Cursor cursor=db.query(MangaHistoryTable.tableName, null, sql, null, null, null, null);
		bSucc=isCursorValid(cursor, 1,14);
		if(cursor!=null) {
			cursor.close();
		}
		return bSucc;
	}
	/**
	 * Returns the ids of all favourites in table order, or null when there are none.
	 */
	public int[] queryCollectedIds(){
		int[] mids = null;
		
		Cursor cursor=db.query(tableName, null, "cate>>16 & 1 = 1", null, null, null, null);
		if (isCursorValid(cursor, 1, 14)) {
			mids = new int[cursor.getCount()];
        	cursor.moveToFirst();
        	int index = 0;
        	while (cursor.isAfterLast() == false) {
        		mids[index] = cursor.getInt(0);
        		cursor.moveToNext();
        		index += 1;
        	}
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return mids;
	}

	//输入参数:漫画ID;返回值是否成功;函数功能:取消收藏
	public boolean removeCollected(int mid){
		boolean bSucc=true;
	
		String sql="UPDATE "+tableName+" SET cate = (cate & 1)  WHERE mid = "+mid;
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		
		removeIfNotLocked(mid);
		
		return bSucc;
	}

	/**
	 * Returns history rows newest read first, without filling upFlag or cate, or null when there
	 * are none.
	 */
	public HistoryItem[] queryUnreadSorted(){
		HistoryItem[] itemlst=null;
		Cursor cursor=db.query(tableName, null, "cate & 1 = 1", null, null, null, "readtime desc, sorttime desc");
		if(isCursorValid(cursor, 1,14)){
			itemlst=new HistoryItem[cursor.getCount()];
        	cursor.moveToFirst();
        	int index=0;
			while(cursor.isAfterLast()==false){
				itemlst[index]=new HistoryItem();
				itemlst[index].mangaId=cursor.getInt(0);
				itemlst[index].mangaName=cursor.getString(1);
				itemlst[index].latestChapterId=cursor.getInt(2);	
				itemlst[index].latestChapterName=cursor.getString(3);	
				itemlst[index].clipId = cursor.getInt(4);
				itemlst[index].logoUrl = cursor.getString(5);
				itemlst[index].readMode = cursor.getInt(7);
				itemlst[index].lastUpTime = cursor.getString(10);
				itemlst[index].lastUpChapterId = cursor.getInt(11);
				itemlst[index].sortTime = cursor.getString(9);
				itemlst[index].readTime = cursor.getString(8);
				itemlst[index].type = cursor.getInt(13);
				cursor.moveToNext();
				index++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return itemlst;
	}
	
	//返回upflag为1的条数
	public int countPendingUpload(){
		int number=0;
		Cursor cursor=db.query(tableName, null, "upflag = 1 ", null, null, null, null);
		if(isCursorValid(cursor, 1,14)){
			number = cursor.getCount();
		}
		if(cursor!=null){
			cursor.close();
		}
		
		return number;
	}
	//输入参数:漫画ID;返回值是否删除成功;函数功能:删除历史记录中的一条或所有条
	public boolean removeHistory(int mid){
		boolean bSucc=true;
		String sql;
		// An id of 0 clears the history bit on every history row instead of on one row.
		if(mid==0){
			sql="UPDATE "+tableName+" SET cate = (cate & (1<<16))  WHERE cate & 1 = 1";
		}else{
			sql="UPDATE "+tableName+" SET cate = (cate & (1<<16))  WHERE mid = "+mid;
		}
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc=false;
		}
		
		// The row is deleted only once cate is 0 and no download records exist for mid.
		removeIfNotLocked(mid);
		
		return bSucc;
	}
	
	/**
	 * Deletes only when cate is exactly 0, so a row that still has the history bit, the favourite
	 * bit or any other bit survives. When at least one row goes, that manga's saved progress is
	 * cleared.
	 */
	public int deleteByMid(int mid) {
		String WHERE_ARGS[] = new String[2];
		WHERE_ARGS[0] = Integer.toString(mid);
		WHERE_ARGS[1] = "0";
		int count = db.delete(MangaHistoryTable.tableName, "mid = ? and cate = ?", WHERE_ARGS);
		if (count > 0) {
			//清理历史进度
			ReadProgressStore.getInstance().clear(mid);
		}
		return count;
	}
	
	/**
	 * Clears bit 16 on every row, then deleteStaleHistory removes rows left at cate 0 that have no
	 * downloads.
	 */
	public boolean clearAllCollected() {
		boolean bSucc = true;
		String sql="UPDATE " + tableName + " SET cate = (cate & 1) ";
		try{
			db.execSQL(sql);
		}catch (SQLException e){
			bSucc = false;
		}
		
		deleteStaleHistory();
		
		return bSucc;
	}
	/**
	 * 删除既不在阅读历史也不在收藏中、且没有下载记录的条目
	 */
	public int deleteStaleHistory() {
		int count = 0;
		if (context != null && DownloadInfoDao.getInstance().ensureReady(context)) {
			HistoryItem[] histories = queryAll();
			if (histories != null && histories.length > 0) {
				for (HistoryItem historyItem : histories) {
					if (!DownloadInfoDao.getInstance().hasItems(historyItem.mangaId)) {
						count += deleteByMid(historyItem.mangaId);
					}
				}
			}
			DownloadInfoDao.getInstance().flush();
		}
		return count;
	}
	/**
	 * Runs the same checks for one mid. flush runs before the delete, and only when no download
	 * items exist.
	 */
	public int removeIfNotLocked(int mid) {
		int count = 0;
		if (context != null && DownloadInfoDao.getInstance().ensureReady(context)) {
			if (!DownloadInfoDao.getInstance().hasItems(mid)) {
				DownloadInfoDao.getInstance().flush();
				count = deleteByMid(mid);
			}
		}
		return count;
	}
	/**
	 * Like the two wrappers below, this passes straight to the database and does nothing before a
	 * successful init.
	 */
	public void beginTransaction() {
		if (db != null) {
			db.beginTransaction();
		}
	}
	
	/**
	 * Returns up to maxCount favourite ids, newest readtime first, with maxCount bound as the
	 * LIMIT. It returns an empty array, not null, when there are none.
	 */
	public int[] queryRecentMids(int maxCount) {
		String sql = "select mid from tbl_manga_history where ((cate >> 16) & 1) = 1 order by readtime desc limit ?";
		String args[] = {Integer.toString(maxCount)};
		Cursor cursor = db.rawQuery(sql, args);
		int[] mids = new int[cursor.getCount()];
		int i = 0;
		while(cursor.moveToNext()) {
			mids[i++] = cursor.getInt(0);
		}
		cursor.close();
		return mids;
	}
	
	public void setTransactionSuccessful() {
		if (db != null) {
			db.setTransactionSuccessful();
		}
	}
	public void endTransaction() {
		if (db != null) {
			db.endTransaction();
		}
	}


	/**
	 * Returns favourites with upflag 1, newest read first, with cate filled, or an empty array
	 * when there are none.
	 */
	public HistoryItem[] queryPendingUpload() {

		String selection = "((cate >> 16) & 1) = 1 and upflag = 1";
		Cursor cursor = db.query(tableName, null, selection, null, null, null, 
				"readtime desc, sorttime desc");
    	HistoryItem[] itemlst = new HistoryItem[cursor.getCount()];
    	int index=0;
    	while(cursor.moveToNext()){
        	HistoryItem item = new HistoryItem();
        	item.mangaId=cursor.getInt(0);
        	item.mangaName=cursor.getString(1);
        	item.latestChapterId=cursor.getInt(2);
        	item.latestChapterName=cursor.getString(3);
        	item.clipId = cursor.getInt(4);
        	item.logoUrl = cursor.getString(5);
        	item.cate = cursor.getInt(6);
        	item.readMode = cursor.getInt(7);
        	item.lastUpTime = cursor.getString(10);
        	item.lastUpChapterId = cursor.getInt(11);
        	item.sortTime = cursor.getString(9);
        	item.readTime = cursor.getString(8);
            item.type = cursor.getInt(13);
			itemlst[index] = item;
			index += 1;
    	}
    	cursor.close();
    	
		return itemlst;
	}
	

	/**
	 * Whether there are favourites whose updates can be checked; opens the table.
	 */
	public boolean hasUnread(Context context) {
		return init(context) && countCollected() > 0;
	}

	/**
	 * Restores the favourites kept in reading.rec (written by DownloadSync.syncAll) that the table
	 * lacks.
	 */
	public void importAll() {
		String saveFile = AppPaths.getReadingRecPath();
		// An empty path stops the import.
		if (saveFile.equals(""))
			return;
		ArrayList<RecordEntry> records = RecordStore.readRecords(saveFile);
		if (records == null)
			return;
		for (RecordEntry record : records) {
			// Only ids missing from the table are inserted, as favourite-only rows: record.chapter
			// becomes cid, record.page the clip, and record.extra goes through the sizeType
			// lookup. A lastuptime of "0" makes syncHistory fall back to its chapter-id check for
			// these rows.
			if (queryByMid(record.id) == null) {
				insertHistoryWithTimes(record.id, record.name, record.chapter, "", record.page, "", 0, "0", null, null,
						record.extra, 0);
			}
		}
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing MangaHistoryTable. It is a
	 * plain holder filled by the query methods and updated by syncHistory.
	 */
	public class HistoryItem{
		public int mangaId;// MangaId
		public String mangaName;//MangaName
		public int latestChapterId;//ChapterId 
		public String latestChapterName;//ChapterName
		public int clipId;//clipid
		public String logoUrl;//LogoUrl
		/**
		 * Filled only by queryAll and queryPendingUpload.
		 */
		public int cate;
		/**
		 * Filled only by queryCollected, queryCollectedPage and queryCollectedSorted; syncHistory
		 * reads it and sets it.
		 */
		public boolean upFlag;//upflag为1
		public String lastUpTime;//最新章节更新时间
		public int lastUpChapterId;//最新章节ID
		/**
		 * The raw readmode column, with sizeType in the high 16 bits.
		 */
		public int readMode;
		public String sortTime;//sorttime
		public String readTime;//readtime
		public String customLogo;
		public int type;
		
		/**
		 * Set only by syncHistory, from the bookshelf's upNo.
		 */
		public boolean hasUpdate;//有更新
		/** The newest chapter's name, from the server (ChapterBatchLoader); not stored in the table. */
		public String reserved = "";
		/** The server's removed flag for the manga (ChapterBatchLoader); not stored in the table. */
		public boolean changed;
		/** The manga's status, which the table does not store. */
		public int status;
	}
}
