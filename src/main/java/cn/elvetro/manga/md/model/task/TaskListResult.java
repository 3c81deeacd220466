/*
 * Parses the task-center response string into a result code, message, banner, completed count and
 * an array of TaskItem. It returns null both for an empty string and for JSON that fails to parse.
 */
package cn.elvetro.manga.md.model.task;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 任务中心主数据
public class TaskListResult extends BaseResponse {
    public String banner;
    public String completedNum;
    public TaskItem[] items;

    public static TaskListResult parseTaskList(String taskListJson) {
        TaskListResult taskList = null;

        // Null or empty input skips parsing, so taskList stays null.
        if (!TextUtils.isEmpty(taskListJson)) {
            taskList = new TaskListResult();
            try {
                JSONObject json = new JSONObject(taskListJson);

                // A missing "ret" key still parses but gives code -1.
                taskList.code = JsonUtil.optInt(json, "ret", -1);
                taskList.message = JsonUtil.optString(json, "msg", "");

                taskList.banner = JsonUtil.optString(json, "banner", "");
                taskList.completedNum = JsonUtil.optString(json, "completed_num", "");

                // Without an "items" array, items stays null rather than becoming an empty array.
                JSONArray itemsJsonArray = JsonUtil.optJSONArray(json, "items");
                if (itemsJsonArray != null) {
                    int count = itemsJsonArray.length();
                    taskList.items = new TaskItem[count];

                    for (int i = 0; i < count; i++) {
                        // getJSONObject throws JSONException when an element is not an object, and
                        // that discards the whole result.
                        taskList.items[i] = TaskItem.parse(itemsJsonArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                // The partly filled object is dropped, so callers see null just as they do for
                // empty input.
                taskList = null;
            }
        }

        return taskList;
    }
}
