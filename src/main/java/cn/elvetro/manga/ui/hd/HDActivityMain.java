/*
 * Runs the tablet home screen: a four-page pager (recommendations, top list, categories and the
 * user's own manga) with a search box above it. onCreate builds and loads every page in initViews,
 * binds ServiceMain to get a download state listener, may prompt to merge favourites, starts a
 * local manga scan and an update check, and sets up feedback reply polling. onResume restarts the
 * recommendation auto-scroll, polls for feedback replies, re-attaches the current page and runs
 * the once-a-day profile fetch. onDestroy tears everything down through releaseViews. Tab 3
 * carries a flag that onUpdatedCount raises and onPageSelected clears.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.BaseAdapter;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.common.widget.ViewSearchBox;
import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.LocalMangaScanner;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.AppUpdater;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.ui.ViewSearchAutoComplete;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DeviceUtil;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.ExternalStorageUtils;
import cn.elvetro.manga.util.FeedbackSync;
import cn.elvetro.manga.util.FeedbackUtils;
import cn.elvetro.manga.util.ProfileFetcher;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

public class HDActivityMain extends BukaHDBaseActivity implements
		ViewBukaViewPager.PageSelectedListener, ViewSearchBox.SearchBoxListener, FeedbackSync.ReplyListener, HDViewUserManga.UpdateCountListener{
	private ViewBukaViewPager viewPager;
	private ViewSearchBox searchBox;
	
	private HDViewMainRecom recommendGrid;
	private SearchGridView topGrid;
	private HDViewCategoryGrid categoryGrid;
	private  HDViewUserManga myTab;
	private MangaServiceConnection serviceConnection;
	/**
	 * Set only in onServiceConnected, and set back to null by clearService on disconnect or
	 * release, so it is null until the asynchronous bind completes.
	 */
	private DownloadContracts.StateListener mangaService;

	
	private AppUpdater appUpdater;
	
	private FeedbackSync pagerHelper;
	
	private ProfileFetcher dailyTask; 
	/**
	 * Last orientation the pages were laid out for; onConfigurationChanged compares against it so
	 * columns are recomputed only on a real rotation.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	
	/**
	 * Set by onUpdatedCount. While it holds a nonzero count, later counts no longer mark tab
	 * 3. It is set back to 0 when the user selects page 3.
	 */
	private int pendingTab = 0;
	/**
	 * True while the tab 3 flag is shown; onPageSelected only clears the flag and pendingTab when
	 * this is set.
	 */
	private boolean pendingTabSwitch = false;
	
	/**
	 * OK opens HDActivityFeedbackConversation with the feedback type and conversation id as
	 * extras; Cancel has no listener, so it only closes the dialog.
	 */
	private AlertDialog buildFeedbackDialog(final int feedbackType, final String conversationId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(R.string.receiveDevReplyTip);
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent replyInfoIntent = new Intent(HDActivityMain.this, HDActivityFeedbackConversation.class);
				replyInfoIntent.putExtra("flag_feedback_type", feedbackType);
				replyInfoIntent.putExtra("flag_conversation_id", conversationId);
				startActivity(replyInfoIntent);
			}
		});
		builder.setNegativeButton(R.string.btnCancel, null);
		return builder.create();
	}
	
	/**
	 * The pages must be added and notifyPagesChanged called before handleIntent, so setCurrentPage
	 * has a page to select. The pages are loaded after that.
	 */
	private void initViews() {
		orientation = getResources().getConfiguration().orientation;
		
		recommendGrid = new HDViewMainRecom(this);
		recommendGrid.initView();

		topGrid = new SearchGridView(this);
		topGrid.init((BaseAdapter) null);

		categoryGrid = new HDViewCategoryGrid(this);
		categoryGrid.init((BaseAdapter) null);

		myTab = new HDViewUserManga(this);
		myTab.setActivity(this);
		myTab.initViews();
		myTab.setIHDViewUserManga(this);
		
		viewPager = (ViewBukaViewPager) findViewById(R.id.buka_viewPager);
		// 24dp is converted to pixels and used as left and right padding on the pager's top bar.
		int padding = DisplayUtil.dipToPx(24.0F, this);
		viewPager.init();
		View topbar = viewPager.findViewById(R.id.topbar);
		topbar.setPadding(padding, 0, padding, 0);
		viewPager.setIViewBukaViewPager(this);
		
        //设置viewpager offscreen limit
        viewPager.getViewPager().setOffscreenPageLimit(3);
		
		viewPager.addPage(getString(R.string.hd_main_recom), recommendGrid);
		viewPager.addPage(getString(R.string.hd_main_top), topGrid);
		viewPager.addPage(getString(R.string.hd_main_cate), categoryGrid);
		viewPager.addPage(getString(R.string.hd_main_my), myTab);
		viewPager.notifyPagesChanged();
		
		handleIntent(this.getIntent());
		
		myTab.refreshUserInfo();
		recommendGrid.refresh();
		topGrid.reload();
		categoryGrid.reload();
        
		searchBox = (ViewSearchBox)findViewById(R.id.searchBox);
		searchBox.init((ViewSearchAutoComplete)findViewById(R.id.searchTips), findViewById(R.id.searchTipsLayout), this);

		Intent it = new Intent(this, ServiceMain.class);
		serviceConnection = new MangaServiceConnection();
		// The bind is asynchronous; mangaService stays null until
		// MangaServiceConnection.onServiceConnected runs.
		bindService(it, serviceConnection, BIND_AUTO_CREATE);
		
		// Only a logged-in user who is not a member is asked to merge favourites.
		if(UserSession.getInstance().isLoggedIn() && !UserSession.getInstance().isMember()){
			showMergeFavDialog();
		}
		
		checkAppUpdate();
		
		appUpdater = new AppUpdater();
		appUpdater.checkUpdate(this, true);
		
		pagerHelper = new FeedbackSync(this);
		pagerHelper.setListener(this);
	}
	
	/**
	 * A page extra outside 0..3, including the -1 default when the extra is missing, falls back to
	 * 0; page 5, for example, opens the recommendations. For page 3 with page_extra "1", the user
	 * tab switches to its second item and opens the login page.
	 */
	private void handleIntent(Intent intent) {
		int page = intent.getIntExtra("page", -1);
		if (page > 3 || page < 0)
			page = 0;
		if(viewPager!=null)
			viewPager.setCurrentPage(page, false);
		if (page == 3) {
			//检测是否有触发用户登陆动作
			String page_extra = intent.getStringExtra("page_extra");
			if (page_extra != null && page_extra.equals("1")) {
				if(myTab != null){
					myTab.setCurrentItem(1);
					myTab.openLoginPage();
				}
			}
		}
		
		// The flags are written onto the held intent object, replacing any flags it had.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	}

	/**
	 * The service listener is cleared before unbinding so mangaService does not outlive the
	 * connection. Each release is null-checked, so a partly initialised activity still tears down.
	 */
	private void releaseViews() {
		if (serviceConnection != null) {
			serviceConnection.clearService();
			unbindService(serviceConnection);
		}

		if (appUpdater != null)
			appUpdater.cancelCheck();
		
		if(viewPager!=null)
			viewPager.release();
		
		if (searchBox != null)
			searchBox.release();
		
		if (recommendGrid != null)
			recommendGrid.release();;
		
		if (topGrid != null)
			topGrid.release();;

		if (categoryGrid != null)
			categoryGrid.release();

		if (myTab != null)
			myTab.release();
		
	    serviceConnection = null;
	    appUpdater = null;
	    viewPager = null;
	    searchBox = null;
		
	    recommendGrid = null;
	    topGrid = null;
	    myTab = null;
		categoryGrid =null;
	}
	
	/**
	 * The tab highlight and indicator follow the pager's current index, and the current page gets
	 * onAttached on every resume.
	 */
	private void updateCurrentPage(){
		if(viewPager!=null){
			ViewBukaViewPager.Page cp = viewPager.getCurrentPage();
			viewPager.getPagerTabber().setCurrentTab(viewPager.getCurrentPageIndex());
			viewPager.getPagerTabber().setIndicatorPosition(viewPager.getCurrentPageIndex());
			if(cp != null)
				cp.onAttached();	
		}
	}
	/**
	 * Runs only for a logged-in user. Math.abs also triggers a fetch if the clock went backwards.
	 * Example: a last check 25 hours ago gives 90,000,000 ms, which exceeds 86,400,000, so the
	 * profile is fetched and now is stored. The ProfileFetcher is created once and reused.
	 */
	private void checkDailyTask(){
		if(UserSession.getInstance().isLoggedIn()){			
			long now = System.currentTimeMillis();
			long lastCheckTime = SettingsPrefs.getInstance().getLastCheckUserAccountTime(this);
			//判断是否间隔超过一天
			if(Math.abs(lastCheckTime - now) > 24*60*60*1000){
				if(dailyTask == null){
					dailyTask = new ProfileFetcher(this);
				}
				dailyTask.fetchProfile();
				
				SettingsPrefs.getInstance().setLastCheckUserAccountTime(this, now);
			}
		}
	}
	
	private void moveToBack(){
		moveTaskToBack(false);
	}
	
	/**
	 * Casts the binder to DownloadContracts.ServiceProvider, takes its state listener and clears
	 * its cache with true as soon as it connects.
	 */
	class MangaServiceConnection implements ServiceConnection {
		public void clearService() {
			mangaService = null;
		}

		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			DownloadContracts.ServiceProvider sp = (DownloadContracts.ServiceProvider)binder;
			if (sp != null) {
				mangaService = sp.getStateListener();
				mangaService.clearCache(true);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			clearService();
		}

	}

	/**
	 * The dialog is not cancelable, so the user must pick. Yes queues a sync for the current user
	 * id; No runs MergeFavTask behind a progress dialog.
	 */
	private void showMergeFavDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.mergeFavTips));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				ReadSyncManager.getInstance().enqueueByAction(UserSession.getInstance().getUserInfo().getUserId());
			}
		});
		builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				new MergeFavTask().executeTask(new Void[0]);
			}
		});
		builder.show();
	}
	
	/**
	 * Shows an indeterminate progress dialog for the length of the background work. onPreExecute
	 * reuses the dialog if this task instance already created one.
	 */
	private class MergeFavTask extends BaseAsyncTask<Void, Void, Void>{
		
		private ProgressDialog progressDialog;
		protected Void doInBackground(Void... params) {
			DownloadSync.hasAnyItem(HDActivityMain.this);
			ReadSyncManager.getInstance().requestSync();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog!=null)
				progressDialog.dismiss();
		}
		
		protected void onPreExecute() {			
			super.onPreExecute();
			if(progressDialog==null)
				progressDialog = ProgressDialog.show(HDActivityMain.this, null, HDActivityMain.this.getString(R.string.please_waiting), true);
			else
				progressDialog.show();
		}		
	}
	
	/**
	 * Starts a local manga scan. Both callback variants lead to checkPromotion, whatever the scan
	 * result.
	 */
	private void checkAppUpdate(){
		new LocalMangaScanner().scan(true, this, new LocalMangaScanner.ScanCallback(){
			@Override
			public void onScanFinished() {
				checkPromotion();
			}
			@Override
			public void onScanFinished(boolean ok) {
				checkPromotion();
			}}, null);
	}
	
	/**
	 * Runs once on KitKat devices: the done flag is saved whether or not the path changed. The old
	 * downloadPath is captured before the setting changes, and that old folder is the one
	 * rescanned on a new thread.
	 */
	private void checkPromotion(){
		//下载路径检查只做一次
		if(DeviceUtil.isKitKat() && !SettingsPrefs.getInstance().isDealAndroid44Sdcard(HDActivityMain.this)){
			final String downloadPath = SettingsPrefs.getInstance().getDownloadAppPath();					
			// When the saved path is neither a valid external path nor on secondary storage, it is
			// pointed at secondary storage, if there is one. The rescan runs only if that setting was saved.
			if (ExternalStorageUtils.getSecondaryStoragePath(this) != null
					&& !ExternalStorageUtils.isValidExternalPath(downloadPath)
					&& !ExternalStorageUtils.isSecondaryStoragePath(this,downloadPath)) {
				//将下载路径指向第二sd卡，成功则触发扫描
				if(SettingsPrefs.getInstance().setDownloadAppPath(ExternalStorageUtils.getSecondaryStoragePath(this))){							
					//异步触发书籍扫描
					new Thread(
						new Runnable() {
							@Override
							public void run() {
								BookLibrary.getInstance().rescanFolders(downloadPath);
							}  
					
					}).start();
				}
			}
			SettingsPrefs.getInstance().setDealAndroid44Sdcard(this, true);
		}
	}
	
	@Override
	public void onPageSelected(int page) {
		//切到我的页面后清除提示标记
		if(page==3 && pendingTabSwitch){
			viewPager.getPagerTabber().setUpFlagVisible(3, false);
			pendingTabSwitch = false;
			pendingTab = 0;
		}
	}

	@Override
	public void onDevReplies(Conversation coversation, List<DevReply> replies) {
		if(coversation!=null && replies!=null && replies.size()>0){
			Reply first = coversation.getReplyList().get(0);
			String content = first.getContent();			
			int tag = FeedbackUtils.getFeedbackTagType(this, content);

			AlertDialog dialog = buildFeedbackDialog(tag, coversation.getId());
			dialog.show();
		}
	}

	@Override
	public void onSearch(String keyWord) {
		// The keyboard is hidden before launching the results screen so it does not stay over it.
		searchBox.hideKeyboard();
		Intent intent = new Intent(this, HDActivitySearchResult.class);
		intent.putExtra("searchKeyWord", keyWord);
		
		this.startActivity(intent);
		
	}

	@Override
	public void onUpdatedCount(int count) {
		if(pendingTab==0 && viewPager!=null && viewPager.getViewPager().getCurrentItem()!=3){
			viewPager.getPagerTabber().setUpFlagVisible(3, true);
			pendingTab = count;
			pendingTabSwitch = true;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(myTab!=null)
			myTab.handleActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {
    	if(searchBox.isTipsShowing()){
    		searchBox.hideTips();
    	}
    	else
        moveToBack();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        // Only a real orientation change resizes the search box and recomputes each grid's column
        // count from resources.
        if (orientation != newConfig.orientation) {
        	searchBox.adjustLayout();
        	recommendGrid.updateGridColumns();
        	topGrid.setNumColumns(getResources().getInteger(R.integer.hd_manga_grid_num_columns));
        	categoryGrid.setNumColumns(getResources().getInteger(R.integer.hd_category_grid_num_columns));
        	myTab.updateColumns();
            orientation = newConfig.orientation;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);	
        setContentView(R.layout.hd_act_main);
        
        initViews();
	}
			
	@Override
	protected void onDestroy() {
		
		// Views and the service binding are released before super.onDestroy.
		releaseViews();
		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
		// After the page extras are handled, extra_task 101 also opens the login screen.
		int task = intent.getIntExtra("extra_task", 0);
		switch(task){
		case 101:
			Intent login = new Intent(this, HDActivityLogin.class);
			startActivity(login);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(recommendGrid!=null)
			recommendGrid.startAutoScroll();
		
		// Any developer replies found here arrive later through onDevReplies.
		pagerHelper.checkReplies();
		
		//更新Tab	
		updateCurrentPage();
		
		//检测日常任务，目前为刷新用户帐户信息
		checkDailyTask();
	}

	@Override
	protected void onStop() {
		// Pairs with startAutoScroll in onResume, so the banner scrolls only while the activity is
		// visible.
		super.onStop();
		if(recommendGrid!=null)
			recommendGrid.stopAutoScroll();
	}
}
