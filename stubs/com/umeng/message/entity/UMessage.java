// Stand-in for Umeng push's UMessage (not served by any registry); custom is the message's own payload.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
