/*
 * Ticket row as stored in the ticket table, with its comic_show attached; the two getters fall
 * back to the show's times when the ticket's own are unset.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

public class Ticket {
	public int id;
	public String code;
	public int orderId;
	public int userId;
	public ComicDetail comicShow;
	public String buyTime;
	public String useTime;
	public int payStatus;
	public int useStatus;
	public String startTime;
	public String endTime;
	public String extra;
	
	public String getStartTime() {
		// Empty and the text "null" in any case count as unset; lastUp holds the comic_show
		// start_time as loaded by TicketDatabase, and logo its end_time.
		if(TextUtils.isEmpty(startTime) || startTime.equalsIgnoreCase("null")){
			if(comicShow != null){
				return comicShow.lastUp;
			}
		}else{
			return startTime;
		}
		
		return null;
	}
	
	public String getEndTime(){

		if(TextUtils.isEmpty(endTime) || endTime.equalsIgnoreCase("null")){
			if(comicShow != null){
				return comicShow.logo;
			}
		}else{
			return endTime;
		}
		
		return null;
	}

}
