/*
 * Reports a "detail_footer_recommend" stat event with mid and host_mid as decimal strings.
 */
package cn.elvetro.manga.md.stat;

public class DetailFooterRecommendEvent extends BaseEvent {
    public DetailFooterRecommendEvent(int mid, int hostMid) {
        putInt("mid", mid);
        putInt("host_mid", hostMid);
    }

    @Override
    public String getName() {
        return "detail_footer_recommend";
    }
}
