/*
 * Parses a paged order list: ret and msg, a hasnext flag, and an orders array whose elements each
 * go through OrderInfo.fromJson. Empty input or any JSONException gives null.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class OrderListResponse extends BaseResponse {
    /**
     * 是否还有下一页
     */
    public boolean hasNext;

    /**
     * 购买订单数组
     */
    public OrderInfo[] orders;


    /**
     * 解析回应数据
     */
    public static OrderListResponse parse(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }

        OrderListResponse response = new OrderListResponse();

        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            // ret is read with a default of -1 rather than being required, unlike the parsers that
            // call getInt.
            response.code = JsonUtil.optInt(jsonObj, "ret", -1);
            response.message = JsonUtil.optString(jsonObj, "msg", "");

            // Only hasnext == 1 means there is another page; 0, 2 or an absent key all give false.
            response.hasNext = JsonUtil.optInt(jsonObj, "hasnext", 0) == 1;

            if (jsonObj.has("orders")) {
                Object object = jsonObj.get("orders");
                // If orders is present but is not an array, such as an object or a string, it is
                // skipped and orders stays null.
                if (object != null && object instanceof JSONArray) {
                    JSONArray ordersArray = (JSONArray) object;
                    int orderCount = ordersArray.length();

                    response.orders = new OrderInfo[orderCount];

                    for (int i = 0; i < orderCount; i++) {
                        // A non-object element makes getJSONObject throw, which sets the whole
                        // response to null.
                        JSONObject orderObject = ordersArray.getJSONObject(i);
                        response.orders[i] = OrderInfo.fromJson(orderObject);
                    }
                }
            }
        } catch (JSONException e) {
            response = null;
        }

        return response;
    }
}
