/*
 * Describes the downloadable resources of one chapter, parsed from a stream through CacheReader.
 * The header's res_l, res_h and res_x objects become resource items under keys 0, 1 and 2, and the
 * body's JSON array becomes a list of base URLs. getUrl takes the first item present in the order
 * ImageSampler gives. It returns that item's own URL, or one built from the first base URL and the
 * item's file name.
 */
package cn.elvetro.manga.logic;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.cache.CacheReader;
import cn.elvetro.manga.util.JsonUtil;

public class ResourceInfo {

	public static class ResourceItem {
		public String fileName;
		public long fileSize;
		public String url;
	}

	public int mangaId, chapterId;
	public List<String> urlList;
	public Map<Integer, ResourceItem> resourceMap;

	/**
	 * A missing field gives a null name or URL, or size 0.
	 */
	public static ResourceItem parseResourceItem(JSONObject obj) {
		ResourceItem ret = new ResourceItem();
		ret.fileName = JsonUtil.optString(obj, "file", null);
		ret.url = JsonUtil.optString(obj, "url", null);
		ret.fileSize = JsonUtil.optLong(obj, "size", 0L);
		return ret;
	}

	public static ResourceInfo parse(int mangaId, int chapterId, InputStream in) {

		if (in == null)
			return null;

		CacheReader.CacheContent content = CacheReader.readStream(mangaId, chapterId, in);
		// Rejects missing content and any encoding other than 1 by returning null.
		if (content == null || content.encoding != 1)
			return null;

		JSONObject objHeader = JsonUtil.parseJSONObject(content.header);
		if (objHeader == null)
			return null;

		ResourceInfo ret = new ResourceInfo();
		ret.mangaId = mangaId;
		ret.chapterId = chapterId;
		ret.resourceMap = new HashMap<Integer, ResourceItem>();

		// An absent key leaves no map entry, so the map may be empty.
		JSONObject objL = JsonUtil.optJSONObject(objHeader, "res_l");
		if (objL != null) {
			ret.resourceMap.put(0, parseResourceItem(objL));
		}

		JSONObject objH = JsonUtil.optJSONObject(objHeader, "res_h");
		if (objH != null) {
			ret.resourceMap.put(1, parseResourceItem(objH));
		}

		JSONObject objX = JsonUtil.optJSONObject(objHeader, "res_x");
		if (objX != null) {
			ret.resourceMap.put(2, parseResourceItem(objX));
		}

		JSONArray arr = JsonUtil.parseJSONArray(content.body);
		if (arr != null) {
			ret.urlList = new ArrayList<String>(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				try {
					// An element that getString rejects is skipped, so the list can be shorter
					// than the array.
					ret.urlList.add(arr.getString(i));
				} catch (JSONException e) {
					// ignore
				}
			}
		}

		return ret;
	}

	public String getUrl(Context context, int usageId) {
		String url = null;
		
		if (resourceMap != null) {
			int[] orientationOrderList = ImageSampler.getOrientationOrder(context, usageId);
			ResourceInfo.ResourceItem resourceItem = null;
			
			for (int orientationId : orientationOrderList) {
				resourceItem = resourceMap.get(orientationId);
				if (resourceItem != null) {
					break;
				}
			}

			if (resourceItem != null) {
				if (resourceItem.url != null && resourceItem.url.length() > 0) {
					url = resourceItem.url;
				} else if (resourceItem.fileName != null && urlList != null && !urlList.isEmpty()) {
					url = String.format("%s/%s", urlList.get(0), resourceItem.fileName);
					url = url.replaceAll("/+", "/").replaceFirst(":/", "://");
				}
			}
		}

		// Null when no item matches, or when the item has neither a URL nor a file name with a
		// base URL to join it to.
		return url;
	}
}
