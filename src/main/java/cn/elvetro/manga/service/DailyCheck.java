/*
 * Returns, at most once a day per book, 1 when the book has a valid ticket for today, otherwise 2
 * when it has one for tomorrow, else 0. A stored check date equal to today, or one that does not
 * parse, returns 0 without opening the ticket database. A completed check stores today's date.
 */
package cn.elvetro.manga.service;

import android.content.Context;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.TicketDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DailyCheck {
	
	public int checkDailyState(int bookId, Context context){
		final int NO_TICKETS = 0, GET_TODAY = 1, GET_TOMMOR = 2;
		int state = NO_TICKETS;
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String sdate = formatter.format(date);
		
		try {
			String lastTicketCheckDate = formatter.format(formatter.parse(SettingsPrefs.getInstance().getLastTicketCheckDate(context, bookId)));
			if(sdate.equals(lastTicketCheckDate)) return state;
		}catch (ParseException e){
			return state;
		}
		
		TicketDatabase ticketDB = new TicketDatabase(context);
		
		if(ticketDB.getValidTickets(bookId, sdate).size() > 0){
			state = GET_TODAY;
		}else{
			// Tomorrow is today's instant plus 86400000 ms, formatted with the same yyyy-MM-dd
			// pattern.
			date.setTime(date.getTime() + /*24*3600*1000 = 86400000*/86400000L);
			String stommor = formatter.format(Long.valueOf(date.getTime()));
			if(ticketDB.getValidTickets(bookId, stommor).size() > 0) state = GET_TOMMOR;
		}
		SettingsPrefs.getInstance().setLastTicketCheckDate(context, bookId, sdate);
		ticketDB.close();
		return state;
	}
}
