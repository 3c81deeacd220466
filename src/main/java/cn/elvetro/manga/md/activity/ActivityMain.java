/*
 * Hosts the app's main screen: a four-page pager with a tab bar, a strip of per-page header views
 * that cross-fade during swipes, and a navigation drawer. onCreate picks the start tab, builds the
 * adapter, wires the views, re-attaches page fragments the fragment manager already holds, binds
 * ServiceMain and registers for EventBus and logout callbacks; onDestroy undoes the binding and
 * registrations. The arrays pageFragments, tabViews and tabImages are indexed by page 0–3 and
 * filled lazily by the adapter and the restore path, and currentTab tracks which tab icon is shown
 * as selected. Back presses go to the drawer first, then the current page, then the back stack,
 * and finally the exit flow, which can stop the download managers taken from the service binder.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.UnderlinePageIndicator;
import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DeviceUtil;
import cn.elvetro.manga.util.SpanLinkLauncher;
import cn.elvetro.manga.util.ExternalStorageUtils;
import cn.elvetro.manga.util.ProfileFetcher;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.LocalMangaScanner;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.PickRecommendTip;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.fragment.FragmentFavorite;
import cn.elvetro.manga.md.fragment.FragmentFactory;
import cn.elvetro.manga.md.fragment.FragmentMainDrawer;
import cn.elvetro.manga.md.fragment.FragmentMainPage;
import cn.elvetro.manga.md.fragment.FragmentRecommend;
import cn.elvetro.manga.md.fragment.FragmentUserGuide;
import cn.elvetro.manga.md.model.order.VipChangedEvent;
import cn.elvetro.manga.md.model.order.MangaUpdateEvent;
import cn.elvetro.manga.md.model.order.FavoriteAddedEvent;
import cn.elvetro.manga.md.model.order.MessageHolder;
import cn.elvetro.manga.md.stat.RecommendedGamesEvent;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.md.download.BaseFragmentPagerAdapter;
import cn.elvetro.manga.md.widget.NoScrollViewPager;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.AppUpdater;
import cn.elvetro.manga.ui.BukaBaseFragmentActivity;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityMain extends BukaBaseFragmentActivity
    implements View.OnClickListener, FragmentRecommend.ScrollListener {
  /**
   * Unselected and selected icon resources, parallel arrays indexed by tab position and filled in
   * the constructor.
   */
  private final int[] defaultTabIcons = new int[4];
  private final int[] selectedTabIcons = new int[4];
  private NoScrollViewPager viewPager;
  private UnderlinePageIndicator pageIndicator;
  private DrawerLayout drawerLayout;
  private View statusBarBackground;
  private FragmentMainDrawer drawerFragment;
  private ImageView menuButton, actionButton;
  private LinearLayout tabLayout;
  private FrameLayout titleLayout;
  /**
   * Filled by MainPagerAdapter.createTabView, so it is only usable after initViews has built the
   * tab bar.
   */
  private ImageView tabImages[];

  /**
   * Index whose icon currently shows as selected; updateTabIcons relies on it still holding the
   * old index when a new page is selected.
   */
  private int currentTab;
  /**
   * Header views placed in titleLayout, created once per page by ensurePageView; an entry stays
   * null until that page's fragment is known.
   */
  private View[] tabViews;
  private FragmentMainPage[] pageFragments;

  private SimpleDraweeView topAvatar;

  private AppUpdater statsTracker;
  /**
   * The three service references are set in onServiceConnected and cleared on disconnect or
   * destroy, so every use must check for null.
   */
  private DownloadContracts.StateListener serviceSettings;
  private DownloadContracts.DownloadManager downloadController;
  private ServiceConnector serviceConnector;
  private FragmentUserGuide userGuideFragment;
  private ProfileFetcher noticeDialog;
  private View topMessageTips;
  private MainPagerAdapter mainPagerAdapter;

  private TabClickListener tabClickListener = new TabClickListener();
  private UserChangeReceiver userChangeReceiver = new UserChangeReceiver();

  private DownloadContracts.BookshelfManager taskController = null;
  /**
   * True for 2000 ms after the first exit press; it is reset from the Timer's own thread.
   */
  private boolean exitPending = false;
  /**
   * Counts onResume calls so that only the first one forces the notice check.
   */
  private int resumeCount = 0;

  public ActivityMain() {
    defaultTabIcons[0] = R.drawable.ic_main_schedule_default;
    defaultTabIcons[1] = R.drawable.ic_main_recommend_default;
    defaultTabIcons[2] = R.drawable.ic_main_category_default;
    defaultTabIcons[3] = R.drawable.ic_main_favorite_default;

    selectedTabIcons[0] = R.drawable.ic_main_schedule_selected;
    selectedTabIcons[1] = R.drawable.ic_main_recommend_selected;
    selectedTabIcons[2] = R.drawable.ic_main_category_selected;
    selectedTabIcons[3] = R.drawable.ic_main_favorite_selected;

    // Placeholder only: initCurrentTab overwrites this in onCreate before any view reads it.
    currentTab = 0;
    tabViews = new View[4];
    tabImages = new ImageView[4];
    pageFragments = new FragmentMainPage[4];
  }

  /**
   * Must run before currentTab is reassigned, because the old index is what gets reset. Example:
   * moving from tab 1 to tab 3 sets tabImages[1] to its default icon and tabImages[3] to its
   * selected icon.
   */
  private void updateTabIcons(int newId) {
    tabImages[currentTab].setImageResource(defaultTabIcons[currentTab]);
    tabImages[newId].setImageResource(selectedTabIcons[newId]);
  }

  private void handleNotificationIntent(Intent intent, boolean isNew) {
    // Only a key_from value of 10 is reported; the last argument is 1 for an intent arriving
    // through onNewIntent and 2 for the launching intent.
    int from = intent.getIntExtra("key_from", 0);
    if (from == 10) {
      StatEvents.reportNotificationRun(1, 2, intent.getStringExtra("key_notification_param"),
          isNew ? 1 : 2);
    }
  }

  /**
   * Returns null when the page fragment is not known yet. New views start invisible with alpha 0,
   * so only the page listeners reveal them, and the null check keeps a view from being added twice
   * when both the adapter and the restore path call this.
   */
  private View ensurePageView(int pageIndex) {
    if (tabViews[pageIndex] == null && pageFragments[pageIndex] != null) {
      View view = pageFragments[pageIndex].createView(getLayoutInflater(), titleLayout);
      view.setVisibility(View.INVISIBLE);
      view.setAlpha(0f);
      tabViews[pageIndex] = view;
      titleLayout.addView(view);
    }
    return tabViews[pageIndex];
  }

  private void handleTaskIntent(Intent intent) {
    // Only task 101, which opens the login screen, is acted on; any other value is ignored.
    int task = intent.getIntExtra("extra_task", 0);
    switch (task) {
      case 101:
        startActivity(new Intent(this, ActivityUserLogin.class));
        break;
      default:
        break;
    }
  }

  /**
   * Only runs for logged-in users. Forced on the first resume and on an enabled VipChangedEvent;
   * otherwise it fetches only when the stored time is more than 86400000 ms (24 h) away from now
   * in either direction. The time is saved only when a fetch starts.
   */
  private void showNoticeIfNeeded(boolean setVisible) {
    if (UserSession.getInstance().isLoggedIn()) {
      long nowTime = System.currentTimeMillis();
      long lastCheckTime =
          SettingsPrefs.getInstance().getLastCheckUserAccountTime(ActivityMain.this);
      // check at most once a day unless forced
      boolean needCheckNotice = Math.abs(lastCheckTime - nowTime) > 86400000L;
      if (setVisible || needCheckNotice) {
        // Created on first need and reused by later calls.
        if (noticeDialog == null) {
          noticeDialog = new ProfileFetcher(this);
        }
        noticeDialog.fetchProfile();
        SettingsPrefs.getInstance().setLastCheckUserAccountTime(ActivityMain.this, nowTime);
      }
    }
  }

  private void handleFavoriteIntent(Intent intent) {
    // Switching with animation triggers onPageSelected, which updates the icons and currentTab.
    boolean swtofav = intent.getBooleanExtra("swtofav", false);
    if (swtofav) {
      viewPager.setCurrentItem(3, true);
    }
  }

  private void handleDrawerIntent(Intent intent) {
    // The extra key is matched exactly as written here, so senders must use the same spelling.
    boolean open = intent.getBooleanExtra("opne_drawer", false);
    if (open) {
      drawerLayout.openDrawer(Gravity.START);
    }
  }

  private void initCurrentTab() {
    // Defaults to tab 1. A start-page preference of "2" or the swtofav extra selects tab 3; for
    // example, a preference of "0" with no extra leaves tab 1. getStartPage must not return null,
    // since equals is called on it.
    currentTab = 1;

    String startPage = SettingsPrefs.getInstance().getStartPage(this);
    boolean swtofav = getIntent().getBooleanExtra("swtofav", false);

    if (startPage.equals("2") || swtofav) {
      currentTab = 3;
    }
  }

  /**
   * Tab views are built before the pager is configured because createTabView fills tabImages,
   * which the page listener then updates. An offscreen limit of 3 with four pages keeps every page
   * alive on either side of the current one.
   */
  private void initViews() {
    actionButton = (ImageView) findViewById(R.id.action);
    actionButton.setOnClickListener(this);

    menuButton = (ImageView) findViewById(R.id.menu_simple);

    titleLayout = (FrameLayout) findViewById(R.id.tab_title_layout);
    tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
    for (int i = 0; i < 4; ++i) {
      View tabView = mainPagerAdapter.createTabView(i);
      tabLayout.addView(tabView);
    }

    viewPager = (NoScrollViewPager) findViewById(R.id.panel_view_pager);
    viewPager.setAdapter(mainPagerAdapter);

    pageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
    pageIndicator.setViewPager(viewPager);
    pageIndicator.setOnPageChangeListener(new PageChangeListener());
    viewPager.setCurrentItem(currentTab);
    viewPager.setOffscreenPageLimit(3);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerLayout.addDrawerListener(new DrawerListener());
    // Makes sure the screen starts with the drawer closed.
    drawerLayout.closeDrawers();

    statusBarBackground = findViewById(R.id.status_bar_background);
    topAvatar = (SimpleDraweeView) findViewById(R.id.top_avatar);
    topMessageTips = findViewById(R.id.top_message_tips);
    updateAvatar();
    updateMessageTips();

    findViewById(R.id.navigation_layout).setOnClickListener(this);

    showUserGuide();
  }

  /**
   * Shows the guide only when it is not already attached, has never been shown, nobody is logged
   * in and no books are collected. If the database fails to init, bookCount stays 0, so the guide
   * can still appear.
   */
  private void showUserGuide() {
    userGuideFragment = (FragmentUserGuide) getSupportFragmentManager().findFragmentByTag(
        FragmentUserGuide.TAG);

    int bookCount = 0;
    MangaHistoryTable db = new MangaHistoryTable();
    if (db.init(ActivityMain.this)) {
      bookCount = db.countCollected();
      db.release();
    }

    if (userGuideFragment == null && !SettingsPrefs.getInstance().hasShownNewUserGuide(this) &&
        !UserSession.getInstance().isLoggedIn() && bookCount == 0) {
      userGuideFragment = new FragmentUserGuide();
      // Added to the back stack so that onBackPressed pops the guide before reaching the exit
      // flow.
      getSupportFragmentManager().beginTransaction()
          .add(R.id.container, userGuideFragment, FragmentUserGuide.TAG)
          .addToBackStack(FragmentUserGuide.TAG)
          .commitAllowingStateLoss();
    }
  }

  /**
   * After recreation, the fragment manager may already hold pages under the tags "main_panel:0" to
   * "main_panel:3". This refills pageFragments and their header views so they exist before the
   * adapter asks for those positions.
   */
  private void restorePageFragments() {
    for (int i = 0; i < 4; ++i) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(
          mainPagerAdapter.getFragmentTag(i));
      if (fragment != null) {
        pageFragments[i] = (FragmentMainPage) fragment;
        ensurePageView(i);
      }
    }
  }

  /**
   * A first press arms a 2000 ms window and shows a toast; a second press inside that window
   * exits.
   */
  private void onExitPressed() {
    if (exitPending == false) {
      exitPending = true;
      Toast.makeText(ActivityMain.this, getString(R.string.exitWithDoubleClick), Toast.LENGTH_SHORT)
          .show();

      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          exitPending = false;
        }
      }, 2000);
    } else {
      exitApp();
    }
  }

  /**
   * Stops whichever managers are bound. Only when the "updateNotify" preference is off (it
   * defaults to on) are ServiceMain and the stat reporter also stopped, so with notifications on
   * the service keeps running after finish.
   */
  private void exitApp() {
    if (taskController != null) {
      taskController.stopAll();
    }
    if (downloadController != null) {
      downloadController.stopAll();
    }

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    boolean enableNotify = sp.getBoolean("updateNotify", true);
    if (!enableNotify) {
      Intent serviceIntent = new Intent(this, ServiceMain.class);
      stopService(serviceIntent);
      StatReporter.getInstance().stop();
    }

    finish();
  }

  /**
   * Runs only on KitKat devices and only until the flag below is set. When the configured download
   * path is neither a valid external path nor on secondary storage, it switches to the secondary
   * storage path and rescans on a new thread; the rescan receives the path that was read before
   * the switch.
   */
  private void syncFavoriteData() {
    if (!DeviceUtil.isKitKat()) {
      return;
    } else if (SettingsPrefs.getInstance().isDealAndroid44Sdcard(this)) {
      return;
    }

    String downloadPath = SettingsPrefs.getInstance().getDownloadAppPath();
    if (!ExternalStorageUtils.isValidExternalPath(downloadPath) &&
        !ExternalStorageUtils.isSecondaryStoragePath(this, downloadPath)) {
      String secondPath = ExternalStorageUtils.getSecondaryStoragePath(this);
      if (!TextUtils.isEmpty(secondPath)) {
        boolean setok = SettingsPrefs.getInstance().setDownloadAppPath(secondPath);
        if (setok) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              BookLibrary.getInstance().rescanFolders(downloadPath);
            }
          }).start();
        }
      }
    }

    // Set even when nothing was changed, so this check does not repeat on later launches.
    SettingsPrefs.getInstance().setDealAndroid44Sdcard(ActivityMain.this, true);
  }

  /**
   * A non-cancelable choice. Yes queues a sync for the current user id; No runs LogoutTask with
   * its progress dialog. onCreate shows this only for logged-in users who are not members.
   */
  private void showMergeFavDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.mergeFavTips));
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        int userId = UserSession.getInstance().getUserInfo().getUserId();
        ReadSyncManager.getInstance().enqueueByAction(userId);
      }
    });
    builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        new LogoutTask().executeTask();
      }
    });
    builder.show();
  }

  private void checkVersion() {
    LocalMangaScanner scanner = new LocalMangaScanner();
    // Both callback overloads lead to syncFavoriteData, so it runs after the scan whichever one
    // the scanner invokes.
    scanner.scan(true, this, new LocalMangaScanner.ScanCallback() {
      @Override
      public void onScanFinished() {
        syncFavoriteData();
      }

      @Override
      public void onScanFinished(boolean running) {
        syncFavoriteData();
      }
    }, null);
  }

  private void updateMessageTips() {
    int totalCount = UnreadCount.getInstance().getTotalCount();
    // The unread dot is shown only when the total unread count is above 0.
    topMessageTips.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Clears the avatar when logged out or when the URL is empty. Otherwise it builds a Fresco
   * controller that is handed the previous controller so it can be reused; it is also called on
   * logout through UserChangeReceiver.
   */
  private void updateAvatar() {
    String avatarUrl = UserSession.getInstance().getUserInfo().getAvatarUrl();
    if (!UserSession.getInstance().isLoggedIn() || TextUtils.isEmpty(avatarUrl)) {
      topAvatar.setImageURI((String) null);
    } else {
      AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
          .setOldController(topAvatar.getController())
          .setAutoPlayAnimations(true)
          .setUri(avatarUrl)
          .build();
      topAvatar.setController(controller);
    }
  }

  /**
   * Forwards window insets to the drawer and sizes the status bar background to the top inset, so
   * a top inset of 24 px gives it a height of 24 px.
   */
  @Override public void onInsetsChanged(int left, int top, int right, int bottom) {
    super.onInsetsChanged(left, top, right, bottom);

    if (drawerFragment != null) {
      drawerFragment.setInsets(left, top, right, bottom);
    }

    statusBarBackground.getLayoutParams().height = top;
    statusBarBackground.requestLayout();
  }

  @Override
  public void onVisibilityChanged(boolean visibility) {
    // Callback from FragmentRecommend.ScrollListener; it switches the toolbar between its two
    // looks.
    setSearchMode(visibility);
  }

  /**
   * True pairs the tinted status bar with ic_main_search and menu_simple; false pairs the untinted
   * bar with ic_search and menu_simple_light.
   */
  public void setSearchMode(boolean mode) {
    if (mode) {
      setStatusBarTint(true);
      actionButton.setImageResource(R.drawable.ic_main_search);
      menuButton.setImageResource(R.drawable.menu_simple);
    } else {
      setStatusBarTint(false);
      actionButton.setImageResource(R.drawable.ic_search);
      menuButton.setImageResource(R.drawable.menu_simple_light);
    }
  }

  /**
   * When either manager is running, a dialog with a checkbox appears, and tapping the message text
   * also toggles the box. OK with the box checked only finishes, leaving the managers running;
   * unchecked, it calls exitApp, which stops them. When neither manager is running, the
   * double-press rule applies instead.
   */
  public void confirmExit() {
    if ((taskController != null && taskController.isRunning()) ||
        (downloadController != null && downloadController.isRunning())) {
      View view = LayoutInflater.from(this).inflate(R.layout.checkdialog, null);
      TextView msg = (TextView) view.findViewById(R.id.msg);
      final CheckBox check = (CheckBox) view.findViewById(R.id.check);
      msg.setText(getString(R.string.exitDownloadingTips));
      msg.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          check.setChecked(!check.isChecked());
        }
      });

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(R.drawable.icon);
      builder.setTitle(getString(R.string.exitMsg));
      builder.setView(view);
      builder.setPositiveButton(getResources().getString(R.string.btnOk),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (check != null && check.isChecked()) {
                finish();
              } else {
                exitApp();
              }
            }
          });

      builder.setNegativeButton(getResources().getString(R.string.btnCancel), null);
      builder.show();
    } else {
      onExitPressed();
    }
  }

  @Override public void onBackPressed() {
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    } else {
      // The current page gets the first chance to consume the press; a true result stops further
      // handling.
      int index = viewPager.getCurrentItem();
      boolean stateChanged = false;
      if (pageFragments != null && pageFragments[index] != null) {
        stateChanged = pageFragments[index].handleBackPressed();
      }
      // popBackStackImmediate returns false on an empty back stack, so fragments such as the user
      // guide are removed before the exit confirmation.
      if (!stateChanged && !getSupportFragmentManager().popBackStackImmediate()) {
        confirmExit();
      }
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action: {
        // The event is sent before the search screen opens.
        new RecommendedGamesEvent().send();
        startActivity(new Intent(this, ActivitySearch.class));
        break;
      }
      case R.id.navigation_layout: {
        drawerLayout.openDrawer(Gravity.START);
        break;
      }
    }
  }

  /**
   * Order matters here: initCurrentTab must precede initViews because createTabView reads
   * currentTab, and the adapter must exist before initViews attaches it to the pager and creates
   * the tab views.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setSwipeEnabled(true);
    setStatusBarTint(true);
    setContentView(R.layout.act_main);

    initCurrentTab();
    mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
    drawerFragment = (FragmentMainDrawer) getSupportFragmentManager().findFragmentById(
        R.id.fragment_main_drawer);
    initViews();
    restorePageFragments();

    // Binding is asynchronous, so the download managers stay null until onServiceConnected runs.
    Intent intent = new Intent(this, ServiceMain.class);
    serviceConnector = new ServiceConnector();
    bindService(intent, serviceConnector, BIND_AUTO_CREATE);

    if (UserSession.getInstance().isLoggedIn() && !UserSession.getInstance().isMember()) {
      showMergeFavDialog();
    }

    // Only the launching intent's notification and task extras are handled here; swtofav is
    // covered by initCurrentTab.
    handleNotificationIntent(getIntent(), false);
    handleTaskIntent(getIntent());
    checkVersion();

    statsTracker = new AppUpdater();
    // The returned check is cancelled in onDestroy.
    statsTracker.checkUpdate(this, true);
    EventBus.getDefault().register(this);
    UserSession.getInstance().addListener(userChangeReceiver);
  }

  /**
   * References are cleared before unbinding because onServiceDisconnected is not called for an
   * explicit unbind.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (statsTracker != null) {
      statsTracker.cancelCheck();
      statsTracker = null;
    }

    if (serviceConnector != null) {
      serviceConnector.clearServiceRefs();
      unbindService(serviceConnector);
    }

    EventBus.getDefault().unregister(this);
    UserSession.getInstance().removeListener(userChangeReceiver);
  }

  /**
   * Marks the favorite tab only when the event is enabled and neither tab 0 nor tab 3 is current.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(MangaUpdateEvent event) {
    boolean enableToggle = event.getEnabled();
    if (enableToggle && currentTab != 0 && currentTab != 3) {
      tabImages[3].setImageResource(R.drawable.ic_main_favorite_default_sign);
    }
  }

  /**
   * UnreadCount is also posted as an event; each post refreshes the top dot.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onEventMessageUpdate(UnreadCount event) {
    updateMessageTips();
  }

  /**
   * Assumes page 3 is a FragmentFavorite. The mark appears only once that page exists and its list
   * is not empty, and not while tab 3 is current.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onFavoriteAddEvent(FavoriteAddedEvent event) {
    if (currentTab != 3 && pageFragments != null && pageFragments[3] != null &&
        !((FragmentFavorite) pageFragments[3]).isAdapterEmpty()) {
      tabImages[3].setImageResource(R.drawable.ic_main_favorite_default_sign);
    }
  }

  /**
   * A reused activity also handles the favorite-switch and open-drawer extras, which onCreate does
   * not read.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleNotificationIntent(intent, true);
    handleTaskIntent(intent);
    handleFavoriteIntent(intent);
    handleDrawerIntent(intent);
  }

  @Override protected void onPause() {
    super.onPause();
    StatReporter.onActivityStopped(this);
  }

  @Override protected void onResume() {
    super.onResume();
    StatReporter.onActivityStarted(this);

    ++resumeCount;
    // resumeCount equals 1 only on the first resume after creation, which forces the notice fetch.
    showNoticeIfNeeded(resumeCount == 1);
  }

  /**
   * Sticky, so a message posted before registration is still delivered. When ctrlType is above 0,
   * the positive button opens the control target and falls back to the isee text when the control
   * text is empty; otherwise only an isee button is shown.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onSystemMessageDialogEvent(MessageHolder event) {
    if (event != null && event.message != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(event.message.getTitle());
      builder.setMessage(event.message.getContent());
      if (event.message.getCtrlType() > 0) {
        String button = TextUtils.isEmpty(event.message.getCtrlText())
            ? getString(R.string.isee) : event.message.getCtrlText();
        builder.setPositiveButton(button, (dialog, which) -> {
          SpanLinkLauncher.open(ActivityMain.this, event.message.getCtrlType(),
              event.message.getCtrlParam());
        });
        builder.setNegativeButton(R.string.btnCancel, null);
      } else {
        builder.setPositiveButton(R.string.isee, null);
      }
      AlertDialog dialog = builder.create();
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
      // Removing the sticky event keeps it from being shown again on a later registration.
      EventBus.getDefault().removeStickyEvent(event);
    }
  }

  /**
   * An enabled VipChangedEvent forces the fetch regardless of the 24-hour window.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onVipEvent(VipChangedEvent event) {
    if (event.enabled) {
      showNoticeIfNeeded(true);
    }
  }

  /**
   * When the drawer closes on any tab except 1, the tinted bar is restored; on tab 1, the page's
   * search visibility decides the toolbar look.
   */
  private class DrawerListener extends DrawerLayout.SimpleDrawerListener {
    @Override public void onDrawerClosed(View drawerView) {
      if (currentTab != 1) {
        setStatusBarTint(true);
      } else {
        boolean visibility = false;
        if (pageFragments[currentTab] != null && pageFragments[currentTab].isSearchVisible()) {
          visibility = true;
        }
        setSearchMode(visibility);
      }
    }

    @Override public void onDrawerOpened(View drawerView) {
      setStatusBarTint(false);
    }
  }

  /**
   * Casts the binder to the service's provider interface and clears the service cache with true on
   * each connect.
   */
  class ServiceConnector implements ServiceConnection {
    public void clearServiceRefs() {
      taskController = null;
      downloadController = null;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
      DownloadContracts.ServiceProvider binder = (DownloadContracts.ServiceProvider) service;
      if (binder != null) {
        taskController = binder.getBookshelfManager();
        downloadController = binder.getDownloadManager();
        serviceSettings = binder.getStateListener();
        serviceSettings.clearCache(true);
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      clearServiceRefs();
    }
  }

  /**
   * On logout, only the avatar is refreshed.
   */
  private class UserChangeReceiver implements UserSession.LogoutListener {
    @Override
    public void onLogout() {
      updateAvatar();
    }
  }

  /**
   * The tag holds the page index set in createTabView. Tapping the current tab forwards to the
   * page as a reselect instead of switching.
   */
  private class TabClickListener implements View.OnClickListener {
    @Override public void onClick(View v) {
      int tabIndex = (Integer) v.getTag();
      if (tabIndex != viewPager.getCurrentItem()) {
        viewPager.setCurrentItem(tabIndex, true);
      } else {
        if (pageFragments != null && pageFragments[tabIndex] != null) {
          pageFragments[tabIndex].onTabReselected();
        }
      }
    }
  }

  /**
   * Cross-fades header views as the pager moves. Example: position 1 with offset 0.25 gives view 1
   * alpha 0.75 and view 2 alpha 0.25, while views 0 and 3 are hidden. Nothing changes while
   * tabViews[position] is null.
   */
  private class PageChangeListener implements ViewPager.OnPageChangeListener {
    @Override public void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {
      if (tabViews[position] != null) {
        tabViews[position].setVisibility(View.VISIBLE);
        tabViews[position].setAlpha(1f - positionOffset);

        if (position + 1 < 4 && tabViews[position + 1] != null) {
          tabViews[position + 1].setVisibility(View.VISIBLE);
          tabViews[position + 1].setAlpha(positionOffset);
        }

        for (int i = 0; i < 4; ++i) {
          if (i != position && i != position + 1 && tabViews[i] != null) {
            tabViews[i].setVisibility(View.INVISIBLE);
            tabViews[i].setAlpha(0f);
          }
        }
      }
    }

    /**
     * Icons are swapped before currentTab is updated, and the toolbar look follows the new page's
     * search visibility.
     */
    @Override public void onPageSelected(int position) {
      if (currentTab != position) {
        updateTabIcons(position);
        currentTab = position;
      }
      boolean searchVisibility = false;
      if (pageFragments[position] != null && pageFragments[position].isSearchVisible()) {
        searchVisibility = true;
      }
      setSearchMode(searchVisibility);

      // Visiting page 0 marks the tip as shown; the selected icon set above has already replaced
      // the sign icon.
      if (position == 0 && PickRecommendTip.shouldShowTip(ActivityMain.this)) {
        PickRecommendTip.markTipShown(ActivityMain.this);
      }
    }

    /**
     * Once scrolling settles, every header view is reset so that only the selected page's view is
     * visible, at full alpha.
     */
    @Override public void onPageScrollStateChanged(int state) {
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        int selectedItem = viewPager.getCurrentItem();
        for (int i = 0; i < 4; ++i) {
          if (tabViews[i] != null) {
            tabViews[i].setVisibility(i == selectedItem ? View.VISIBLE : View.INVISIBLE);
            tabViews[i].setAlpha(i == selectedItem ? 1f : 0f);
          }
        }
      }
    }
  }

  /**
   * Shows a progress dialog, then in the background calls DownloadSync.hasAnyItem, ignoring its
   * result, and requests a read sync before dismissing the dialog.
   */
  private class LogoutTask extends BaseAsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;

    @Override protected Void doInBackground(Void... params) {
      DownloadSync.hasAnyItem(ActivityMain.this);
      ReadSyncManager.getInstance().requestSync();
      return null;
    }

    /**
     * Chains to the base onPostExecute before dismissing the dialog.
     */
    protected void dismissProgress(Void result) {
      super.onPostExecute(result);

      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }

    @Override protected void onPostExecute(Void result) {
      dismissProgress(result);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();

      // Creates an indeterminate dialog the first time and reuses it afterwards.
      if (progressDialog == null) {
        progressDialog = ProgressDialog.show(ActivityMain.this, null,
            getString(R.string.please_waiting), true);
      } else {
        progressDialog.show();
      }
    }
  }

  private class MainPagerAdapter extends BaseFragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    /**
     * Lookup order: the cached array entry, then the fragment manager by tag, then the factory;
     * the result is cached so later calls return the same instance.
     */
    private Fragment getOrCreatePage(int pageIndex) {
      if (pageFragments[pageIndex] == null) {
        FragmentMainPage mainPage =
            (FragmentMainPage) getSupportFragmentManager().findFragmentByTag(
                mainPagerAdapter.getFragmentTag(pageIndex));
        if (mainPage == null) {
          mainPage = FragmentFactory.createPage(pageIndex);
        }
        pageFragments[pageIndex] = mainPage;
      }

      return pageFragments[pageIndex];
    }

    @Override public Fragment createFragment(int position) {
      Fragment fragment = getOrCreatePage(position);
      ensurePageView(position);
      return fragment;
    }

    /**
     * Builds "main_panel:<position>", for example "main_panel:2"; restorePageFragments and
     * getOrCreatePage depend on this exact format.
     */
    @Override public String getFragmentTag(int position) {
      StringBuilder sb = new StringBuilder();
      sb.append("main_panel");
      sb.append(":");
      sb.append(position);
      return sb.toString();
    }

    /**
     * Inflated against tabLayout without attaching, so the layout params are LinearLayout params
     * whose weight of 1 splits the bar evenly among the four tabs.
     */
    public View createTabView(int pageIndex) {
      View tabView = getLayoutInflater().inflate(R.layout.item_main_tab, tabLayout, false);
      tabImages[pageIndex] = (ImageView) tabView.findViewById(R.id.tab_image);
      // The selected icon is used only for currentTab, which is why initCurrentTab must run first.
      int resId = pageIndex == currentTab ? selectedTabIcons[pageIndex] : defaultTabIcons[pageIndex];
      tabImages[pageIndex].setImageResource(resId);

      // While the pick tip is pending, tab 0 shows the sign icon in place of either normal icon.
      if (pageIndex == 0 && PickRecommendTip.shouldShowTip(ActivityMain.this)) {
        tabImages[0].setImageResource(R.drawable.ic_main_first_default_sign);
      }

      RelativeLayout tabItem = (RelativeLayout) tabView.findViewById(R.id.tab_item);
      tabItem.setTag(pageIndex);
      tabItem.setOnClickListener(tabClickListener);

      ((LinearLayout.LayoutParams) tabView.getLayoutParams()).weight = 1f;

      return tabView;
    }

    /**
     * Fixed at 4 to match the size of every per-page array.
     */
    @Override public int getCount() {
      return 4;
    }
  }
}
