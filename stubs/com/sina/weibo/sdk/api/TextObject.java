// Stand-in for the old Weibo share SDK's TextObject (not served by any registry); g is the text,
// under the shortened name the code uses.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String g;
}
