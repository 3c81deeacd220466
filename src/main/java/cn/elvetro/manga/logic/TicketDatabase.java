/*
 * Reads and writes the local ticket and comic_show tables created by TicketDbHelper, opened
 * writable in the constructor and kept until close. Every read maps a row by column position into
 * Ticket or ComicDetail, and each ticket row loads its show with one more query through
 * getComicShow. A show's id goes into rank and its other columns, in table order, into cover,
 * author, lastUp, logo, count, intro, category, url, updateTime and ratingText. saveTickets writes
 * a batch inside one transaction, choosing insert or update for each show and ticket by whether
 * its key already exists.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TicketDatabase {
	private SQLiteDatabase database;
	private TicketDbHelper dbHelper;

	public TicketDatabase(Context context) {
		openDatabase(context);
	}

	private void openDatabase(Context context) {
		dbHelper = new TicketDbHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	public Map<ComicDetail, Integer> getShowTicketCounts(int userId) {
		Map<ComicDetail, Integer> shows = new LinkedHashMap<ComicDetail, Integer>();

		String sql1 = "select comic_show.id, name, logo, comic_show.start_time, comic_show.end_time, update_status, address, subway, bus, poster_back, poster_fore, count(comic_show.id) from comic_show inner join ticket on comic_show.id = ticket.cs_id group by comic_show.id having ticket.user_id = "
				+ userId;
		sql1 += " order by comic_show.end_time desc";
		// Counts the user's tickets per show, latest end_time first; the LinkedHashMap keeps that
		// row order when iterated.
		String sql = "select comic_show.id, comic_show.name, comic_show.logo, comic_show.start_time, comic_show.end_time, comic_show.update_status, comic_show.address, comic_show.subway, comic_show.bus, comic_show.poster_back, comic_show.poster_fore, count(ticket.id)"
				+ " from comic_show, ticket where ticket.cs_id = comic_show.id and ticket.user_id = "
				+ userId + " group by comic_show.id";
		sql += " order by comic_show.end_time desc";
		Cursor cursor = database.rawQuery(sql, null);
		while (true) {
			if (!cursor.moveToNext())
				break;

			ComicDetail cs = new ComicDetail();
			// Positions follow the select list: 0 is comic_show.id, 1 to 10 the show columns, 11
			// the ticket count.
			cs.rank = cursor.getInt(0);
			cs.cover = cursor.getString(1);
			cs.author = cursor.getString(2);
			cs.lastUp = cursor.getString(3);
			cs.logo = cursor.getString(4);
			cs.count = cursor.getString(5);
			cs.intro = cursor.getString(6);
			cs.category = cursor.getString(7);
			cs.url = cursor.getString(8);
			cs.updateTime = cursor.getString(9);
			cs.ratingText = cursor.getString(10);
			shows.put(cs, cursor.getInt(11));
		}
		if (cursor != null)
			cursor.close();
		return shows;
	}

	/**
	 * Selects the user's tickets with use_status 0 whose show satisfies start_time <= currentTime
	 * <= end_time after both sides go through SQLite datetime(), so currentTime must be a form
	 * datetime() parses, such as YYYY-MM-DD HH:MM:SS. The same time is bound to both ? marks; the
	 * caller closes the cursor.
	 */
	private Cursor queryValidTickets(int userId, String currentTime) {
		Cursor cursor = null;

		String showInTimeFilter = "select id from comic_show where  datetime( start_time) <=  datetime(?) and  datetime( end_time) >= datetime(?)";

		String filter = "user_id = " + userId + " and cs_id in ( "
				+ showInTimeFilter + ") and use_status = 0";

		String[] args = { String.valueOf(currentTime), String.valueOf(currentTime) };

		cursor = database.query("ticket", null, filter, args, null, null,
				"use_status , pay_status , id");
		return cursor;
	}

	public List<Ticket> getUserTickets(int userId) {

		List<Ticket> userTickets = new ArrayList<Ticket>();

		String filter = "user_id = " + userId;

		// Sorted by use_status, then pay_status, then id, so status 0 rows come first.
		Cursor cursor = database.query("ticket", null, filter, null, null,
				null, "use_status , pay_status , id");

		while (true) {
			if (cursor.moveToNext()) {
				Ticket ticket = new Ticket();
				// With all columns selected, indexes follow the table order in TicketDbHelper: 0
				// id, 1 code, 2 user_id, 3 cs_id, 4 order_id, 5 buy_time, 6 use_time, 7
				// pay_status, 8 use_status, 9 start_time, 10 end_time, 11 extra.
				ticket.id = cursor.getInt(0);
				ticket.code = cursor.getString(1);
				ticket.userId = cursor.getInt(2);
				int cs_id = cursor.getInt(3);
				ComicDetail cs = getComicShow(cs_id);
				ticket.comicShow = cs;
				ticket.orderId = cursor.getInt(4);
				ticket.buyTime = cursor.getString(5);
				ticket.useTime = cursor.getString(6);
				ticket.payStatus = cursor.getInt(7);
				ticket.useStatus = cursor.getInt(8);
				ticket.startTime = cursor.getString(9);
				ticket.endTime = cursor.getString(10);
				ticket.extra = cursor.getString(11);

				userTickets.add(ticket);
			} else {
				break;
			}
		}

		if (cursor != null)
			cursor.close();

		return userTickets;
	}

	/**
	 * Same mapping and order as getUserTickets, limited to one show.
	 */
	public List<Ticket> getUserShowTickets(int userId, int csId) {

		List<Ticket> showTickets = new ArrayList<Ticket>();

		String filter = "user_id = " + userId + " and cs_id = " + csId;

		Cursor cursor = database.query("ticket", null, filter, null, null,
				null, "use_status , pay_status , id");

		while (cursor.moveToNext()) {
			Ticket ticket = new Ticket();
			ticket.id = cursor.getInt(0);
			ticket.code = cursor.getString(1);
			ticket.userId = cursor.getInt(2);
			ticket.comicShow = getComicShow(cursor.getInt(3));
			ticket.orderId = cursor.getInt(4);
			ticket.buyTime = cursor.getString(5);
			ticket.useTime = cursor.getString(6);
			ticket.payStatus = cursor.getInt(7);
			ticket.useStatus = cursor.getInt(8);
			ticket.startTime = cursor.getString(9);
			ticket.endTime = cursor.getString(10);
			ticket.extra = cursor.getString(11);

			showTickets.add(ticket);
		}

		if (cursor != null)
			cursor.close();

		return showTickets;
	}

	public List<Ticket> getValidTickets(int userId, String currentTime) {

		List<Ticket> tickets = new ArrayList<Ticket>();

		Cursor cursor = queryValidTickets(userId, currentTime);

		while (true) {
			// A null cursor ends the loop at once and gives an empty list.
			if (cursor != null && cursor.moveToNext()) {
				Ticket ticket = new Ticket();
				ticket.id = cursor.getInt(0);
				ticket.code = cursor.getString(1);
				ticket.userId = cursor.getInt(2);
				ComicDetail cs = getComicShow(cursor.getInt(3));
				ticket.comicShow = cs;
				ticket.orderId = cursor.getInt(4);
				ticket.buyTime = cursor.getString(5);
				ticket.useTime = cursor.getString(6);
				ticket.payStatus = cursor.getInt(7);
				ticket.useStatus = cursor.getInt(8);
				ticket.startTime = cursor.getString(9);
				ticket.endTime = cursor.getString(10);
				ticket.extra = cursor.getString(11);

				tickets.add(ticket);
			} else {
				break;
			}
		}

		if (cursor != null)
			cursor.close();

		return tickets;
	}

	public boolean hasValidTicket(int userId, String currentTime) {
		Cursor cursor = queryValidTickets(userId, currentTime);
		// Only counts rows: true when at least one status 0 ticket has a show spanning
		// currentTime.
		boolean valid = cursor != null && cursor.getCount() > 0;
		if (cursor != null)
			cursor.close();
		return valid;
	}

	/**
	 * Always returns an object with rank set to cs_id; when no row matches, the other fields stay
	 * at their defaults and parseTags and parseRating are not run. findComicShow tells a missing
	 * show apart.
	 */
	public ComicDetail getComicShow(int cs_id) {

		ComicDetail cs = new ComicDetail();
		cs.rank = cs_id;
		String filter = "id = ? ";
		String[] args = { Integer.toString(cs_id) };
		Cursor cursor = database.query("comic_show", null, filter, args, null,
				null, null);
		if (cursor.moveToFirst()) {
			cs.cover = cursor.getString(1);
			cs.author = cursor.getString(2);
			cs.lastUp = cursor.getString(3);
			cs.logo = cursor.getString(4);
			cs.count = cursor.getString(5);
			cs.intro = cursor.getString(6);
			cs.category = cursor.getString(7);
			cs.url = cursor.getString(8);
			cs.updateTime = cursor.getString(9);
			cs.ratingText = cursor.getString(10);
			cs.parseTags();
			cs.parseRating();
		}

		if (cursor != null)
			cursor.close();

		return cs;
	}

	/**
	 * Looks up by the composite key (id, cs_id) and returns null when absent, which saveTicket
	 * uses to pick insert or update.
	 */
	public Ticket getTicket(int cs_id, int ticket_id) {
		Ticket ticket = null;
		String filter = "id = " + ticket_id + " and cs_id = " + cs_id;
		Cursor cursor = database.query("ticket", null, filter, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			ticket = new Ticket();
			ticket.id = cursor.getInt(0);
			ticket.code = cursor.getString(1);
			ticket.userId = cursor.getInt(2);
			ComicDetail cs = getComicShow(cs_id);
			ticket.comicShow = cs;
			ticket.orderId = cursor.getInt(4);
			ticket.buyTime = cursor.getString(5);
			ticket.useTime = cursor.getString(6);
			ticket.payStatus = cursor.getInt(7);
			ticket.useStatus = cursor.getInt(8);
			ticket.startTime = cursor.getString(9);
			ticket.endTime = cursor.getString(10);
			ticket.extra = cursor.getString(11);
		}
		if (cursor != null)
			cursor.close();
		return ticket;
	}

	/**
	 * Every comic_show column is NOT NULL, so a null field or an existing id makes
	 * SQLiteDatabase.insert add no row and return -1 rather than throw.
	 */
	public void insertComicShow(ComicDetail cs) {
		ContentValues cv = new ContentValues();
		cv.put("id", cs.rank);
		cv.put("name", cs.cover);
		cv.put("logo", cs.author);
		cv.put("start_time", cs.lastUp);
		cv.put("end_time", cs.logo);
		cv.put("update_status", cs.count);
		cv.put("address", cs.intro);
		cv.put("subway", cs.category);
		cv.put("bus", cs.url);
		cv.put("poster_back", cs.updateTime);
		cv.put("poster_fore", cs.ratingText);
		database.insert("comic_show", null, cv);
	}

	/**
	 * comicShow must be non-null because its rank becomes cs_id; the NOT NULL columns such as code
	 * and use_time need values or insert returns -1, while start_time, end_time and extra may be
	 * null.
	 */
	public void insertTicket(Ticket ticket) {
		ContentValues cv = new ContentValues();
		cv.put("id", ticket.id);
		cv.put("code", ticket.code);
		cv.put("user_id", ticket.userId);
		cv.put("order_id", ticket.orderId);
		cv.put("cs_id", ticket.comicShow.rank);
		cv.put("buy_time", ticket.buyTime);
		cv.put("use_time", ticket.useTime);
		cv.put("pay_status", ticket.payStatus);
		cv.put("use_status", ticket.useStatus);
		cv.put("start_time", ticket.startTime);
		cv.put("end_time", ticket.endTime);
		cv.put("extra", ticket.extra);
		database.insert("ticket", null, cv);
	}

	/**
	 * Rewrites every column except id, matched by rank.
	 */
	public void updateComicShow(ComicDetail cs) {
		ContentValues cv = new ContentValues();
		cv.put("name", cs.cover);
		cv.put("logo", cs.author);
		cv.put("start_time", cs.lastUp);
		cv.put("end_time", cs.logo);
		cv.put("update_status", cs.count);
		cv.put("address", cs.intro);
		cv.put("subway", cs.category);
		cv.put("bus", cs.url);
		cv.put("poster_back", cs.updateTime);
		cv.put("poster_fore", cs.ratingText);

		String filter = "id = " + cs.rank;

		database.update("comic_show", cv, filter, null);

	}

	public void updateTicket(Ticket ticket) {
		ContentValues cv = new ContentValues();
		cv.put("code", ticket.code);
		cv.put("user_id", ticket.userId);
		cv.put("order_id", ticket.orderId);
		cv.put("buy_time", ticket.buyTime);
		cv.put("use_time", ticket.useTime);
		cv.put("pay_status", ticket.payStatus);
		cv.put("use_status", ticket.useStatus);
		cv.put("start_time", ticket.startTime);
		cv.put("end_time", ticket.endTime);
		cv.put("extra", ticket.extra);

		// Matched on the same (id, cs_id) key that getTicket uses; the key columns themselves are
		// never rewritten.
		String filter = "id = " + ticket.id + " and cs_id = " + ticket.comicShow.rank;

		database.update("ticket", cv, filter, null);
	}

	public void saveComicShow(ComicDetail cs) {
		// findComicShow returns null for an unknown id, so a new show is inserted and a known one
		// overwritten in full.
		ComicDetail result = findComicShow(cs.rank);
		if (result != null) {
			updateComicShow(cs);
		} else {
			insertComicShow(cs);
		}
	}

	public void saveTicket(Ticket ticket) {
		Ticket result = getTicket(ticket.comicShow.rank, ticket.id);
		if (result != null) {
			updateTicket(ticket);
		} else {
			insertTicket(ticket);
		}
	}

	public void saveTickets(Ticket[] tickets) {
		// Nothing is committed until setTransactionSuccessful and endTransaction run after the
		// loop; each show is saved before its ticket, and a show shared by several tickets is
		// written once per ticket.
		database.beginTransaction();
		for (Ticket ticket : tickets) {
			saveComicShow(ticket.comicShow);
			saveTicket(ticket);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Returns null when no row has this id, unlike getComicShow.
	 */
	public ComicDetail findComicShow(int cs_id) {
		ComicDetail cs = null;
		String filter = "id = " + cs_id;
		Cursor cursor = database.query("comic_show", null, filter, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			cs = new ComicDetail();
			cs.rank = cs_id;
			cs.cover = cursor.getString(1);
			cs.author = cursor.getString(2);
			cs.lastUp = cursor.getString(3);
			cs.logo = cursor.getString(4);
			cs.count = cursor.getString(5);
			cs.intro = cursor.getString(6);
			cs.category = cursor.getString(7);
			cs.url = cursor.getString(8);
			cs.updateTime = cursor.getString(9);
			cs.ratingText = cursor.getString(10);
			cs.parseTags();
			cs.parseRating();
		}

		if (cursor != null)
			cursor.close();

		return cs;
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * Closing the helper closes the database opened in the constructor, after which isOpen reports
	 * false.
	 */
	public void close() {
		dbHelper.close();
	}
}
