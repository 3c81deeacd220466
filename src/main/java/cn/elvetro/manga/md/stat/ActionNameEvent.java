/*
 * Reports an "action_name" stat event carrying the target user id, action code and refer code as
 * decimal strings.
 */
package cn.elvetro.manga.md.stat;

public class ActionNameEvent extends BaseEvent {
    public ActionNameEvent(int targetUid, int action, int refer) {
        putString("target_uid", Integer.toString(targetUid));
        putString("action", Integer.toString(action));
        putString("refer", Integer.toString(refer));
    }

    @Override
    public String getName() {
        return "action_name";
    }
}
