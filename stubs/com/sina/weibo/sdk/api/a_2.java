// Stand-in for the old Weibo share SDK's WeiboMessage, under the shortened name the code uses (not
// served by any registry): a is the text part, b the image part.
package com.sina.weibo.sdk.api;

public class a_2 {
    public TextObject a;
    public ImageObject b;
}
