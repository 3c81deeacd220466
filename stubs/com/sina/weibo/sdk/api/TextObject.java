// Stand-in for the old Weibo share SDK's TextObject (not served by any registry).
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
