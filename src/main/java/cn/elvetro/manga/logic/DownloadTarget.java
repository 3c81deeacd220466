/*
 * Builds a download descriptor from a cached response stream and works out the address to fetch.
 * fromResponse reads the stream through CacheReader and needs a header with encoding 1 that parses
 * as a JSON object; it takes file and url from that header and collects the body's JSON array as
 * candidate base addresses. getDownloadUrl prefers the direct url and otherwise joins the first
 * base address with the file name.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.cache.CacheReader;
import cn.elvetro.manga.util.JsonUtil;

public class DownloadTarget {
	public int resourceType;
	public int resourceId;
	public String file;
	public String url;
	public List<String> urls;
	
	public static DownloadTarget fromResponse(int resourceType, int resourceId, InputStream instream)
	{
		if (instream == null) {
			return null;
		}
		CacheReader.CacheContent cache = CacheReader.readStream(resourceType, resourceId, instream);
		
		boolean hasHeader =cache!=null && cache.encoding == 1;
		if (!hasHeader) {
			return null;
		}
		JSONObject jsonObject = JsonUtil.parseJSONObject(cache.header);
		if (jsonObject == null) {
			return null;
		}
		
		DownloadTarget target = new DownloadTarget();
		target.resourceType = resourceType;
		target.resourceId = resourceId;
		target.file =JsonUtil.optString(jsonObject, "file", "");
		target.url = JsonUtil.optString(jsonObject, "url", "");
		
		JSONArray jsonArray = JsonUtil.parseJSONArray(cache.body);
		if (jsonArray != null) {
			target.urls = new ArrayList<String>(jsonArray.length());
			for (int i = 0 ; i < jsonArray.length(); i++) {
				// An element that getString rejects is skipped, so urls can end up shorter than
				// the JSON array.
				try {
					String item =jsonArray.getString(i);
					target.urls.add(item);
				} catch (JSONException e) {
				}
			}
		}
		return target;
	}
	
	public String getDownloadUrl()
	{
		if (!TextUtils.isEmpty(url)) {
			return url;
		}
		if (TextUtils.isEmpty(file) || urls == null || urls.isEmpty()) {
			return null;
		}
		String path = String.format("%s/%s", urls.get(0), file);
		// Collapse repeated slashes, then restore the scheme separator.
		path = path.replaceAll("/+", "/");
		path =path.replaceFirst(":/", "://");
		return path;
	}
}
