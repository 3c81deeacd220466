// Stand-in for the QQ open SDK's QQToken, the session that Tencent.getQQToken hands to UserInfo
// (not served by any registry). No session is ever opened here, so it holds nothing.
package com.tencent.connect.auth;

public class QQToken {
}
