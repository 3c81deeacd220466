/*
 * Holds a product's detail data, built from a JSON object by fromJson. Scalar fields are read
 * through JsonUtil lookups, and the extrainfo and pics arrays are copied into GoodsSummary and
 * String arrays.
 */
package cn.elvetro.manga.logic;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

// 商品详情
public class ProductDetail implements Serializable {
	public int disMid;
	public int id;
	public String title;
	public String intro;
	public String contactInfo;
	public String expandBtnText;

	public int expandCtrlType;
	public String expandCtrlParam;
	// 额外信息标题
	public String extraInfoTitle;
	// 额外信息
	public GoodsSummary[] extraInfo;
	// 商品图片
	public String[] pictures;

	public static ProductDetail fromJson(JSONObject jsonObj) {
		ProductDetail detail = new ProductDetail();

		detail.intro = JsonUtil.optString(jsonObj, "intro", "");
		detail.contactInfo = JsonUtil.optString(jsonObj, "contact_info", "");
		detail.expandBtnText = JsonUtil.optString(jsonObj, "expand_btn_text", "");
		detail.expandCtrlType = JsonUtil.optInt(jsonObj, "expand_ctrltype", 0);
		detail.expandCtrlParam = JsonUtil.optString(jsonObj, "expand_ctrlparam", "");
		detail.extraInfoTitle = JsonUtil.optString(jsonObj, "extrainfo_title", "");
		detail.disMid = JsonUtil.optInt(jsonObj, "dis_mid", 0);
		try {
			Object tmpObj;
			// extraInfo stays null when the key is missing or not an array; an empty array gives a
			// zero-length array.
			tmpObj = jsonObj.has("extrainfo") ? jsonObj.get("extrainfo") : null;
			if (tmpObj != null && tmpObj instanceof JSONArray) {
				JSONArray infoArray = (JSONArray) tmpObj;
				int count = infoArray.length();
				detail.extraInfo = new GoodsSummary[count];
				for (int index = 0; index < count; index++) {
					// getJSONObject throws JSONException for a non-object element, which ends
					// parsing of both arrays; fields already read are kept and pictures stays
					// null.
					detail.extraInfo[index] = GoodsSummary.fromJson(infoArray.getJSONObject(index));
				}
			}

			// Same handling as extrainfo: pictures stays null unless pics is an array.
			tmpObj = jsonObj.has("pics") ? jsonObj.get("pics") : null;
			if (tmpObj != null && tmpObj instanceof JSONArray) {
				JSONArray infoArray = (JSONArray) tmpObj;
				int count = infoArray.length();
				detail.pictures = new String[count];
				for (int index = 0; index < count; index++) {
					detail.pictures[index] = infoArray.getString(index);
				}
			}
		} catch (JSONException e) {
		}
		return detail;
	}


}
