/*
 * Turns one ticket JSON object into a Ticket, using 0 for missing numbers and empty strings for
 * missing text. The start time, end time and use date are kept as the raw strings.
 */
package cn.elvetro.manga.md.model.seat;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class Ticket {
    public int ticketId;
    public String startTime;
    public String endTime;
    public String useDate;
    public int mid;
    public String name;

    public static Ticket fromJson(JSONObject json) {
        Ticket ticket = new Ticket();
        ticket.ticketId = JsonUtil.optInt(json, "tid", 0);
        ticket.startTime = JsonUtil.optString(json, "start", "");
        ticket.endTime = JsonUtil.optString(json, "end", "");
        ticket.useDate = JsonUtil.optString(json, "usedate", "");
        ticket.mid = JsonUtil.optInt(json, "mid", 0);
        ticket.name = JsonUtil.optString(json, "name", "");

        return ticket;
    }
}
