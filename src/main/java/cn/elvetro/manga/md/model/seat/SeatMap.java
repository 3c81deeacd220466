/*
 * Parses a seat map response into an area header (id, name, x, y, max_num) and a Seat array. Each
 * seat gets an id, name, price, position, row, column and status. Only JSONException is caught,
 * and fields filled before the error are kept.
 */
package cn.elvetro.manga.md.model.seat;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeatMap extends BaseResponse {
    public int areaId;
    public String name;
    public int x;
    public int y;
    public int maxNum;
    public Seat[] seats;

    public static SeatMap parse(String json) {
        SeatMap resp = new SeatMap();
        try {
            JSONObject root = new JSONObject(json);
            // ret defaults to 0 here, so a response without ret gets the same code as one that
            // sends 0.
            resp.code = JsonUtil.optInt(root, "ret", 0);
            resp.message = JsonUtil.optString(root, "msg", "");
            resp.areaId = JsonUtil.optInt(root, "areaid", 0);
            resp.name = JsonUtil.optString(root, "name", "");
            resp.x = JsonUtil.optInt(root, "x", 0);
            resp.y = JsonUtil.optInt(root, "y", 0);
            resp.maxNum = JsonUtil.optInt(root, "max_num", 0);
            JSONArray seatsArray = JsonUtil.optJSONArray(root, "seats");
            // If the seats key is missing, seats stays null rather than an empty array.
            if (seatsArray != null) {
                final int nSeats = seatsArray.length();
                resp.seats = new Seat[nSeats];
                for (int i = 0; i < nSeats; i++) {
                    // An element that is not an object throws JSONException, which stops the loop
                    // and leaves the later slots null.
                    JSONObject seatInfo = seatsArray.getJSONObject(i);
                    Seat seat = new Seat();
                    seat.id = JsonUtil.optInt(seatInfo, "id", 0);
                    seat.name = JsonUtil.optString(seatInfo, "name", "");
                    seat.price = JsonUtil.optInt(seatInfo, "price", 0);
                    seat.y = JsonUtil.optInt(seatInfo, "y", 0);
                    seat.x = JsonUtil.optInt(seatInfo, "x", 0);
                    seat.row = JsonUtil.optString(seatInfo, "row", "");
                    seat.col = JsonUtil.optString(seatInfo, "col", "");
                    // A missing status becomes -1, whereas the other missing numbers become 0.
                    seat.status = JsonUtil.optInt(seatInfo, "status", -1);
                    resp.seats[i] = seat;
                }
            }
        } catch (JSONException e) {
        }
        return resp;
    }
}
