/*
 * Turns a chapter's JSON index into per-page download sources, backup hosts, stream URLs, clip
 * rectangles grouped by page, and inserted items. Text input goes through parseJsonText, which
 * rewrites the parallel urls, refer and urltype arrays into one object per URL before parseJson
 * fills the fields. The pics array, or synthetic names when it is absent, sizes pages and
 * clipGroups, and URLs and clips are then attached by page index. parseJson ends by building
 * entries, a flat list mixing pages and inserts in display order; entries is never cleared, so an
 * instance is parsed once.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChapterIndex {
	public int comicId = 0;
	public int chapterId = 0;	
	
	public boolean paid;
	public int userId;
	
	/**
	 * Set only by setFileNames, so it stays 0 until pics or urls supply a page list.
	 */
	private int pageCount = 0;
	public String[] fileNames = null;
	
	public Clip[] clips = null;
	public ClipRange[] clipGroups = null;	
	public String[] resourceBackups = null;
	public PageSource[] pages = null;		
	public StreamUrl[] streams = null;
	
	/**
	 * indexVersion stays 0 when idxver is absent; lastIndex is not set by parsing and is compared
	 * by ItemCache when matching keys.
	 */
	public int indexVersion = 0;
	public int lastIndex = 0;
	
	public PageLink[] inserts;		
	/**
	 * Filled by buildEntries; each entry names a page or an insert.
	 */
	private List<ListEntry> entries = new ArrayList<ListEntry>();	
	
	/**
	 * readLine drops line breaks, so lines are joined with nothing between them, which JSON
	 * tolerates; the reader, and with it the stream, is closed on every path.
	 */
	public boolean parseStream(int comicId, int chapterId, InputStream stream){		
		if (stream == null) return false;
		
		StringBuffer out = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try{
			String line;
			while((line = reader.readLine()) != null) {
				out.append(line);
			}
		}catch(IOException e){
			return false;
		}finally{
			try{
				reader.close();
			}catch(IOException ignored){
			}
		}
		
		return parseText(comicId, chapterId, out.toString());
	}
	
	public boolean parseText(int comicId, int chapterId, String text){
		return parseJsonText(comicId, chapterId, text);
	}
	
	public boolean parseJsonText(int comicId, int chapterId, String jsonText){
		try {
			JSONObject json = new JSONObject(jsonText);
			// Holds the rewritten URL objects that replace the original urls entry.
			JSONArray jsonUrls = new JSONArray();

			//url、refer、urltype 为单独数组,转换为{url,refer,urltype}
			String[] urls = null;
			if (json.has("urls")){
				JSONArray array = json.getJSONArray("urls");
				if (array != null){
				 urls = new String[array.length()];
					for(int i = 0; i < array.length(); ++i) urls[i] = array.getString(i);
				}
			}
			String[] refers = null;
			if (json.has("refer")){
				JSONArray array = json.getJSONArray("refer");		
				if (array != null){
					refers = new String[array.length()];
					for (int i = 0; i < array.length(); ++i) refers[i] = array.getString(i);				
				}
			}
			int[] urlTypes = null;
			if (json.has("urltype")){
				JSONArray array = json.getJSONArray("urltype");		
				if (array != null){
					urlTypes = new int[array.length()];
					for (int i = 0; i < array.length(); ++i) urlTypes[i] = array.getInt(i);				
				}
			}			
			
			// Example: urls [a, b] with refer [r] and no urltype give {0, a, r, -1} and {1, b, "",
			// -1}, since missing refer and urltype entries default to "" and -1. Each object
			// stores its position under the key parseJson reads as the page slot.
			if (urls != null)			{
				for(int i = 0; i < urls.length; ++i)
				{
					JSONObject url = new JSONObject();
					url.put("", i);
					url.put("url", urls[i]);
					
					String referer = "";
					if (refers != null && i < refers.length)  referer = refers[i];					
					url.put("refer", referer);
					
					int urlType = -1;
					if (urlTypes != null && i < urlTypes.length) urlType = urlTypes[i];					
					url.put("refer", referer);
					url.put("urltype", urlType);
					
					jsonUrls.put(url);
				}				
			}
			
			// The key is replaced even when it was absent, leaving an empty array that parseJson
			// skips.
			if (json.has("urls")) json.remove("urls");
			json.put("urls", jsonUrls);
			
			return parseJson(comicId, chapterId, json);
		} catch (JSONException e) {
		}
		return false;				
	}
	
	/**
	 * Returns true only when at least one clip was built. A JSONException returns false and leaves
	 * any fields already set in place; inserts and entries are handled after the try block.
	 */
	public boolean parseJson(int comicId, int chapterId, JSONObject json){
		this.comicId = comicId;
		this.chapterId = chapterId;		
		
		//处理 json
		try{			
			if (json.has("idxver")) indexVersion = json.getInt("idxver");
			
			userId = JsonUtil.optInt(json, "userid", 0);
			paid = JsonUtil.optInt(json, "pay", 0) == 1;
			
			// Backup hosts are taken only while donotuseresbk is 0: from resbklist when present,
			// otherwise the single default host from AppPaths. Any other value leaves
			// resourceBackups null.
			int donotuseresbk = JsonUtil.optInt(json, "donotuseresbk", 0);			
			if (donotuseresbk == 0){
				if (json.has("resbklist"))	{
					JSONArray resbklist = json.getJSONArray("resbklist");				
					if (resbklist != null)
					{
						resourceBackups = new String[resbklist.length()];											
						for(int i = 0; i < resbklist.length(); ++i)												
							resourceBackups[i] = resbklist.getString(i);
						
					}
				}
				else{
					resourceBackups = new String[1];
					resourceBackups[0] = AppPaths.getResBackupPicsHost();
				}
			}
			
			// setFileNames runs before URLs and clips are attached, because it allocates pages and
			// clipGroups.
			if (json.has("pics")){
				JSONArray fileNames = json.getJSONArray("pics");
				
				String[] names = new String[fileNames.length()];
				for(int i = 0; i < fileNames.length(); ++i)
				{
					names[i] = fileNames.getString(i);						
				}
				setFileNames(names);
			}
			
			if (json.has("urls")){
				JSONArray jArray = json.getJSONArray("urls");
				if (jArray.length() > 0){
					// Without pics, indexUrls creates one page per URL and tags each URL with its
					// position.
					if (this.fileNames == null){
						jArray = indexUrls(jArray);
					}
					// URL objects with no index, or with one outside pages, are skipped. Several
					// objects with the same index add several sources to that page.
					if (jArray != null && pages != null){
						for (int i = 0; i < jArray.length(); i++){
							JSONObject urlJson = jArray.getJSONObject(i);
							if (urlJson == null) continue;
							if (!urlJson.has("")) continue;
							
							int index = urlJson.getInt("");
							if (index < 0 || index >= pages.length) continue;
							
							String url = urlJson.has("url") ? urlJson.getString("url") : "";
							String referer = urlJson.has("refer") ? urlJson.getString("refer") : "";
							int urlType = urlJson.has("urltype") ? urlJson.getInt("urltype") : -1;
							pages[index].sources.add(new PageUrl(url, referer, urlType));
						}
					}
				}
			}
			
			if (json.has("streamurls")){
				JSONArray streamUrlsJson = json.getJSONArray("streamurls");
				int streamCount = streamUrlsJson.length();
				
				// A null entry leaves its slot null, and missing fields default to "" and 0.
				if (streamCount != 0){
					streams = new StreamUrl[streamCount];				
					for(int i = 0; i < streamCount; ++i){
						JSONObject urlJson = streamUrlsJson.getJSONObject(i);
						if (urlJson != null){
							StreamUrl streamUrl = new StreamUrl();
							
							streamUrl.url = (urlJson.has("url")) ? urlJson.getString("url") : "";
							streamUrl.urlType = (urlJson.has("urltype")) ? urlJson.getInt("urltype") : 0;
							streamUrl.handle = (urlJson.has("handle")) ? urlJson.getInt("handle") : 0;
							
							streams[i] = streamUrl;
						}
					}
				}
			}
			
			// Without clip data each page gets one empty rectangle in a group of its own.
			// getClipsInGroup reads start as the clip count and length as the first clip's offset,
			// so group i yields exactly clips[i]. clipGroups is non-null here because fileNames is
			// only set by setFileNames.
			if (json.has("clip") == false && this.fileNames != null){
				this.clips = new Clip[this.fileNames.length];
				for(int i = 0; i < this.fileNames.length; ++i){
					Clip clip = new Clip();
					clip.left = 0;
					clip.top = 0;
					clip.right = 0;
					clip.bottom = 0;
					clip.group = i;
					
					this.clips[i] = clip;
					
					this.clipGroups[i] = new ClipRange();
					this.clipGroups[i].start = 1;
					this.clipGroups[i].length = i;
				}				
			}else if (json.has("clip")) {		
				// Each run of equal group values becomes one ClipRange, written when the group
				// changes and once more after the loop for the last run. Example: groups 0, 0, 1
				// record group 0 with count 2 at offset 0, then group 1 with count 1 at offset 3 -
				// 1 = 2.
				JSONArray clip = json.getJSONArray("clip");
				
				int arrayLen = clip.length();
				this.clips = new Clip[arrayLen];	
				
				int groupIndex = -1;
				int groupCount = 0;
				int maxGroup = -1;
				for (int i = 0; i < arrayLen; ++i){
					JSONObject clipJson = clip.getJSONObject(i);
					
					this.clips[i] = new Clip();
					
					this.clips[i].left = clipJson.getInt("");
					this.clips[i].right = clipJson.getInt("");
					this.clips[i].top = clipJson.getInt("");
					this.clips[i].bottom = clipJson.getInt("");	
					this.clips[i].group = clipJson.getInt("");
									
					maxGroup = clipJson.getInt("");
					
					if (groupIndex != this.clips[i].group) {
						if (groupIndex != -1 && groupIndex < this.pageCount - 1) {
							this.clipGroups[groupIndex] = new ClipRange();
							this.clipGroups[groupIndex].start = groupCount;
							this.clipGroups[groupIndex].length = i - groupCount;
						}

						groupIndex = this.clips[i].group;
						groupCount = 0;
					}

					groupCount++;
				}
				
				if (groupIndex != -1 && groupIndex < this.pageCount) {
					this.clipGroups[groupIndex] = new ClipRange();
					this.clipGroups[groupIndex].start = groupCount;
					this.clipGroups[groupIndex].length = arrayLen - groupCount;
				}
				
				// Fails when clipGroups has slots beyond the final group value; for example, three
				// pages with maxGroup 1 give 3 > 2.
				if (maxGroup != -1 && this.clipGroups.length > maxGroup + 1){
					return false;
				}
			}			
		}
		catch(JSONException e)
		{
			return false;
		}		
		
		// Inserts are optional and read with defaulting helpers, so a missing array leaves inserts
		// null and getInsertCount at 0.
		JSONArray insertArray = JsonUtil.optJSONArray(json, "");
		if (insertArray != null){
			inserts = new PageLink[insertArray.length()];
			for(int i = 0; i < insertArray.length(); ++i){
				JSONObject item = JsonUtil.optJSONObject(insertArray, i);
				PageLink link = new PageLink();
				
				link.position = JsonUtil.optInt(item, "position", 0);
				link.url = JsonUtil.optString(item, "url", "");
				link.urlType = JsonUtil.optInt(item, "", 0);
				link.referer = JsonUtil.optString(item, "", "");				
				inserts[i] = link;
			}
		}
		
		buildEntries();
		
		return (this.clips != null && this.clips.length > 0);
	}
	
	/**
	 * Replaces pages and clipGroups with fresh arrays of the new size and copies the names, with
	 * each page's url starting as its file name; null input changes nothing.
	 */
	private void setFileNames(String[] fileNames){
		if (fileNames == null) return;

		this.fileNames = new String[fileNames.length];
		pages = new PageSource[fileNames.length];
		clipGroups = new ClipRange[fileNames.length];
		pageCount = fileNames.length;
		
		for (int i = 0; i < fileNames.length; ++i) {
			this.fileNames[i] = fileNames[i];
			this.pages[i] = new PageSource();
			this.pages[i].url = fileNames[i];
		}
	}
	
	/**
	 * Pages go in first, then inserts from last to first, each placed at its position in the list
	 * built so far. Example: three pages with inserts at 1 and 2 give P0 P1 I1 P2, then P0 I0 P1
	 * I1 P2. A position outside the list appends instead, so out-of-range inserts end up in
	 * reverse index order.
	 */
	private void buildEntries(){
		for(int i = 0, pageCount = getPageCount(); i < pageCount; ++i){			
			entries.add(new ListEntry(eEntryTypePage, i));
		}
		
		for(int i = getInsertCount() - 1; i >= 0; --i){
			int position = inserts[i].position;
			if (position < 0 || position >= entries.size()){
				entries.add(new ListEntry(eEntryTypeItem, i));
			}else{
				entries.add(inserts[i].position, new ListEntry(eEntryTypeItem, i));
			}
		}	
	}
	
	/**
	 * Falls back to the page count when no clips were built.
	 */
	public int getClipCount(){
		return this.clips != null ? this.clips.length : this.pageCount;
	}
	
	public int getPageCount(){
		return pageCount;
	}
	
	/**
	 * The page number indexes the clip array; the result is -1 outside it.
	 */
	public int getClipGroup(int page){
		if (page < 0 || page >= this.clips.length) return -1;

		return this.clips[page].group;
	}
	
	/**
	 * Equals entries.size() once buildEntries has run.
	 */
	public int getEntryCount()	{
		return getPageCount() + getInsertCount();
	}
	
	/**
	 * Returns null for a bad group, a zero count, or a range running past the end of clips.
	 */
	public Clip[] getClipsInGroup(int group){
		if (this.clipGroups == null || this.clips == null || group < 0 || group >= this.clipGroups.length) return null;
		
		int length = this.clipGroups[group].start;
		if (length == 0) return null;
				
		Clip[] out = new Clip[length];
		
		int start = this.clipGroups[group].length;
		if((start + out.length) > this.clips.length) return null;
		
		for(int i = 0; i < out.length; ++i){
			out[i] = this.clips[start + i];
		}		
		
		return out;
	}
	
	public int getGroupLength(int page){
		if (page < 0 || page >= this.clipGroups.length) return 0;
		
		return this.clipGroups[page].length;
	}
	
	public int getInsertCount(){		
		return inserts == null ? 0 : inserts.length;
	}
	
	public PageLink getInsert(int index){
		return inserts == null || index < 0 || index >= inserts.length ? null : inserts[index];
	}
	
	/**
	 * Returns 0 outside the list, otherwise eEntryTypePage or eEntryTypeItem.
	 */
	public int getEntryKind(int position){
		return position < 0 || position >= entries.size() ? 0 : entries.get(position).kind;
	}
	
	/**
	 * A page entry's index points into pages and an insert's into inserts; the result is -1
	 * outside the list.
	 */
	public int getEntryIndex(int position){
		return position < 0 || position >= entries.size() ? -1 : entries.get(position).index;
	}
	
	/**
	 * Names are zero-padded positions, so 7 becomes 00007.jpg. A JSON error returns null, which
	 * makes parseJson skip attaching URLs.
	 */
	private JSONArray indexUrls(JSONArray array){
		if (array == null) return null;
		
		String[] names = new String[array.length()];
		
		try{
			for(int i = 0; i < array.length(); ++i){
				names[i] = new DecimalFormat("00000").format(i) + ".jpg";
				
				JSONObject url = array.getJSONObject(i);
				if (url != null)
					url.put("", i);
			}
		}catch(JSONException e){
			return null;
		}
		
		setFileNames(names);
		
		return array;
	}
	
	public class ClipRange
	{
		public int start;
		public int length;
	}
	
	/**
	 * A rectangle plus its group, which the default branch of parseJson sets to the page index.
	 */
	public class Clip
	{
		public int left;
		public int top;
		public int right;
		public int bottom;

		public int group;
	}
	
	/**
	 * An item placed among the pages at position in the entry list.
	 */
	public class PageLink{
		public int position;
		public String url;
		public int urlType;
		public String referer;
	}
	
	public class StreamUrl{
		public String url;
		public int urlType;
		public int handle;
	}
	
	/**
	 * Values stored in ListEntry.kind; getEntryKind returns 0 for positions outside the list.
	 */
	private final static int eEntryTypePage = 1;
	private final static int eEntryTypeItem = 2;
	
	public class ListEntry{
		public int kind = 0;
		public int index;
		
		public ListEntry(int kind, int index){
			this.kind = kind;
			this.index = index;
		}
	}
}
