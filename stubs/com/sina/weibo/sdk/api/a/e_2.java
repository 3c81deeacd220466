// Stand-in for the old Weibo share SDK's SendMessageToWeiboRequest, under the shortened name the
// code uses (not served by any registry): a is the transaction id, b the message.
package com.sina.weibo.sdk.api.a;

import com.sina.weibo.sdk.api.a_2;

public class e_2 {
    public String a;
    public a_2 b;
}
