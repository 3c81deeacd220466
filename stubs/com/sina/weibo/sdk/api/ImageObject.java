// Stand-in for the old Weibo share SDK's ImageObject (not served by any registry); g is the image
// data, under the shortened name the code uses.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public byte[] g;
}
