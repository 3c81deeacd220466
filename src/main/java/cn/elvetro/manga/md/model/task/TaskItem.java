/*
 * Models one task with its VIP and ticket rewards, completion flag, play time and app, and
 * converts it between two outside forms. parse builds it from a server JSON object. The
 * RegisterTask constructor and fillTask move it to and from a database record. Play time is kept
 * in seconds here, while the record's duration is scaled by 1000 in both directions, so a round
 * trip through the record keeps whole seconds.
 */
package cn.elvetro.manga.md.model.task;

import cn.elvetro.manga.md.db.vip_task.RegisterTask;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

// 任务
public class TaskItem {
    public int id = 0;
    public int vip = 0;
    public int ticket = 0;
    public boolean completed = false;

    public int playtime = 0; // 时长（秒）
    public AppInfo app = null;

    public TaskItem() {
        // 构造函数
    }

    /**
     * Always creates an app object, even when the record's app fields are empty.
     */
    public TaskItem(RegisterTask registerTask) {
        // 构造函数
        id = registerTask.getId();
        vip = registerTask.getVip();
        ticket = registerTask.getTicket();
        completed = registerTask.getCompleted();
        // Integer division drops any sub-second part, so a duration of 2500 gives a playtime of 2.
        // getDuration must not return null or intValue throws.
        playtime = registerTask.getDuration().intValue() / 1000;
        app = new AppInfo();
        app.appId = registerTask.getAppId();
        app.logo = registerTask.getLogo();
        app.name = registerTask.getName();
        app.bootParam = registerTask.getBootParam();
        app.text = registerTask.getText();
        app.size = registerTask.getSize();
        app.downUrl = registerTask.getDownUrl();
    }

    public static TaskItem parse(JSONObject json) {
        TaskItem item = new TaskItem();

        item.id = JsonUtil.optInt(json, "id", 0);
        // Any nonzero value counts as completed, so both 1 and 2 give true.
        item.completed = JsonUtil.optInt(json, "completed", 0) != 0;
        item.playtime = JsonUtil.optInt(json, "playtime", 0);
        // Rewards sit in a nested "gift" object, with the ticket count under "m_ticket". Without
        // that object, vip and ticket stay 0.
        JSONObject giftJson = JsonUtil.optJSONObject(json, "gift");
        if (giftJson != null) {
            item.vip = JsonUtil.optInt(giftJson, "vip", 0);
            item.ticket = JsonUtil.optInt(giftJson, "m_ticket", 0);
        }

        // Without an "app" object the app field stays null, which fillTask checks for.
        JSONObject appJson = JsonUtil.optJSONObject(json, "app");
        if (appJson != null) {
            item.app = AppInfo.parse(appJson);
        }

        return item;
    }

    public void fillTask(RegisterTask registerTask) {
        registerTask.setId(id);
        registerTask.setVip(vip);
        registerTask.setTicket(ticket);
        registerTask.setCompleted(completed);
        // Scales seconds back up, so a playtime of 90 is stored as 90000.
        registerTask.setDuration(playtime * 1000);
        // With a null app, the record's app fields keep whatever values they already had.
        if (app != null) {
            registerTask.setAppId(app.appId);
            registerTask.setLogo(app.logo);
            registerTask.setName(app.name);
            registerTask.setBootParam(app.bootParam);
            registerTask.setText(app.text);
            registerTask.setSize(app.size);
            registerTask.setDownUrl(app.downUrl);
        }
    }
}
