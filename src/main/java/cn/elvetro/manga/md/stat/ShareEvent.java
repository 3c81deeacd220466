/*
 * Reports a "share" stat event with the shared title, text, share URL and image URL as given. It
 * also sends the share way and refer code as decimal strings, plus the refer parameter.
 */
package cn.elvetro.manga.md.stat;

public class ShareEvent extends BaseEvent {
    public ShareEvent(String title, String text, String url, String image, int way, int refer, String referParam) {
        putString("title", title);
        putString("text", text);
        putString("share_url", url);
        putString("image_url", image);
        putString("way", Integer.toString(way));
        putString("refer", Integer.toString(refer));
        putString("refer_param", referParam);
    }

    @Override
    public String getName() {
        return "share";
    }
}
