/*
 * Parses a search API reply into paging flags, sort choices, result items and exhibition entries.
 * parseSearch reads the header fields first and builds the sort options. It then fills items from
 * the "outside" and "items" arrays, tagging them origin 1 and 0, and the exhibitions with origin
 * 2. Any JSONException discards the whole result and returns null. Only hasNext, recommended and
 * items pass through a Parcel; the other fields come back at their defaults.
 */
package cn.elvetro.manga.logic;

import android.os.Parcel;
import android.os.Parcelable;

import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.JsonUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestData_Search extends BaseResponse implements Parcelable {
	public int selectedSort;
	public int rememberSort;
	public boolean hasNext;
	public boolean recommended;
	public int total;
	public int pageCount;
	public SortOption[] sortOptions;
	public ComicShowSearchInfo[] exhibitions;
	public MangaInfo[] items;

	public RequestData_Search() {
		selectedSort = 0;
		rememberSort = 0;
	}

	/**
	 * Unlike MangaInfo.fromJson, this leaves url and recentRead at their defaults and sets origin
	 * 0 explicitly.
	 */
	private static MangaInfo parseItem(JSONObject obj) {
		MangaInfo manga = new MangaInfo();

		String logoName = JsonUtil.optString(obj, "logo", "");
		String logoDir = ImagePathUtil.ensureTrailingSlash(JsonUtil.optString(obj, "logodir", ""));
		manga.logoPath = ImagePathUtil.appendImageNameLowMemory(logoDir, logoName);

		manga.name = JsonUtil.optString(obj, "name", "");
		manga.author = JsonUtil.optString(obj, "author", "");
		manga.lastUp = JsonUtil.optString(obj, "lastup", "");
		manga.finish = JsonUtil.optInt(obj, "finish", 0);
		manga.rate = JsonUtil.optInt(obj, "rate", 0);
		manga.mid = JsonUtil.optInt(obj, "mid", 0);
		manga.origin = 0;
		manga.type = JsonUtil.optInt(obj, "type", 0);

		return manga;
	}

	/**
	 * Outside items take their id from "osmgid" and lastUp from "siteinfo"; type is left at 0.
	 */
	private static MangaInfo parseOutsideItem(JSONObject obj) {
		MangaInfo manga = new MangaInfo();

		String logoName = JsonUtil.optString(obj, "logo", "");
		String logoDir = ImagePathUtil.ensureTrailingSlash(JsonUtil.optString(obj, "logodir", ""));
		manga.logoPath = ImagePathUtil.appendImageNameLowMemory(logoDir, logoName);

		manga.name = JsonUtil.optString(obj, "name", "");
		manga.author = JsonUtil.optString(obj, "author", "");
		manga.lastUp = JsonUtil.optString(obj, "siteinfo", "");
		manga.finish = JsonUtil.optInt(obj, "finish", 0);
		manga.rate = JsonUtil.optInt(obj, "rate", 0);
		manga.mid = JsonUtil.optInt(obj, "osmgid", 0);
		manga.origin = 1;

		return manga;
	}

	public static RequestData_Search parseSearch(String apiResponse) {
		RequestData_Search ret = new RequestData_Search();

		try {
			JSONObject retObj = new JSONObject(apiResponse);
			// "ret" is required: if it is missing, getInt throws and the method returns null.
			ret.code = retObj.getInt("ret");

			ret.recommended = false;
			if (retObj.has("recom")) {
				// Any positive value counts as true; when the key is absent the flag stays false.
				ret.recommended = retObj.getInt("recom") > 0;
			}

			ret.hasNext = false;
			if (retObj.has("hasnext")) {
				ret.hasNext = retObj.getInt("hasnext") > 0;
			}
			ret.total = JsonUtil.optInt(retObj, "total", 0);
			ret.pageCount = JsonUtil.optInt(retObj, "pagecount", 0);

			if (retObj.has("sort")) {
				JSONArray sortsArray = retObj.getJSONArray("sort");
				int size = sortsArray.length();
				// Example: entries {val 1} and {val 2, sel 1} give selectedSort 2; if several are
				// marked, the last one wins, and if none is marked it stays 0.
				ret.sortOptions = new SortOption[size];
				for (int i = 0; i < size; i++) {
					JSONObject item = sortsArray.getJSONObject(i);
					if (item != null) {
						int value = 0;
						String label = "";
						if (item.has("val")) {
							value = item.getInt("val");
						}
						if (item.has("name")) {
							label = item.getString("name");
						}

						ret.sortOptions[i] = new SortOption(value, label);
						if (item.has("sel") && item.getInt("sel") == 1) {
							ret.selectedSort = value;
						}
					}
				}
			}

			ret.rememberSort = JsonUtil.optInt(retObj, "remembersort", 0);

			JSONArray innerArray = null;
			JSONArray outsideArray = null;
			int innerCount = 0;
			int outsideCount = 0;

			if (retObj.has("items")) {
				innerArray = retObj.getJSONArray("items");
				innerCount = innerArray.length();
			}

			if (retObj.has("outside")) {
				outsideArray = retObj.getJSONArray("outside");
				outsideCount = outsideArray.length();
			}

			// Example: recommended with 3 outside and 5 inner items keeps only the 3 outside ones.
			// Not recommended keeps all 8. Recommended with no outside items keeps the 5 inner
			// ones.
			int total = ret.recommended && outsideCount != 0 ? outsideCount : innerCount + outsideCount;
			JSONObject item;

			ret.items = new MangaInfo[total];
			if (ret.recommended && outsideCount != 0) {
				for (int j = 0; j < outsideCount; j++) {
					item = outsideArray.getJSONObject(j);
					ret.items[j] = parseOutsideItem(item);
				}
				// Cleared here, so callers see recommended as true only when the reply was
				// recommended but held no outside items.
				ret.recommended = false;
			} else {
				if (outsideCount != 0) {
					for (int j = 0; j < outsideCount; j++) {
						item = outsideArray.getJSONObject(j);
						ret.items[j] = parseOutsideItem(item);
					}
				}

				if (innerCount != 0) {
					for (int j = 0; j < innerCount; j++) {
						item = innerArray.getJSONObject(j);
						// Offset by outsideCount, so inner items follow the outside ones in the
						// same array.
						ret.items[outsideCount + j] = parseItem(item);
					}
				}
			}

			// When the key is absent, exhibitions stays null; sortOptions behaves the same way.
			if (retObj.has("exhibition")) {
				JSONArray exhibitionArray = retObj.getJSONArray("exhibition");
				int exhibitionSize = exhibitionArray.length();
				ret.exhibitions = new ComicShowSearchInfo[exhibitionSize];
				for (int i = 0; i < exhibitionSize; i++) {
					JSONObject exhibitionObj = exhibitionArray.getJSONObject(i);

					ret.exhibitions[i] = new ComicShowSearchInfo();
					ret.exhibitions[i].mid = JsonUtil.optInt(exhibitionObj, "id", 0);
					ret.exhibitions[i].classId = JsonUtil.optInt(exhibitionObj, "clsid", 0);
					ret.exhibitions[i].goodsId = JsonUtil.optInt(exhibitionObj, "goodsid", 0);
					ret.exhibitions[i].status = JsonUtil.optInt(exhibitionObj, "status", 0);
					ret.exhibitions[i].name = JsonUtil.optString(exhibitionObj, "name", "");
					ret.exhibitions[i].logoPath = JsonUtil.optString(exhibitionObj, "logo", "");
					ret.exhibitions[i].startTime = JsonUtil.optString(exhibitionObj, "starttime", "");
					ret.exhibitions[i].origin = 2;
				}
			}
		} catch (JSONException e) {
			// A partly parsed result is dropped, so callers must handle null.
			ret = null;
		}

		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are boxed through writeValue; createFromParcel reads them back in this order
		// and casts them.
		dest.writeValue(new Boolean(hasNext));
		dest.writeValue(new Boolean(recommended));
		// Elements are MangaInfo parcelables; reading them back needs MangaInfo's class loader.
		dest.writeArray(items);
	}

	public static final Parcelable.Creator<RequestData_Search> CREATOR = new Parcelable.Creator<RequestData_Search>() {
		@Override
		public RequestData_Search createFromParcel(Parcel source) {
			RequestData_Search result = new RequestData_Search();

			try {
				result.hasNext = (Boolean) source.readValue(null);
				result.recommended = (Boolean) source.readValue(null);

				Object[] tmps = source.readArray(MangaInfo.class.getClassLoader());
				// A null array written by writeArray leaves items null on the receiving side.
				if (tmps != null) {
					result.items = new MangaInfo[tmps.length];

					int i = 0;
					for (Object o : tmps) {
						result.items[i++] = (MangaInfo) o;
					}
				}
			} catch (Exception e) {
				// Fields read before a failure are kept, so a partly filled object is returned
				// rather than null.
				ThrowableExtension.printStackTrace(e);
			}
			return result;
		}

		@Override
		public RequestData_Search[] newArray(int size) {
			return new RequestData_Search[size];
		}
	};
}
