/*
 * Turns a JSON response body into banner entries and grouped manga lists. parse returns null for
 * an empty body or on any JSONException. Otherwise it returns an object with the "ret" code (-1 if
 * absent) and the message, and banners and groups stay null when their keys are missing.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class BannerListResult extends BaseResponse{
	public RecomItem[] banners;
	public MangaListData[] groups;
	
	public static BannerListResult parse(String body){
		BannerListResult rlt = null;
		if(!TextUtils.isEmpty(body)){
			rlt = new BannerListResult();
			
			try{
				JSONObject json = new JSONObject(body);
				rlt.code = JsonUtil.optInt(json, "ret", -1);
				rlt.message = JsonUtil.optString(json, "msg", "");
				
				// Each banner object fills a RecomItem: id from "ctrltype", title from
				// "ctrlparam", imageUrl from "pic", and width and height, with 0 or "" when a key
				// is absent.
				if (json.has("banners")) {
					JSONArray bannerJson = json.getJSONArray("banners");
					int len = bannerJson.length();
					rlt.banners= new RecomItem[len];
					for (int i = 0; i < len; i++) {
						JSONObject tBannerJson = bannerJson.getJSONObject(i);
						RecomItem tBanner=new RecomItem();
						tBanner.id=  JsonUtil.optInt(tBannerJson, "ctrltype", 0);
						tBanner.title= JsonUtil.optString(tBannerJson, "ctrlparam", "");
						tBanner.imageUrl=JsonUtil.optString(tBannerJson, "pic", "");
						tBanner.width= JsonUtil.optInt(tBannerJson, "width", 0);
						tBanner.height= JsonUtil.optInt(tBannerJson, "height", 0);
						rlt.banners[i]=tBanner;
					}
				}
				
				if (json.has("groups")) {
					JSONArray groupsJson = json.getJSONArray("groups");
					int len1 = groupsJson.length();
					rlt.groups = new MangaListData[len1];
	
					for (int i = 0; i < len1; i++) {
						JSONObject groupJson = groupsJson.getJSONObject(i);
						MangaListData group = new MangaListData();
						group.name= JsonUtil.optString(groupJson, "groupname", "");
						//parse group expand info
						if (groupJson.has("expand")) {
							// The optional "expand" object supplies url from "text", count from
							// "ctrltype" and description from "ctrlparam". Without it these fields
							// keep their defaults.
							JSONObject expandJson=groupJson.getJSONObject("expand");
							group.url= JsonUtil.optString(expandJson, "text", "");
							group.count= JsonUtil.optInt(expandJson, "ctrltype", 0);
							group.description=JsonUtil.optString(expandJson, "ctrlparam", "");
						}
	
						//parse mangas in each group
						if(groupJson.has("mangas")){
							JSONArray mangaJson=groupJson.getJSONArray("mangas");
							int count=mangaJson.length();
							group.mangas=new MangaInfo[count];
							for (int j = 0; j < count; j++) {
								// Each manga is built by MangaInfo.fromJson. A non-object entry
								// makes getJSONObject throw, so the whole parse returns null
								// rather than a partial result.
								group.mangas[j]=MangaInfo.fromJson(mangaJson.getJSONObject(j));
							}
						}
	
						rlt.groups[i] = group;
					}
				}
				
			} catch (JSONException e) {
				rlt = null;
			}
		}
		return rlt;
	}

}
