/*
 * Reports a "game_center" stat event with group type and index, control type, control parameter
 * and app id. The ints are stored as decimal strings and the control parameter as given.
 */
package cn.elvetro.manga.md.stat;

public class GameCenterEvent extends BaseEvent {
    public GameCenterEvent(int groupType, int groupIndex, int ctrlType, String ctrlParam, int appId) {
        putString("group_type", Integer.toString(groupType));
        putString("group_index", Integer.toString(groupIndex));
        putString("ctrl_type", Integer.toString(ctrlType));
        putString("ctrl_param", ctrlParam);
        putString("app_id", Integer.toString(appId));
    }

    @Override
    public String getName() {
        return "game_center";
    }
}
