/*
 * Reports a "main_recommend" stat event with group id, item id and page. ptype is sent as
 * "personal_type" and source as "source_type".
 */
package cn.elvetro.manga.md.stat;

public class MainRecommendEvent extends BaseEvent {
    public MainRecommendEvent(int group_id, int item_id, int ptype, int source, int page) {
        putInt("group_id", group_id);
        putInt("item_id", item_id);
        putInt("personal_type", ptype);
        putInt("source_type", source);
        putInt("page", page);
    }

    @Override
    public String getName() {
        return "main_recommend";
    }
}
