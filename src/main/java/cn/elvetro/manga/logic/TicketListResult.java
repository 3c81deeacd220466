/*
 * Parses a user's ticket list, building for each ticket a ComicDetail with the show details and a
 * Ticket with its purchase and use state. A null or empty body returns null before parsing.
 * Malformed JSON or a missing "ret" also returns null, and tickets stays null without a "tickets"
 * array.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class TicketListResult extends BaseResponse {
	public Ticket[] tickets;

	public static TicketListResult parse(String body) {
		if (body == null || body.length() == 0)
			return null;

		TicketListResult rlt = new TicketListResult();
		try {
			JSONObject json = new JSONObject(body);
			rlt.code = json.getInt("ret");

			if (json.has("tickets")) {
				JSONArray ticketList = json.getJSONArray("tickets");
				int len = ticketList.length();

				JSONObject obj;
				rlt.tickets = new Ticket[len];
				for (int i = 0; i < len; i++) {
					obj = ticketList.getJSONObject(i);

					ComicDetail showInfo = new ComicDetail();
					// ComicDetail fields take the key named on each line, not the like-named one.
					// For example, rank comes from "exhibitionid", cover from "name", url from
					// "busroutes" and rating from "mid".
					showInfo.rank = JsonUtil.optInt(obj, "exhibitionid", 0);
					// update_status (a NOT NULL column) is not sent with a ticket: a new show has 0.
					showInfo.count = "0";
					showInfo.cover = JsonUtil.optString(obj, "name", "");
					showInfo.author = JsonUtil.optString(obj, "logo", "");
					showInfo.lastUp = JsonUtil.optString(obj, "starttime", "");
					showInfo.logo = JsonUtil.optString(obj, "endtime", "");
					showInfo.intro = JsonUtil.optString(obj, "address", "");
					showInfo.category = JsonUtil.optString(obj, "subway", "");
					showInfo.url = JsonUtil.optString(obj, "busroutes", "");
					showInfo.updateTime = JsonUtil.optString(obj, "pic", "");
					showInfo.rating = JsonUtil.optInt(obj, "mid", 0);
					showInfo.formatRating();

					// Times such as "dealtime" and "ticketstarttime" are kept as raw strings, and
					// nothing here parses them.
					Ticket item = new Ticket();
					item.id = JsonUtil.optInt(obj, "ticketid", 0);
					item.code = JsonUtil.optString(obj, "ticketcode", "");
					item.userId = JsonUtil.optInt(obj, "userid", 0);
					item.orderId = JsonUtil.optInt(obj, "orderid", 0);
					item.comicShow = showInfo;
					item.buyTime = JsonUtil.optString(obj, "dealtime", "");
					item.useTime = JsonUtil.optString(obj, "usedtime", "");
					item.payStatus = JsonUtil.optInt(obj, "paystatus", 0);
					item.useStatus = JsonUtil.optInt(obj, "ticketstatus", 0);
					item.startTime = JsonUtil.optString(obj, "ticketstarttime", "");
					item.endTime = JsonUtil.optString(obj, "ticketendtime", "");
					item.extra = JsonUtil.optString(obj, "extrainfo", "");

					// A non-object array element makes getJSONObject throw, so one bad ticket
					// discards the whole list.
					rlt.tickets[i] = item;
				}
			}
		} catch (JSONException e) {
			rlt = null;
		}

		return rlt;
	}
}
