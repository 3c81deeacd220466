/*
 * Turns a custom push message into a shown notification. The payload is parsed as JSON into a
 * NotificationRequest, and its type picks a handler from HandlerFactory. The work is posted to the
 * main looper, and a payload that is not valid JSON is dropped without a notification.
 */
package cn.elvetro.manga.md.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.elvetro.manga.md.model.notification.HandlerFactory;
import cn.elvetro.manga.md.model.notification.NotificationRequest;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler extends UmengMessageHandler {
    @Override
    public void dealWithCustomMessage(final Context context, final UMessage message) {
        // 切换到主线程处理自定义消息
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message.custom);
                    NotificationRequest request = new NotificationRequest(json);
                    request.createNotification(context, HandlerFactory.createHandler(request.type)).show();

                } catch (JSONException exception) {
                     // json格式错误
                }
            }
        });
    }
}
