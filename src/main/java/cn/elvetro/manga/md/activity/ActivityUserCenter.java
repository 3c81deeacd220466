/*
 * Shows one user's profile page, whose header, follow button and three or four content tabs are
 * filled from a single user-info request. onCreate reads the target uid, decides whether the page
 * belongs to the logged-in user, wires the views and starts UserInfoTask. When the result arrives,
 * onUserInfoLoaded reads the visibility mask, fills the header and builds TabAdapter with tabCount
 * pages. Follow clicks run FollowTask, which flips the button only on success. Scroll, inset,
 * session and EventBus callbacks then keep the status-bar overlay, the header and the tab counts
 * up to date.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.elvetro.manga.md.image.BitFlagUtil;
import cn.elvetro.manga.md.model.order.Target;
import cn.elvetro.manga.md.model.UserInfoResult;
import cn.elvetro.manga.md.stat.ActionNameEvent;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.fragment.FragmentUserCenterArticle;
import cn.elvetro.manga.md.fragment.FragmentUserCenterBase;
import cn.elvetro.manga.md.fragment.FragmentUserCenterCollection;
import cn.elvetro.manga.md.fragment.FragmentUserCenterComment;
import cn.elvetro.manga.md.fragment.FragmentUserCenterDeliver;
import cn.elvetro.manga.md.widget.LinkedScrollLayout;
import cn.elvetro.manga.md.widget.SelectableFragmentAdapter;
import cn.elvetro.manga.md.widget.TopBar;
import cn.elvetro.manga.md.widget.UserCenterTitleView;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

/**
 * Listens to the session as a LogoutListener only for the user's own page, and registers with
 * EventBus for its whole life so that deleted comments and articles can update the tab counts.
 */
public class ActivityUserCenter extends BukaTranslucentFragmentActivity implements UserSession.LogoutListener {
    /**
     * Id of the profile being shown; set once by initUid and reused by every request, fragment and
     * follower-list launch.
     */
    private int uid;
    private int userType;
    /**
     * Number of tab pages, 3 or 4. Stays 0 until bindUserInfo runs, so TabAdapter.getCount and the
     * initialPage check both depend on it.
     */
    private int tabCount;

    private LinkedScrollLayout scrollLayout;
    private View statusBgView;
    private ViewDownloadStatusBox downloadStatusBox;
    /**
     * Opacity of the status-bar background, from 0 (fully transparent at the top of the page) up
     * to 1 once the header has scrolled away.
     */
    private float headerAlpha = 0.0f;
    private TopBarListener topBarListener = new TopBarListener();
    private int titleBgColor;
    private TitleBgColorListener titleViewListener = new TitleBgColorListener();
    private TopChangeListener scrollListener = new TopChangeListener();
    private View.OnClickListener focusClickListener = new FocusClickListener();
    private View.OnClickListener followedClickListener = new FollowedClickListener();
    private View.OnClickListener fansClickListener = new FansClickListener();
    private ViewDownloadStatusBox.RetryListener downloadBoxListener = new DownloadStatusListener();
    private TabAdapter pagerAdapter;
    /**
     * Page requested through the "page" extra; it is applied only after the tabs exist, and only
     * when it is below tabCount.
     */
    private int initialPage = 0;

    private boolean isSelf = false;

    private Toolbar toolbar;

    private UserInfoResult userInfo;

    /**
     * Height of the top window inset. It is reserved by the scroll layout and subtracted from the
     * scroll range in the fade calculation.
     */
    private int topHeight;
    /**
     * Tab chosen before a configuration change. onCreate restores it before findViews so that
     * initListeners can pass it to setDefaultChooseCell.
     */
    private int cellPosition = 0;
    /**
     * Set from the user's mask flag. When false, the tab count is shown as -1 and the fragment
     * gets isShow=false instead of its content.
     */
    private boolean showCollection = true;
    private boolean showComment = true;

    /**
     * Builds an intent with only the uid; the page then defaults to the first tab.
     */
    public static Intent newIntent(Context context, int uid) {
        Intent intent = new Intent(context, ActivityUserCenter.class);
        intent.putExtra("uid", uid);
        return intent;
    }

    /**
     * Starts the page on a given tab index. An index of 3 is ignored when the user has no
     * contributions, because then only 3 tabs exist.
     */
    public static void start(Context context, int uid, int page) {
        Intent intent = new Intent(context, ActivityUserCenter.class);
        intent.putExtra("uid", uid);
        intent.putExtra("page", page);
        context.startActivity(intent);
    }

    /**
     * 根据用户信息加载用户中心页面数据
     *
     * @param userInfo 用户信息
     */
    private void bindUserInfo(UserInfoResult userInfo) {
        // 刷新titleView
        scrollLayout.setTitleViewDataSource(userInfo.userInfo);
        //首页是否有投稿的tab
        if (userInfo.contributeCount == 0) {
            // With no contributions the fourth (contribution) tab is dropped, so TabAdapter never
            // reaches its default branch.
            tabCount = 3;
            scrollLayout.setCellNum(tabCount);
        } else {
            tabCount = 4;
            scrollLayout.setCellNum(tabCount);
        }
        setIndicatorData(userInfo);

        // The follow button is set only for other users. On the user's own page, initListeners has
        // already put the button into the Edit state.
        if (!isSelf) {
            if (userInfo.followed) {
                scrollLayout.setTitleViewBtState(UserCenterTitleView.ButtonState.Had_Focus);
            } else {
                scrollLayout.setTitleViewBtState(UserCenterTitleView.ButtonState.Not_Focus);
            }
        }
    }

    /**
     * 切换关注状态
     */
    private void toggleFocusState(boolean isSucc) {
        // A failed request passes false and leaves the button unchanged. On success the button
        // flips between Not_Focus and Had_Focus; any other state, such as Edit, is left as it is.
        if (isSucc) {
            UserCenterTitleView.ButtonState state = scrollLayout.getTitleViewBtState();
            //是否已关注
            if (state == UserCenterTitleView.ButtonState.Not_Focus) {
                scrollLayout.setTitleViewBtState(UserCenterTitleView.ButtonState.Had_Focus);
            } else if (state == UserCenterTitleView.ButtonState.Had_Focus) {
                scrollLayout.setTitleViewBtState(UserCenterTitleView.ButtonState.Not_Focus);
            }
        }
    }

    /**
     * 设置指示标题栏的数据
     *
     * @param userInfo 用户信息结果
     */
    private void setIndicatorData(UserInfoResult userInfo) {
        //设置数量
        int favoriteCount = showCollection ? userInfo.favoriteCount : -1;
        // -1 replaces a hidden tab's count. The real count is therefore not passed on for sections
        // the user's mask hides.
        int commentCount = showComment ? userInfo.commentCount : -1;
        // Both arrays hold exactly tabCount entries in tab order: collection, comment, article,
        // then contribution. This order must match TabAdapter.createFragment.
        if (userInfo.contributeCount == 0) {
            // The array length follows contributeCount, not tabCount. onEvent can call this again
            // later, and it still builds the same number of entries because contributeCount is
            // never changed here.
            int[] num = {favoriteCount, commentCount, userInfo.articleCount};
            scrollLayout.setCountNum(num);
            //设置标题
            String[] cellName = {
                    getResources().getString(R.string.user_center_indicate_first),
                    getResources().getString(R.string.user_center_indicate_second),
                    getResources().getString(R.string.user_center_indicate_third),
            };
            scrollLayout.setCellName(cellName);
        } else {
            int[] num = {favoriteCount, commentCount, userInfo.articleCount, userInfo.contributeCount};
            scrollLayout.setCountNum(num);
            //设置标题
            String[] cellName = {
                    getResources().getString(R.string.user_center_indicate_first),
                    getResources().getString(R.string.user_center_indicate_second),
                    getResources().getString(R.string.user_center_indicate_third),
                    getResources().getString(R.string.user_center_indicate_fourth),
            };
            scrollLayout.setCellName(cellName);

        }
    }

    /**
     * Without extras uid is 0. isSelf becomes true only when logged in and the session's
     * getUserId() equals uid.
     */
    private void initUid() {
        // Must run before findViews, because initListeners decides between the Edit and follow
        // button from isSelf.
        if (getIntent().getExtras() != null) {
            uid = getIntent().getExtras().getInt("uid");
        } else {
            uid = 0;
        }
        if (UserSession.getInstance().isLoggedIn()) {
            if (UserSession.getInstance().getUserInfo().getUserId() == uid) {
                isSelf = true;
            }
        }
    }

    /**
     * Each call starts a new task. The retry button calls it again after a failed load, and
     * nothing here cancels an earlier task.
     */
    private void loadUserInfo() {
        UserInfoTask infoTask = new UserInfoTask();
        infoTask.executeTask(new Void[0]);
    }

    /**
     * Views are looked up before the listeners are attached. The download box starts in its
     * loading state and stays over the page until the user info arrives.
     */
    private void findViews() {
        scrollLayout = (LinkedScrollLayout) findViewById(R.id.user_center_sl);
        statusBgView = findViewById(R.id.user_center_status_bg_v);
        statusBgView.setAlpha(headerAlpha);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.appDetailDownloadStatusBox);
        initToolbar();
        initListeners();
        initDownloadBox();
    }

    private void initToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initListeners() {
        scrollLayout.setOnTitleBgColorListener(titleViewListener);
        scrollLayout.setTopChangeListener(scrollListener);
        //判断是否是自己的页面
        if (isSelf) {
            // On the user's own page the header button opens the profile editor instead of sending
            // follow requests.
            scrollLayout.setTitleViewBtState(UserCenterTitleView.ButtonState.Edit);
            scrollLayout.setTitleBtClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityUserCenter.this, ActivityUserEditor.class);
                    startActivity(intent);
                }
            });
        } else {
            scrollLayout.setTitleBtClickListener(focusClickListener);
        }
        scrollLayout.setFollowedListener(followedClickListener);
        scrollLayout.setFansListener(fansClickListener);
        // cellPosition is 0 on a fresh start, or the tab saved in onSaveInstanceState after
        // recreation.
        scrollLayout.setDefaultChooseCell(cellPosition);
    }

    /**
     * The retry callback reloads the user info, so a failed request can be repeated from the error
     * view.
     */
    private void initDownloadBox() {
        downloadStatusBox.reset();
        downloadStatusBox.showDefaultLoading();
        downloadStatusBox.setIDownloadStatusBoxBtn(downloadBoxListener);

    }

    /**
     * Order matters. The mask flags must be read before bindUserInfo and before the adapter is
     * built, because setIndicatorData and createFragment read showCollection and showComment.
     * bindUserInfo must set tabCount before setAdapter.
     */
    private void onUserInfoLoaded() {
        userType = userInfo.maskFlag;
        // Collection and comment visibility come from separate bits of maskFlag, read through
        // BitFlagUtil.
        showCollection = BitFlagUtil.isBit0Clear(userType);
        showComment = BitFlagUtil.isBit1Clear(userType);
        if (isSelf) {
            syncAccountInfo();
        }
        downloadStatusBox.hide();
        bindUserInfo(userInfo);
        //set、绑定数据到相应的fragment
        pagerAdapter = new TabAdapter(getSupportFragmentManager());
        scrollLayout.setAdapter(pagerAdapter);
        // Example: a "page" extra of 3 with contributeCount 0 gives tabCount 3, so the request is
        // skipped and the default cell stays selected.
        if (initialPage < tabCount) {
            scrollLayout.setCurrentPage(initialPage);
        }
    }

    /**
     * Copies the freshly loaded profile of the logged-in user into the stored session user, field
     * by field as written here, saves it, then calls notifyLogout on the session.
     */
    private void syncAccountInfo() {
        SessionUser sessionUser = UserSession.getInstance().getUserInfo();
        cn.elvetro.manga.md.model.UserProfile user = userInfo.userInfo;
        sessionUser.setSessionKey(user.banner);
        sessionUser.setCity(user.head);
        sessionUser.setAvatarUrl(user.name);
        sessionUser.setBirthday(user.intro);
        sessionUser.setAge(user.gender);
        sessionUser.setSchool(user.birthday);
        sessionUser.setRegType(user.vipStatus);
        sessionUser.setProvince(user.area);
        sessionUser.setTicket(user.vipActor);
        sessionUser.setStatus(userInfo.topicImageNum);
        sessionUser.setFlags(userInfo.replyImageNum);

        UserSession.getInstance().saveUser(this);
        UserSession.getInstance().notifyLogout();
    }

    @Override
    public void onInsetsChanged(int insetsLeft, int insetsTop, int insetsRight, int insetsBottom) {
        super.onInsetsChanged(insetsLeft, insetsTop, insetsRight, insetsBottom);
        // The status background is resized to the top inset so it covers exactly the status-bar
        // area. Its height is kept in topHeight for the scroll layout and for the fade
        // calculation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBgView.getLayoutParams();
        params.height = insetsTop;
        topHeight = params.height;
        statusBgView.setLayoutParams(params);
        scrollLayout.setBlockedTopHeight(topHeight);

        // The toolbar gets the same top margin, which keeps it below the status bar in the
        // translucent layout.
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        toolbarParams.topMargin = insetsTop;
        toolbar.requestLayout();

    }

    @Override
    public void onLogout() {
        // Runs only after the profile has loaded and while a user is still logged in. It copies
        // the session's values back into the header data and redraws the title view.
        if (userInfo != null && UserSession.getInstance().isLoggedIn()) {
            SessionUser sessionUser = UserSession.getInstance().getUserInfo();
            // An empty session value does not replace the current header image. The other three
            // fields are copied as they are.
            if (!TextUtils.isEmpty(sessionUser.getCity()))
                userInfo.userInfo.head = sessionUser.getCity();
            userInfo.userInfo.name = sessionUser.getAvatarUrl();
            userInfo.userInfo.intro = sessionUser.getBirthday();
            userInfo.userInfo.banner = sessionUser.getProfileBgUrl();
            scrollLayout.setTitleViewDataSource(userInfo.userInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isSelf must be known before the listener registration below, and before findViews wires
        // the header button.
        initUid();
        initialPage = getIntent().getIntExtra("page", 0);
        setStatusBarTint(false);
        setSwipeEnabled(true);
        setContentView(R.layout.act_user_center);
        // Restores the tab that was selected before recreation. It has to be read before
        // findViews, which applies it.
        if (savedInstanceState != null) {
            cellPosition = savedInstanceState.getInt("save_indicate_cell_position");
        }
        findViews();
        loadUserInfo();
        // Registration is tied to isSelf, and onDestroy removes the listener under the same
        // condition, so the add and remove stay paired.
        if (isSelf) {
            UserSession.getInstance().addListener(this);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isSelf) {
            UserSession.getInstance().removeListener(this);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Decrements the count of the matching tab by one for each Comment or Article event, then
     * rebuilds the indicator. Events that arrive before the profile has loaded are ignored.
     */
    @Subscribe
    public void onEvent(Target target) {
        if (userInfo == null) {
            return;
        }
        Target.TargetType type = target.getType();
        if (type == Target.TargetType.Comment) {
            userInfo.commentCount--;
        } else if (type == Target.TargetType.Article) {
            userInfo.articleCount--;
        }
        setIndicatorData(userInfo);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the chosen tab from the scroll layout at save time, so the last selection survives
        // recreation.
        cellPosition = scrollLayout.getChosePosition();
        outState.putInt("save_indicate_cell_position", cellPosition);
    }

    /**
     * Builds the tab fragments by position, and every fragment receives the uid. Position 0 is
     * collection, 1 is comment, 2 is article, and 3 or higher is contribution, matching the order
     * of the arrays in setIndicatorData.
     */
    public class TabAdapter extends SelectableFragmentAdapter {
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int i) {
            // Only the collection and comment fragments receive an isShow flag, because only those
            // two sections can be hidden by the mask.
            FragmentUserCenterBase fragment;
            Bundle bundle = new Bundle();
            bundle.putInt("uid", uid);

            switch (i) {
                case 0:
                    bundle.putBoolean("isShow", showCollection);
                    fragment = new FragmentUserCenterCollection();
                    break;
                case 1:
                    bundle.putBoolean("isShow", showComment);
                    fragment = new FragmentUserCenterComment();
                    break;
                case 2:
                    fragment = new FragmentUserCenterArticle();
                    break;
                default:
                    fragment = new FragmentUserCenterDeliver();
                    break;
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Looks the fragment up by its tag in the fragment manager. A page counts as enabled only
         * when its fragment already exists and its list is scrolled to the top; otherwise the
         * result is false.
         */
        @Override
        public boolean isPageEnabled(int position) {
            String tag = getFragmentTag(position);
            FragmentUserCenterBase fragment = (FragmentUserCenterBase) getSupportFragmentManager()
                    .findFragmentByTag(tag);
            return fragment != null && fragment.isListAtTop();
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    /**
     * Loads the profile on a background thread and hands the result to onUserInfoResult on the UI
     * thread.
     */
    private class UserInfoTask extends BaseAsyncTask {
        protected UserInfoResult requestUserInfo(Void... params) {
            ApiClient apiClient = new ApiClient();
            // The request passes the uid and the session's getNickname() value. It reads
            // getUserInfo() even when nobody is logged in.
            UserInfoResult result = apiClient.getUserDetail(uid, UserSession.getInstance().getUserInfo().getNickname());
            return result;
        }

        /**
         * A null result means the request failed and shows the error box with a retry button. A
         * non-null result is stored in userInfo before onUserInfoLoaded reads it.
         */
        protected void onUserInfoResult(UserInfoResult result) {
            super.onPostExecute(result);
            if (result != null) {//获取数据
                userInfo = result;
                onUserInfoLoaded();
            } else {//网络错误
                downloadStatusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 0);
            }
            // Called for both null and non-null results, so LoginExpiredHandler sees every
            // response.
            LoginExpiredHandler.handleErrorResult(ActivityUserCenter.this, result);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestUserInfo((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onUserInfoResult((UserInfoResult) o);
        }
    }

    /**
     * 以下为关注逻辑
     */

    private class FollowTask extends BaseAsyncTask {
        /**
         * params[0] is true for an unfollow (the button showed Had_Focus) and false for a follow.
         */
        protected BaseResponse requestFocus(Boolean... params) {
            ApiClient client = new ApiClient();
            BaseResponse response = client.followUser(uid, UserSession.getInstance().getUserInfo().getNickname(), params[0]);
            return response;
        }

        protected void onFocusResult(BaseResponse response) {
            super.onPostExecute(response);
            // Only a non-null response with code 0 counts as success. Any other result leaves the
            // button in its previous state.
            if (response != null && response.code == 0) {
                toggleFocusState(true);
            } else {
                toggleFocusState(false);
            }
            LoginExpiredHandler.handleErrorResult(ActivityUserCenter.this, response);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestFocus((Boolean[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFocusResult((BaseResponse) o);
        }
    }

    private class TopBarListener implements TopBar.OnTopBarClickListener {
        @Override
        public void onUpClick() {
            finish();
        }

        @Override
        public void onActClick() {
            //do nothing
        }
    }

    /**
     * Receives the header's color and uses it for the status-bar background.
     */
    private class TitleBgColorListener implements UserCenterTitleView.ColorListener {
        @Override
        public void onColor(int color) {
            // The alpha is forced to 0xff, so the color is always opaque and transparency comes
            // only from headerAlpha. Example: 0x80336699 becomes 0xff336699.
            titleBgColor = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));
            statusBgView.setBackgroundColor(titleBgColor);
            statusBgView.setAlpha(headerAlpha);
        }
    }

    private class TopChangeListener implements LinkedScrollLayout.OnTopChangeListener {
        @Override
        public void onTopChanged(float top, float total) {
            // Fade progress is the distance scrolled divided by the scroll range minus the inset.
            // Example: top -150, total 400, topHeight 100 gives 150 / 300 = 0.5.
            float factor = -top / (total - topHeight);
            // Values above 1 are clamped. Example: top -400 with the same numbers gives 1.33, so
            // headerAlpha becomes 1.
            if (factor <= 1.0f) {
                headerAlpha = factor;
            } else {
                headerAlpha = 1.0f;
            }
            statusBgView.setAlpha(headerAlpha);
        }
    }

    private class FollowedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The follower list opens with mode 0 when the profile belongs to the logged-in user
            // and mode 2 for anyone else. FansClickListener uses 1 and 3 in the same way.
            if (UserSession.getInstance().getUserInfo().getUserId() == uid)
                ActivityFollowersList.start(ActivityUserCenter.this, uid, 0);
            else
                ActivityFollowersList.start(ActivityUserCenter.this, uid, 2);
        }
    }

    private class FansClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (UserSession.getInstance().getUserInfo().getUserId() == uid)
                ActivityFollowersList.start(ActivityUserCenter.this, uid, 1);
            else
                ActivityFollowersList.start(ActivityUserCenter.this, uid, 3);
        }
    }

    /**
     * Follows or unfollows based on the button's current state. The button itself changes only
     * when the request succeeds.
     */
    private class FocusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The result is 0 for a follow request (the button showed Not_Focus) and 1 for an
            // unfollow (Had_Focus). Any other state, such as Edit, returns without doing anything.
            int focus = -1;
            //获取titleView上的button状态
            UserCenterTitleView.ButtonState titleState = scrollLayout.getTitleViewBtState();
            if (titleState == UserCenterTitleView.ButtonState.Not_Focus) {
                //焦点登录后的点击
                focus = 0;
            } else if (titleState == UserCenterTitleView.ButtonState.Had_Focus) {
                //取消焦点
                focus = 1;
            } else {
                //title点击事件无效，直接退出
                return;
            }
            // Logged-out users are sent to the login screen and no request is made.
            if (UserSession.getInstance().isLoggedIn()) {
                new FollowTask().executeTask(new Boolean[]{
                        focus == 1
                });
                // Sends an action event for this uid, with 1 for a follow and 2 for an unfollow,
                // tagged with the user-center refer constant.
                new ActionNameEvent(
                        uid,
                        focus == 1 ? 2 : 1,
                        ReferConstants.USER_CENTER
                ).send();
            } else {
                ActivityUserLogin.start(ActivityUserCenter.this);
            }
        }
    }

    /**
     * Puts the box back into its loading state before repeating the profile request.
     */
    private class DownloadStatusListener implements ViewDownloadStatusBox.RetryListener {
        @Override
        public void onRetry(int errType) {
            downloadStatusBox.showDefaultLoading();
            loadUserInfo();
        }
    }
}
