/*
 * Parses an exhibition JSON reply into three parts. Goods.fromJson builds a Goods from goodsinfo,
 * a ComicDetail is filled field by field from exhibitioninfo, and an optional ActionButton is
 * built from notice. ret, goodsinfo and exhibitioninfo are read with throwing getters, so a reply
 * missing any of them returns null, as malformed JSON does.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.md.model.ActionButton;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitionResponse extends BaseResponse {
	/**
	 * Stays null unless the reply contains a notice object.
	 */
	public ActionButton notice;

	public Goods goods;

	public ComicDetail exhibition;

	public static ExhibitionResponse parseExhibition(String jsonStr) {
		ExhibitionResponse response = null;
		if (jsonStr == null || jsonStr.equals("")) {
			return response;
		}

		try {
			response = new ExhibitionResponse();
			JSONObject obj = new JSONObject(jsonStr);
			response.code = obj.getInt("ret");
			{
				// getJSONObject throws when goodsinfo is missing, and the whole reply is then
				// rejected.
				JSONObject goodsInfo = obj.getJSONObject("goodsinfo");
				response.goods = Goods.fromJson(goodsInfo);
			}
			{
				// Required like goodsinfo: a missing key ends parsing, and the method returns
				// null.
				JSONObject exhibitionInfo = obj.getJSONObject("exhibitioninfo");
				response.exhibition = new ComicDetail();
				response.exhibition.rank = JsonUtil.optInt(exhibitionInfo,
						"id", 0);
				response.exhibition.cover = JsonUtil.optString(exhibitionInfo,
						"name", "");
				response.exhibition.author = JsonUtil.optString(exhibitionInfo,
						"logo", "");
				response.exhibition.updateTime = JsonUtil.optString(
						exhibitionInfo, "pic", "");
				response.exhibition.intro = JsonUtil.optString(exhibitionInfo,
						"address", "");
				response.exhibition.category = JsonUtil.optString(
						exhibitionInfo, "subway", "");
				response.exhibition.url = JsonUtil.optString(exhibitionInfo,
						"busroutes", "");
				response.exhibition.lastUp = JsonUtil.optString(exhibitionInfo,
						"starttime", "");
				response.exhibition.logo = JsonUtil.optString(exhibitionInfo,
						"endtime", "");
				response.exhibition.rating = JsonUtil.optInt(exhibitionInfo,
						"mid", 0);
				response.exhibition.formatRating();
				// Only a value of exactly 1 sets finished.
				response.exhibition.finished = JsonUtil.optInt(exhibitionInfo,
						"commentclosed", 0) == 1;
				response.exhibition.source = JsonUtil.optString(exhibitionInfo,
						"commenttips", "");
				response.exhibition.genre = JsonUtil.optString(exhibitionInfo,
						"intro", "");
				response.exhibition.status = JsonUtil.optString(exhibitionInfo,
						"extrainfo_title", "");
				response.exhibition.viewCount = JsonUtil.optInt(
						exhibitionInfo, "", 0);
				response.exhibition.path = JsonUtil.optString(exhibitionInfo,
						"qq_group", "");
				response.exhibition.sortOrder = JsonUtil.optInt(
						exhibitionInfo, "goodsid", 0);
			}

			{
				JSONObject notice = JsonUtil.optJSONObject(obj, "notice");
				// The null check leaves notice unset when the lookup finds no object.
				if (notice != null) {
					response.notice = ActionButton.parse(notice);
				}
			}
		} catch (JSONException e) {
			response = null;
		}

		return response;
	}
}
