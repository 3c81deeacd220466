package cn.elvetro.manga.md.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityBukaWallet;
import cn.elvetro.manga.md.activity.ActivityLocalMangaList;
import cn.elvetro.manga.md.activity.ActivityMangaDownloads;
import cn.elvetro.manga.md.activity.ActivityMangaHistory;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.activity.ActivityUserComicShowTicketList;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.activity.ActivityUserMessage;
import cn.elvetro.manga.md.activity.ActivityUserSetting;
import cn.elvetro.manga.md.activity.ActivityVip;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.ActivityTest;
import cn.elvetro.manga.ui.ActivityUserOrder;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.NightModeManager;
import cn.elvetro.manga.util.TimeUtils;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drawer with user and VIP info, the sign-in button, unread badges and the night mode switch. It
 * refreshes on logout, on night mode changes, on UnreadCount events, on resume and at each day
 * boundary.
 */
public class FragmentMainDrawer extends BukaBaseSupportFragment implements View.OnClickListener {
    private SimpleDraweeView avatar;
    private SimpleDraweeView profileBg;
    private TextView userName;
    private Button signInButton;

    private LoginStateListener loginStateListener = new LoginStateListener();

    private TextView messageTips;
    private TextView ticketTips;
    private RadioButton nightModeSwitch;

    private LinearLayout drawerContainer;

    private View vipCrown;
    private TextView vipTitle;

    private View monthlyTicketTips;

    private RefreshHandler refreshHandler;
    private NightModeListener nightModeListener = new NightModeListener();

    /**
     * Static, holding the fragment only weakly, so a pending day-boundary message does not keep
     * the fragment alive. Each handled message schedules the next one.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<FragmentMainDrawer> drawerRef;

        public RefreshHandler(FragmentMainDrawer drawer) {
            this.drawerRef = new WeakReference<>(drawer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (drawerRef.get() != null) {
                drawerRef.get().refreshSignInButton();
                drawerRef.get().scheduleDayRefresh();
            }
        }
    }

    /**
     * Logout is the only session callback registered here.
     */
    private class LoginStateListener implements UserSession.LogoutListener {
        @Override
        public void onLogout() {
            refreshUserInfo();
        }
    }

    private class NightModeListener implements NightModeManager.NightModeListener {
        @Override
        public void onNightModeChanged(boolean newState) {
            refreshNightMode();
        }
    }

    /**
     * Callbacks can arrive while the fragment is not added, so views are touched only when it is.
     */
    private void refreshUserInfo() {
        if (isAdded()) {
            if (UserSession.getInstance().isLoggedIn()) {
                String head = UserSession.getInstance().getUserInfo().getAvatarUrl();
                if (!TextUtils.isEmpty(head)) {
                    // Passing the old controller lets Fresco reuse it. Animated avatars play
                    // automatically.
                    DraweeController oldController = avatar.getController();
                    DraweeController controller = Fresco.newDraweeControllerBuilder().
                            setOldController(oldController).
                            setAutoPlayAnimations(true).setUri(head).build();
                    avatar.setController(controller);
                } else {
                    avatar.setImageURI((String) null);
                }
                String profileBgUrl = UserSession.getInstance().getUserInfo().getProfileBgUrl();
                if (!TextUtils.isEmpty(profileBgUrl)) {
                    profileBg.setImageURI(Uri.parse(profileBgUrl));
                } else {
                    profileBg.setImageURI((String) null);
                }
                userName.setText(UserSession.getInstance().getUserInfo().getUserName());

                // vip展示
                int vipType = UserSession.getInstance().getUserInfo().getVipType();
                // The crown needs vipType 1. The title also needs non-empty text.
                if (vipType == 1) {
                    // vip
                    vipCrown.setVisibility(View.VISIBLE);
                } else {
                    vipCrown.setVisibility(View.GONE);
                }
                String vipText = UserSession.getInstance().getUserInfo().getVipTitle();
                if (vipType == 1 && !TextUtils.isEmpty(vipText)) {
                    vipTitle.setVisibility(View.VISIBLE);
                    vipTitle.setText(vipText);
                } else {
                    vipTitle.setVisibility(View.GONE);
                }
            } else {
                avatar.setImageURI((String) null);
                userName.setText(R.string.login_now);
                profileBg.setImageURI((String) null);

                vipCrown.setVisibility(View.GONE);
                vipTitle.setVisibility(View.GONE);
            }
            refreshSignInButton();
        }
    }

    private void refreshSignInButton() {
        // At density 2 these are 16px and 28px. The smaller left padding is used only when the
        // sign-in icon is shown on the left.
        int smallRightPadding = DisplayUtil.dipToPx(8f, getContext());
        int defaultRightPadding = DisplayUtil.dipToPx(14f, getContext());
        if (UserSession.getInstance().isLoggedIn()) {
            // 已经登陆
            long now = System.currentTimeMillis();
            // diff 0 means the last sign-in falls on the same day as now. Any other value shows
            // the sign-in state again.
            int diff = TimeUtils.compareDays(now, UserSession.getInstance().getUserInfo().getLastSignInTime());
            if (diff == 0) {
                // 今日已签到
                signInButton.setText(R.string.signed_in);
                signInButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                signInButton.setBackgroundResource(R.drawable.bg_round_corner_normal_28);
                signInButton.setPadding(defaultRightPadding, 0, defaultRightPadding, 0);
            } else {
                // 未签到
                signInButton.setText(R.string.sign_in);
                signInButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_sign_in, 0 ,0 ,0);
                signInButton.setBackgroundResource(R.drawable.bg_round_corner_selected_28dp);
                signInButton.setPadding(smallRightPadding, 0, defaultRightPadding, 0);
            }
        } else {
            // 未登陆
            signInButton.setText(R.string.register_now);
            signInButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            signInButton.setBackgroundResource(R.drawable.bg_round_corner_normal_28);
            signInButton.setPadding(defaultRightPadding, 0, defaultRightPadding, 0);
        }
    }

    private void refreshMessageTips() {
        if (isAdded()) {
            int messageCount = UnreadCount.getInstance().getMessageCount();
            int ticketCount = UnreadCount.getInstance().getTicketCount();
            int monthlytickks = UnreadCount.getInstance().getNotifyFlag();
            if (messageCount > 0) {
                messageTips.setVisibility(View.VISIBLE);
                messageTips.setText(String.valueOf(messageCount));
            } else {
                messageTips.setVisibility(View.GONE);
            }
            // Ticket badges are dots only; only the message badge shows a count.
            ticketTips.setVisibility(ticketCount > 0 ? View.VISIBLE : View.GONE);
            monthlyTicketTips.setVisibility(monthlytickks > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshNightMode() {
        if (isAdded()) {
            boolean isNightMode = NightModeManager.getInstance().isEnabled();
            nightModeSwitch.setChecked(isNightMode);
            // Runs on every refresh, including the first one from onViewCreated.
            NightModeManager.getInstance().applyToActivity(getActivity());
        }
    }

    @Override
    public void setInsets(int left, int top, int right, int bottom) {
        // Only the bottom inset is applied; left, top and right are ignored.
        drawerContainer.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.test:
                startActivity(new Intent(getContext(), ActivityTest.class));
                break;
            case R.id.user_layout:
                if (UserSession.getInstance().isLoggedIn()) {
                    startActivity(ActivityUserCenter.newIntent(getActivity(), UserSession.getInstance().getUserInfo().getUserId()));
                } else {
                    intent = new Intent(getActivity(), ActivityUserLogin.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_message_layout:
                intent = new Intent(getActivity(), ActivityUserMessage.class);
                startActivity(intent);
                break;
            case R.id.my_ticket_layout:
                // When logged out, the login screen opens and the target is not.
                if (checkLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityUserComicShowTicketList.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_order:
                if (checkLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityUserOrder.class);
                    startActivity(intent);
                }
                break;
            case R.id.local_manga:
                intent = new Intent(getActivity(), ActivityLocalMangaList.class);
                startActivity(intent);
                break;
            case R.id.manga_history:
                intent = new Intent(getActivity(), ActivityMangaHistory.class);
                startActivity(intent);
                break;
            case R.id.download_history:
                intent = new Intent(getActivity(), ActivityMangaDownloads.class);
                startActivity(intent);
                break;
            case R.id.upgrade_vip:
                if (checkLoggedIn()) {
                    ActivityVip.start(getContext());
                }
                break;
            case R.id.monthly_ticket_layout:
                if (checkLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityBukaWallet.class);
                    startActivity(intent);
                }
                break;
            case R.id.dark_mode_layout:
                // Only the manager's state changes here; the switch and activity follow through
                // NightModeListener.
                NightModeManager.getInstance().setEnabled(!NightModeManager.getInstance().isEnabled());
                break;
            case R.id.user_center:
                if (UserSession.getInstance().isLoggedIn()) {
                    startActivity(ActivityUserCenter.newIntent(getActivity(), UserSession.getInstance().getUserInfo().getUserId()));
                } else {
                    intent = new Intent(getActivity(), ActivityUserLogin.class);
                    startActivity(intent);
                }
                break;
            case R.id.registerOrSignIn:
                // Opens sign-in whatever the login state, unlike the entries gated by
                // checkLoggedIn.
                ActivityLauncher.openSignIn(getContext());
                break;
            case R.id.setting:
                intent = new Intent(getActivity(), ActivityUserSetting.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns true only when logged in. Otherwise it opens the login screen and returns false.
     */
    private boolean checkLoggedIn() {
        boolean loggedIn = false;
        if (!UserSession.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), ActivityUserLogin.class);
            startActivity(intent);
        } else {
            loggedIn = true;
        }
        return loggedIn;
    }

    private void scheduleDayRefresh() {
        long now = System.currentTimeMillis();
        // 计算当前时间经过了多少天，并计算下一天的开始时间
        long nextDayStart = (now / (DateUtils.DAY_IN_MILLIS) + 1) * DateUtils.DAY_IN_MILLIS;

        // Called from onViewCreated and from every handled message, so earlier pending messages
        // are dropped to keep at most one.
        refreshHandler.removeMessages(1);
        refreshHandler.sendMessageAtTime(Message.obtain(refreshHandler, 1), nextDayStart);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        UserSession.getInstance().addListener(loginStateListener);
        NightModeManager.getInstance().addListener(nightModeListener);
        // Created here because onViewCreated, which runs later, schedules the first message.
        refreshHandler = new RefreshHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_drawer, container, false);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // These removals pair with the additions in onCreate.
        UserSession.getInstance().removeListener(loginStateListener);
        NightModeManager.getInstance().removeListener(nightModeListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessageUpdate(UnreadCount event) {
        refreshMessageTips();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 重新计算签到的状态
        refreshSignInButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatar = (SimpleDraweeView) view.findViewById(R.id.user_avatar);
        userName = (TextView) view.findViewById(R.id.user_name);
        profileBg = (SimpleDraweeView) view.findViewById(R.id.user_bg);
        signInButton = (Button) view.findViewById(R.id.registerOrSignIn);
        messageTips = (TextView) view.findViewById(R.id.message_tips);
        ticketTips = (TextView) view.findViewById(R.id.ticket_tips);
        nightModeSwitch = (RadioButton) view.findViewById(R.id.switch_night_mode);

        drawerContainer = (LinearLayout) view.findViewById(R.id.drawer_container_layout);

        vipCrown = (View) view.findViewById(R.id.vip_crown);
        vipTitle = (TextView) view.findViewById(R.id.vip_title);

        monthlyTicketTips = (View) view.findViewById(R.id.monthly_ticket_tips);

        view.findViewById(R.id.user_layout).setOnClickListener(this);
        view.findViewById(R.id.registerOrSignIn).setOnClickListener(this);
        view.findViewById(R.id.test).setOnClickListener(this);
        view.findViewById(R.id.local_manga).setOnClickListener(this);
        view.findViewById(R.id.manga_history).setOnClickListener(this);
        view.findViewById(R.id.download_history).setOnClickListener(this);
        view.findViewById(R.id.user_center).setOnClickListener(this);
        view.findViewById(R.id.my_message_layout).setOnClickListener(this);
        view.findViewById(R.id.my_ticket_layout).setOnClickListener(this);
        view.findViewById(R.id.my_order).setOnClickListener(this);
        view.findViewById(R.id.upgrade_vip).setOnClickListener(this);
        view.findViewById(R.id.monthly_ticket_layout).setOnClickListener(this);
        view.findViewById(R.id.dark_mode_layout).setOnClickListener(this);
        view.findViewById(R.id.setting).setOnClickListener(this);

        // The listeners fire only on changes, so the current state is filled in once here.
        refreshUserInfo();
        refreshMessageTips();
        refreshNightMode();

        // Scheduled after the views are bound because the handler refreshes signInButton.
        scheduleDayRefresh();
    }
}
