// Stand-in for the old Weibo share SDK's ImageObject (not served by any registry).
package com.sina.weibo.sdk.api;

public class ImageObject {
    public byte[] imageData;
}
