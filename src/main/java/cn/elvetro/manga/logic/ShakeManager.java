/*
 * Process-wide singleton that holds a list of app entries and a few shake values read from the
 * private preferences file com.elvetro.manga.ui_shake2. load fills the fields from preferences and
 * decodes the app list from a JSON array string through AppInfo.parse. addGameApp appends an entry
 * whose appId is new and then calls save, which rewrites that JSON array. load must run before
 * addGameApp, because the list is created only there.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeManager {
    private List<AppInfo> gameApps;
    private String packageName;
    private long shakeTimestamp;
    private int shakeState;
    private static ShakeManager instance;

    public static ShakeManager getInstance() {
        if (instance == null) {
            instance = new ShakeManager();
        }
        return instance;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.elvetro.manga.ui_shake2", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public void load(Context context) {
        SharedPreferences prefs = getPrefs(context);
        shakeTimestamp = prefs.getLong("shake_timestamp", 0);
        shakeState = prefs.getInt("shake_state", 0);
        // The list is replaced on each call, so loading again does not duplicate entries.
        gameApps = new ArrayList<AppInfo>();

        // With the empty default the JSONArray constructor throws and the list stays empty; a bad
        // element partway through keeps the entries parsed before it.
        String appsStr = prefs.getString("shake_game_apps", "");
        try {
            JSONArray array = new JSONArray(appsStr);
            int size = array.length();
            for (int index = 0; index < size; index++) {
                AppInfo appInfo = AppInfo.parse(array.get(index).toString());
                gameApps.add(appInfo);
            }
        } catch (JSONException e) {

        }

        packageName = prefs.getString("shake_package_name", "");
    }

    public void addGameApp(Context context, AppInfo appInfo) {
        boolean found = false;
        // Entries match by appId only, so an app already present is neither replaced nor saved
        // again.
        for (AppInfo s : gameApps) {
            if (appInfo.appId == s.appId) {
                found = true;
                break;
            }
        }

        if (!found) {
            gameApps.add(appInfo);
            save(context);
        }
    }

    public boolean save(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (AppInfo mGameApp : gameApps) {
                JSONObject obj = new JSONObject();
                obj.put("appid", mGameApp.appId);
                obj.put("title", mGameApp.title);
                obj.put("logo", mGameApp.logoUrl);
                obj.put("downurl", mGameApp.downloadUrl);
                obj.put("bootparam", mGameApp.bootParam);
                obj.put("size", mGameApp.size);
                array.put(obj);
            }
        } catch (JSONException e) {

        }

        // Only the app list is written here; the result is whether commit stored it.
        return getEditor(context).putString("shake_game_apps", array.toString()).commit();
    }
}
