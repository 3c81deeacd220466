/*
 * Parses a JSON reply that describes groups into two lists of GroupItem, the main groups and the
 * header groups, plus the size of a header item. The constructor creates both lists, so they are
 * empty rather than null when their keys are absent. Each field is read only after a has check. A
 * missing key therefore keeps the GroupItem default, but a key that is present with the wrong type
 * throws, and parseGroups then returns null.
 */
package cn.elvetro.manga.logic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class GroupsResponse extends BaseResponse {
	/**
	 * Each field starts at a default that remains when its key is absent.
	 */
	public class GroupItem {
		public int groupId = 0;
		public int function = 0;
		public String groupName = "";
		public String param = "";
		public String logo = "";
		public int lockedState = 0;
		public String lockedName = "";
		public int supportSort = 0;
	}

	public List<GroupItem> groups;

	public int headerItemWidth;

	public int headerItemHeight;

	public List<GroupItem> headerGroups;

	public GroupsResponse() {
		// Creating both lists here lets the parser add to them without null checks.
		groups = new ArrayList<>();
		headerGroups = new ArrayList<>();
	}

	public static GroupsResponse parseGroups(String jsonStr) {
		// Only null is turned away here. An empty string reaches the JSONObject constructor, which
		// throws, so it also ends as null.
		if (jsonStr == null) {
			return null;
		}
		GroupsResponse response = null;
		try {
			response = new GroupsResponse();
			JSONObject obj = new JSONObject(jsonStr);
			// ret falls back to -1 when it is absent.
			response.code = JsonUtil.optInt(obj, "ret", -1);
			if (obj.has("groups")) {
				JSONArray groupArray = obj.getJSONArray("groups");
				for (int i = 0; i < groupArray.length(); ++i) {
					JSONObject groupObj = groupArray.getJSONObject(i);
					GroupItem item = response.new GroupItem();
					item.lockedState = groupObj.has("locked") ? groupObj
							.getInt("locked") : 0;
					item.groupId = groupObj.has("gid") ? groupObj.getInt("gid")
							: 0;
					item.function = groupObj.has("func") ? groupObj
							.getInt("func") : 0;
					item.groupName = groupObj.has("gname") ? groupObj
							.getString("gname") : "";
					item.param = groupObj.has("param") ? groupObj
							.getString("param") : "";
					item.logo = groupObj.has("logo") ? groupObj
							.getString("logo") : "";
					item.lockedName = groupObj.has("lockedname") ? groupObj
							.getString("lockedname") : "";
					item.supportSort = groupObj.has("supportsort") ? groupObj
							.getInt("supportsort") : 0;
					response.groups.add(item);
				}
			}

			if (obj.has("headergroups")) {
				JSONArray groupArray = obj.getJSONArray("headergroups");
				for (int i = 0; i < groupArray.length(); ++i) {
					JSONObject groupObj = groupArray.getJSONObject(i);
					// Header entries are built like the main groups but skip locked and
					// lockedname, so lockedState stays 0 and lockedName stays empty.
					GroupItem item = response.new GroupItem();
					item.groupId = groupObj.has("gid") ? groupObj.getInt("gid")
							: 0;
					item.function = groupObj.has("func") ? groupObj
							.getInt("func") : 0;
					item.groupName = groupObj.has("gname") ? groupObj
							.getString("gname") : "";
					item.param = groupObj.has("param") ? groupObj
							.getString("param") : "";
					item.logo = groupObj.has("logo") ? groupObj
							.getString("logo") : "";
					item.supportSort = groupObj.has("supportsort") ? groupObj
							.getInt("supportsort") : 0;
					response.headerGroups.add(item);
				}
			}

			// When the reply omits the sizes, the header item defaults to 330 wide by 182 high.
			response.headerItemWidth = JsonUtil.optInt(obj,
					"headergroupitemwidth", 330);
			response.headerItemHeight = JsonUtil.optInt(obj,
					"headergroupitemheight", 182);
		} catch (JSONException e) {
			response = null;
		}
		return response;
	}
}
