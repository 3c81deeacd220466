/*
 * Plain holder for a share's type, content, link, image and app credentials.
 */
package cn.elvetro.manga.logic;

public class ShareParams {

	public int shareType;

    public String title;
    public String content;
    public String linkUrl;
    public String imageUrl;

    public String appKey;
    public String secret;
}
