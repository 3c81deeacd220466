/*
 * Ties the push SDK's PushAgent to the logged-in user by binding the user id as an alias of type
 * "bk". init must be called first, since getAgent and the preference reads use the stored context.
 * onAppStart and a successful register lead to syncAlias, which registers the device when there is
 * no registration id and otherwise binds the current user through bindAlias. The bound uid is kept
 * in memory in aliasUid and on disk under "upush_alias_uid" in the default preferences.
 */
package cn.elvetro.manga.md.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.UserSession;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

public class PushManager {
    /**
     * Uid believed bound in this process; 0 means none, which makes syncAlias try again.
     */
    private int aliasUid = 0;
    private Context context;
    /**
     * True while an addAlias call is in flight; further bind requests are dropped until its
     * callback runs.
     */
    private boolean aliasBinding = false;

    private static class Holder {
        private static final PushManager INSTANCE = new PushManager();
    }

    private PushManager() {

    }

    public static final PushManager getInstance() {
        return Holder.INSTANCE;
    }

    public PushManager bindAlias(final int uid) {
        // 如果未获取到DeviceToken则不绑定用户
        if (TextUtils.isEmpty(PushManager.getInstance().getAgent().getRegistrationId())) {
            return this;
        }

        int cachedUid = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("upush_alias_uid", 0);
        if (uid == cachedUid) {
            // 检查缓存的UID与内存中是否一致,不一致更新内存
            if (uid != aliasUid) {
                aliasUid = uid;
            }
            return this;
        }

        // When switching users, for example with cached 100 and uid 200, alias "100" is removed
        // and then "200" is added. The prefs and aliasUid become 200 only when the add succeeds.
        if (cachedUid > 0) {
            getAgent().removeAlias(String.valueOf(cachedUid), "bk", null);
        }

        if (!aliasBinding) {
            aliasBinding = true;
            getAgent().addAlias(String.valueOf(uid), "bk", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                    if (isSuccess) {
                        aliasUid = uid;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt("upush_alias_uid", uid); // 保存用户ID
                        // commit writes synchronously, so the stored uid is in place before
                        // aliasBinding is released.
                        editor.commit();
                    }
                    aliasBinding = false;
                }
            });
        }
        return this;
    }

    public PushManager init(Context context) {
        this.context = context;

        getAgent().setMessageChannel(ChannelInfo.getChannel());
        // 通知点击处理
        getAgent().setNotificationClickHandler(new NotificationClickHandler());
        // 数据消息(透传)处理
        getAgent().setMessageHandler(new PushMessageHandler());
        return this;
    }

    public PushManager unbindAlias(final int uid) {
        // Memory is cleared at once. The stored uid is cleared only after removal succeeds and
        // only if it still equals uid, so a uid stored by a later bind is kept.
        aliasUid = 0;
        getAgent().removeAlias(String.valueOf(uid), "bk", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                if (isSuccess) {
                    int cachedUid = PreferenceManager.getDefaultSharedPreferences(context)
                            .getInt("upush_alias_uid", 0);
                    if (cachedUid == uid) {
                        aliasUid = 0;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt("upush_alias_uid", 0); // 解绑成功后,清空存储的用户
                        editor.commit();
                    }
                }
            }
        });
        return this;
    }

    public PushAgent getAgent() {
        return PushAgent.getInstance(context);
    }

    public PushManager syncAlias() {
        // 内存中没有已绑定的用户时,未注册则先注册,已注册则绑定当前登录用户
        if (aliasUid <= 0) {
            if (TextUtils.isEmpty(getInstance().getAgent().getRegistrationId())) {
                register();
            } else {
                if (UserSession.getInstance().isLoggedIn()) {
                    bindAlias(UserSession.getInstance().getUserInfo().getUserId());
                }
            }
        }
        return this;
    }

    public void onAppStart() {
        getAgent().onAppStart();
        syncAlias();
    }

    private boolean registering = false;

    public PushManager register() {
        // Prevents overlapping registrations. The flag is reset in both callbacks, and on success
        // syncAlias runs again to bind the user.
        if (registering) {
            return this;
        }
        registering = true;

        getAgent().register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                registering = false;
                // 注册成功,绑定用户
                getInstance().syncAlias();
            }

            @Override
            public void onFailure(String s, String s1) {
                registering = false;
            }
        });
        return this;
    }
}
