/*
 * Builds a four-tab page inside a RelativeLayout: tab 0 shows favoriteGrid, 1 downloadGrid, 2
 * historyGrid and 3 localGrid, and onTabSelected switches between them when the tabbar reports a
 * change. initViews must run first: it inflates the layout, wires each grid to its data provider
 * and callbacks, and registers listeners with ReadSyncManager and UserSession, which release
 * removes again. Favorite loads go through loadMangaList, which stamps loadToken so that only the
 * newest LoadCallback acts. Depending on its mode, a finished load may show an empty tip, request
 * a remote sync, or start a ChapterBatchLoader over the grid's manga ids. Sync results come back
 * through FavorCallback and SyncCallback, which reload or patch favoriteGrid.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.common.widget.ViewPagerTabbar;
import cn.elvetro.common.widget.ViewSwitchPagerTabbar;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.BitmapDownloader;
import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.logic.ChapterBatchLoader;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.UserMangaItem;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.UserMangaRecord;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.Md5Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as a pager page (getView returns itself, and onAttached and onSelectedChanged trigger
 * refreshes) and as the tabbar's listener; most public methods assume initViews has already run.
 */
public class HDViewUserManga extends RelativeLayout implements
		View.OnClickListener, ViewBukaViewPager.Page, ViewPagerTabbar.TabChangeListener {

    /**
     * Receives the number of items flagged with updates after a favorite load finishes; it is
     * called only when that number is above zero.
     */
    public interface UpdateCountListener{
        public void onUpdatedCount(int updateCount);
    }
	
	/**
	 * Carries the token and mode of one favorite load. Mode 0 only updates the count and tips.
	 * Mode 1 also reports the ids and asks for a sync: a remote sync when logged in, a chapter
	 * batch otherwise. Mode 2 starts a forced chapter batch sync when there are favorites.
	 */
	class LoadCallback implements HDViewAsyncBaseGrid.AsyncGridListener {
		long loadTokenValue;
		int loadMode;
		LoadCallback(long loadTokenValue,int loadmode){
			this.loadTokenValue = loadTokenValue;
			this.loadMode = loadmode;
		}
		@Override
		public void onLoadStart() {
			// Tips are shared by all tabs, so each grid callback touches them only while its own
			// tab is showing.
			if(currentTab == 0)
				hideTips();
		}

		@Override
		public void onFinish() {
			// Results of a load that has since been superseded are ignored
			if (this.loadTokenValue != loadToken)
				return;
			// release nulls favoriteGrid, so a load that finishes afterwards does nothing.
			if(favoriteGrid !=null){
			    favorCount = favoriteGrid.getMangaCount();
			    updateFavorNum(favorCount);
			    
			    // updatedCount was just recomputed by MangaListProvider.getData; the history
			    // grid's provider writes the same field.
			    if(updatedCount > 0 && listener!=null)
			        listener.onUpdatedCount(updatedCount);
			    
			    if(loadMode == 0){
					if(currentTab == 0 && favorCount == 0){
						showTips(getContext().getString(R.string.FavEmptyTips));
					}
				}
				else if(loadMode == 2){
					if(favorCount > 0)
						syncFavors(true);
					else if(currentTab == 0){
						showTips(getContext().getString(R.string.FavEmptyTips));
					}
				}
				else if(loadMode == 1){
					// Mode 1 comes from refreshCurrent on tab 0 through loadDownloadPage, that is
					// on attach and on a delayed refresh.
					StatEvents.reportFavList(favoriteGrid.getMangaIds(),getContext());
					if(UserSession.getInstance().isLoggedIn()){
						// With an empty grid, onAttached is called on favoriteGrid before the sync
						// request; the reply later arrives in FavorCallback.onSyncResult.
						if(favorCount == 0){
							favoriteGrid.onAttached();
						}
						ReadSyncManager.getInstance().requestSync();
					}
					else{
						// When signed out, only the chapter batch sync runs, and it is forced past
						// the five-minute limit.
						if(favorCount > 0)
							syncFavors(true);
						else if(currentTab == 0){
							showTips(getContext().getString(R.string.FavEmptyTips));
						}
					}
				}
			}
		}

		@Override
		public void onEmpty() {
			
		}
	}
	
	/**
	 * Reacts to ReadSyncManager and is registered in initViews. Each result is posted to handler,
	 * and the Runnable checks favoriteGrid again because release may null it between post and run.
	 * Once release nulls handler, later results are dropped.
	 */
	class FavorCallback implements ReadSyncManager.SyncListener{

		@Override
		public void onSyncStateChanged(boolean syncing) {
		}

		@Override
		public void onSyncResult(final int code, final String message,final boolean fromNetwork) {
			if(handler != null){
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(favoriteGrid != null){
							favoriteGrid.onRetry();
							
							// A success from the network reloads favorites in mode 2, which then
							// forces a chapter sync. A success not from the network only asks for
							// a chapter sync, which syncFavors may skip under its five-minute
							// limit.
							if(code == 0){
                                if(fromNetwork)
                                    loadMangaList(2);
                                else
                                    syncFavors(false);
                            }
							else{
								// On failure, showLoadingState(0) is applied only when the grid
								// holds no manga; a grid with items keeps them.
								if(favoriteGrid.getMangaCount() == 0){
									favoriteGrid.showLoadingState(0);
								}
							}
						}
					}});
			}
		}

		@Override
		public void onRecordsUpdated(final SparseArray<BookshelfItem> records) {
			if(handler != null){
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(favoriteGrid != null){
							// Merges the last-update chapters into the existing items and redraws
							// without a full reload, then refreshes the count label.
							favoriteGrid.putLastUpChapters(records);
							favoriteGrid.notifyDataChanged();
							updateFavorNum(favoriteGrid.getMangaCount());							
						}
					}});
			}
		}

		@Override
		public void onRecordsRemoved(List<Integer> mangaIds) {
			
		}

        @Override
        public void onRecordsChanged(SparseArray<UserMangaRecord> records) {
            
        }
	}
	
	/**
	 * Listens to the ChapterBatchLoader started by syncFavors; clearing syncing here is what lets
	 * the next syncFavors call proceed.
	 */
	class SyncCallback implements ChapterBatchLoader.BatchListener{
		@Override
		public void onStart() {
			syncing = true;
		}

		@Override
		public void onResult(SparseArray<MangaHistoryTable.HistoryItem> result) {}

		@Override
		public void onFinished(int numSuccess,int numLoaded,boolean hasUpdate) {
			syncing = false;
			
			// The throttle clock advances only when every loaded item succeeded. For example, 10
			// of 10 sets lastSyncTime to the nowTime captured when the sync began, while 9 of 10
			// or 0 of 0 leaves the earlier value in place.
			if(numSuccess > 0 && numSuccess == numLoaded){
				lastSyncTime = nowTime;
			}
			
		    if (favoriteGrid != null)
		    {
		        // A mode 0 reload only refreshes items, count and tips, so it cannot start another
		        // batch sync.
		        if (hasUpdate)
		            loadMangaList(0);
		    }
		}

		@Override
		public void onPartialResult(SparseArray<MangaHistoryTable.HistoryItem> historyList) {
            // Partial results are shown as they arrive rather than waiting for onFinished.
            if (favoriteGrid != null) {
                favoriteGrid.putHistoryUpChapters(historyList);
                favoriteGrid.notifyDataChanged();
            }
		}
	}
	
	/**
	 * Supplies a grid's items from MangaHistoryTable when the grid refreshes: source 0 reads
	 * queryCollectedSorted and any other value reads queryUnreadSorted. It returns null when the
	 * table fails to init or the query returns null, and an empty list when there are no rows.
	 */
	class MangaListProvider implements HDViewUserMangaGrid.MangaDataProvider{
		int source = 0;
		
	    public MangaListProvider(int source) {
	        this.source = source;
        }
	    
		@Override
		public Object getData() {
		    // Reset before counting. Both providers share this field, so the grid that loaded last
		    // decides the value LoadCallback reports.
		    updatedCount = 0;
		    
			ArrayList<UserMangaItem> mangaLst = null;
			MangaHistoryTable db = new MangaHistoryTable();
			if(db.init(getContext())){
				MangaHistoryTable.HistoryItem[] items = null;
				if(source == 0)
					items = db.queryCollectedSorted();
				else
					items = db.queryUnreadSorted();
							
				if(items != null ){
					mangaLst = new ArrayList<UserMangaItem>();
					Context context = getContext();
					for(MangaHistoryTable.HistoryItem item : items){
						// The chapter name passes through UnitFormatter.formatUnitIfEmpty and the
						// logo URL through ImagePathUtil.normalizeImagePath; an empty string fills
						// the sixth argument.
						UserMangaItem mi = new UserMangaItem(item.mangaId,item.status,item.latestChapterId,
						        UnitFormatter.formatUnitIfEmpty(context,item.latestChapterName,item.latestChapterId),item.mangaName,"",ImagePathUtil.normalizeImagePath(item.logoUrl),item.hasUpdate);
						mangaLst.add(mi);
						if (item.hasUpdate)
						    updatedCount++;
						}
				}
				// The table is opened and released on every call, and release is reached only when
				// init succeeded.
				db.release();
			}
			
			return mangaLst;
		}
		
	}
	
	class HistoryGridCallback implements HDViewAsyncBaseGrid.AsyncGridListener {
		@Override
		public void onLoadStart() {
			if(currentTab == 2)
				hideTips();
		}

		@Override
		public void onFinish() {
			// Only the visible history tab gets the empty tip; loads on hidden tabs leave the tips
			// alone.
			if( currentTab == 2 && historyGrid != null){
				if(historyGrid.getMangaCount() == 0){
					showTips(getContext().getString(R.string.HisEmptyTips));
				}
			}
		}

		@Override
		public void onEmpty() {
            
		}
	}
	
	class LocalGridCallback implements HDViewAsyncBaseGrid.AsyncGridListener{
		@Override
		public void onLoadStart() {
			if(currentTab == 3)
				hideTips();
			
		}

		@Override
		public void onFinish() {
			// The tip depends on the directory set configured in SettingsPrefs, not on how many
			// items the grid loaded; a null or empty set shows it.
			Set<String> dirs = SettingsPrefs.getInstance().getLocalMangaDirs();
			if(currentTab == 3 && (dirs == null || dirs.isEmpty())){
				showTips(getContext().getString(R.string.hd_local_manga_dir_none));
			}
			
		}

		@Override
		public void onEmpty() {
			
		}
	}
		
	/**
	 * Handles a row picked in the long-press dialogs. position holds the manga id passed by the
	 * caller, not a list index. In mode 0 (from showHistoryMenu), row 1 removes the favorite. In
	 * mode 2 (from showFavorMenu), row 1 opens the clear confirmation and row 2 deletes the
	 * history record.
	 */
	private class ItemMenuListener implements DialogInterface.OnClickListener{
	    private int menuMode = 0;
	    private int position = 0;
	    private String mangaName = null;
	    
	    public ItemMenuListener(int mode, int clickPosition,String mangaName){
	    	this.menuMode = mode;
	        this.position = clickPosition;
	        this.mangaName = mangaName;
	    }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            
            switch(which){
            case 0:{
                openMangaDetail(this.position,this.mangaName);
                break;
            }
            case 1:{
            	if(menuMode == 0)
            		removeFavor(this.position);
            	else
            		showClearConfirm();
            	break;
            }
            case 2:{
            	deleteLocalRecord(this.position);
            	break;
            }
            default:
            	break;
            }
        }
	}
	
	/**
	 * Asks before acting, and the dialog cannot be dismissed by back; the positive button runs
	 * deleteLocalRecord(0), which then reloads the history grid.
	 */
	private void showClearConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(R.string.FavClearTips);
        builder.setCancelable(false);
        builder.setPositiveButton(getContext().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                deleteLocalRecord(0);
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

	/**
	 * Mode 0 is set on favoriteGrid and opens showHistoryMenu; mode 2 is set on historyGrid and
	 * opens showFavorMenu. Returning true, which happens only when an item exists, consumes the
	 * press so no ordinary click follows.
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener{
	    private int longClickMode = 0;
	    
	    public ItemLongClickListener(int mode){
	        this.longClickMode = mode;
	    }
	    
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
            boolean eat = false;
            
            Object o = parent.getItemAtPosition(position);
            if(o!=null){
                UserMangaItem mi = (UserMangaItem) o;
                if(longClickMode == 0)
                    showHistoryMenu(mi);
                else
                    showFavorMenu(mi);
                eat = true;
            }
            return eat;
        }
	}
	
    /**
     * Shared by favoriteGrid and historyGrid; opens the detail screen with the item's manga id and
     * name.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object o = parent.getItemAtPosition(position);
            if(o!=null){
                UserMangaItem mi = (UserMangaItem) o;
                openMangaDetail(mi.mangaId,mi.name);
            }
        }
    }
	
    /**
     * Only logout is handled here; it resets the header to the signed-out picture and title.
     */
    class LoginStateCallback implements UserSession.LogoutListener{

        @Override
        public void onLogout() {
            refreshUserInfo();
        }
        
    }
    
	private HistoryGridCallback historyCallback = new HistoryGridCallback();
	private LocalGridCallback localCallback = new LocalGridCallback();	
	/**
	 * Index of the visible tab, matching the order in which initViews adds tabs: 0 favoriteGrid, 1
	 * downloadGrid, 2 historyGrid, 3 localGrid. Grid callbacks compare against it before touching
	 * tips.
	 */
	private int currentTab = 0;
	
	private ItemClickListener itemClickListener = new ItemClickListener();
	
	private TextView tipsView;
	private ViewSwitchPagerTabbar tabbar;
	private HDViewUserMangaGrid favoriteGrid;
	private HDViewUserMangaGrid historyGrid;
	private HDViewUserDownloadGrid downloadGrid;
	private HDViewLocalMangaGrid localGrid;
	private LinearLayout userInfoLayout;
	private ImageView userHead;
	private TextView userName;
	private TextView favorNumView;
	private LinearLayout settingLayout;
	private LinearLayout addLayout;
	
	/**
	 * Number of items flagged hasUpdate in the most recent MangaListProvider load.
	 */
	private int updatedCount = 0;
	/**
	 * Created in initViews and nulled in release; FavorCallback posts through it and drops results
	 * while it is null.
	 */
	private Handler handler;
	private BitmapDownloader imageLoader;
	private SyncCallback syncListener = new SyncCallback();
	/**
	 * True while a ChapterBatchLoader run is in progress: syncFavors sets it before starting,
	 * SyncCallback.onStart sets it too, and onFinished clears it.
	 */
	private boolean syncing;
	private FavorCallback favorListener;
	private ChapterBatchLoader syncTask;
	/**
	 * Millisecond timestamp of the newest loadMangaList call; a LoadCallback holding any other
	 * token ignores its own finish.
	 */
	private long loadToken;
	private int favorCount;
	/**
	 * elapsedRealtime at the start of the last fully successful batch sync. 0 means there has been
	 * none yet, which lets syncFavors run.
	 */
	private long lastSyncTime = 0;
	/**
	 * elapsedRealtime captured when syncFavors last started a sync; it is copied to lastSyncTime
	 * on full success.
	 */
	private long nowTime = 0;
	private Runnable refreshRunnable;
	/**
	 * Kept apart from handler: refreshDelayed uses it, and release never nulls it.
	 */
	private Handler uiHandler = new Handler();
	private Activity activity;
	private LoginStateCallback loginListener = new LoginStateCallback();
	
	private UpdateCountListener listener;

	/**
	 * Only calls the super constructor; initViews, and setActivity for directory selection, must
	 * be called before the page is usable.
	 */
	public HDViewUserManga(Context context) {
		super(context);
	}
	
	/**
	 * Request code 10 is the one handleActivityResult matches; nothing happens until setActivity
	 * has supplied an activity.
	 */
	private void openDirectorySelect(View v) {
		if(activity != null)
			activity.startActivityForResult(new Intent(getContext(),HDActivitySelectDirectory.class), 10);
	}

	private void openSetting(View pages) {
    	Intent intent = new Intent(getContext(),HDActivitySetting.class);
    	getContext().startActivity(intent);		
	}


	private void hideTips() {
		if(tipsView != null && tipsView.getVisibility() == View.VISIBLE)
			tipsView.setVisibility(View.GONE);
	}
	
	private void openUserCenter(View v) {
		if(UserSession.getInstance().isLoggedIn()){
            Intent intent = new Intent(getContext(),HDActivityUserCenter.class);
            getContext().startActivity(intent);
		}
		else{
			Intent intent = new Intent(getContext(),HDActivityLogin.class);
			getContext().startActivity(intent);
		}		
	}

	/**
	 * For request code 10 with RESULT_OK, passes the result_path extra to localGrid.removeEntry,
	 * skipping an empty or null path.
	 */
	public void handleActivityResult(int requestCode, int resultCode,Intent data) {
		switch(requestCode){
		case 10:{
			if(resultCode == Activity.RESULT_OK){
				String mangaDirPath = data.getStringExtra("result_path");
				if(!TextUtils.isEmpty(mangaDirPath) && localGrid != null){
					localGrid.removeEntry(mangaDirPath);
				}
			}
			break;
		}
		}
	}
	
	/**
	 * Opens the login screen (the account screen once signed in).
	 */
	public void openLoginPage() {
		openUserCenter(null);
	}

	public void setActivity(Activity being) {
		this.activity = being;
	}

	private void openMangaDetail(int mangaId, String name) {
		Intent intent = new Intent(getContext(), HDActivityMangaDetail.class);
		intent.putExtra("mid", mangaId);
		intent.putExtra("mname", name);
		getContext().startActivity(intent);
	}

	/**
	 * mid is a manga id. The grid and count change only when DownloadSync reports that the removal
	 * succeeded; an emptied grid shows the tip if tab 0 is visible.
	 */
	private void removeFavor(int mid) {
		boolean deleted = DownloadSync.removeItemAndSync(getContext(), mid, true);
		if(deleted){
			favoriteGrid.removeManga(mid);
			favoriteGrid.notifyDataChanged();
			int nCount = favoriteGrid.getMangaCount();
			updateFavorNum(nCount);
			if(currentTab == 0 && nCount == 0)
				showTips(getContext().getString(R.string.FavEmptyTips));
		}
	}

	/**
	 * Removes the record with this manga id from the local table, then reloads the history grid
	 * whether or not the table opened.
	 */
	private void deleteLocalRecord(int mid) {
		MangaHistoryTable db = new MangaHistoryTable();
		if(db.init(getContext())){
			db.removeHistory(mid);
			db.release();
		}
		
		loadHistoryPage();
	}

	/**
	 * Three rows, handled by ItemMenuListener in mode 2: index 0 opens details, 1 opens the clear
	 * confirmation and 2 deletes the record.
	 */
	public void showFavorMenu(UserMangaItem mi) {		
        String[] menu = new String[3];
        menu[0] = getContext().getString(R.string.historyChapter);
        menu[1] = getContext().getString(R.string.FavClear);
        menu[2] = getContext().getString(R.string.FavRemove);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mi.name);
        builder.setItems(menu, new ItemMenuListener(2,mi.mangaId,mi.name));
        builder.setCancelable(true);
        builder.setNegativeButton(getContext().getString(R.string.historyMenuCancel), null);
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
	}

	/**
	 * Two rows, handled by ItemMenuListener in mode 0: index 0 opens details and 1 removes the
	 * favorite.
	 */
	public void showHistoryMenu(UserMangaItem mi) {
		String[] menu = new String[2];
        menu[0] = getContext().getString(R.string.historyChapter);
        menu[1] = getContext().getString(R.string.FavRemove);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mi.name);        
        builder.setItems(menu, new ItemMenuListener(0,mi.mangaId,mi.name));
        builder.setCancelable(true);
        builder.setNegativeButton(getContext().getString(R.string.historyMenuCancel), null);
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
		
	}
	
	/**
	 * Shows the text in the tip view shared by all tabs; hideTips hides it again.
	 */
	private void showTips(String tips) {
		if(tipsView != null){
			tipsView.setVisibility(View.VISIBLE);
			tipsView.setText(tips);
		}		
	}
	
	/**
	 * Starts a ChapterBatchLoader over favoriteGrid's manga ids unless one is already running.
	 * Unforced calls are throttled: with lastSyncTime at 100000 ms and now at 250000 ms, the gap
	 * of 150000 is under 300000, so nothing starts. Forced calls, or a lastSyncTime of zero, start
	 * whenever no sync is running. Any previous task is cancelled, and syncing is set before the
	 * background load starts.
	 */
	private void syncFavors(boolean bForceStartSync) {
		if(!syncing){
			nowTime = SystemClock.elapsedRealtime();
			
			//After this much time from last sync, release this limit, sync anyway
			final long interSyncTime = 5 * 60 * 1000;
			if(bForceStartSync || (lastSyncTime == 0)|| (Math.abs(nowTime - lastSyncTime) >= interSyncTime)){
				if(syncTask!=null)
					syncTask.cancelLoad(true);
				
				syncing = true;
				syncTask = new ChapterBatchLoader(getContext().getApplicationContext());
				syncTask.setListener(syncListener);
				syncTask.loadInBackground(favoriteGrid.getMangaIds());
			}
		}
	}
	
	/**
	 * A negative count hides the label; zero and above show it through the userFavorNum format.
	 */
	private void updateFavorNum(int num) {
		if(favorNumView != null){
			if(num < 0)
				favorNumView.setVisibility(View.GONE);
			else{
				favorNumView.setVisibility(View.VISIBLE);
				favorNumView.setText(getContext().getString(R.string.userFavorNum, num));
			}
		}
	}
	
    /**
     * Each call replaces loadToken, so any earlier LoadCallback that is still pending does nothing
     * when it finishes.
     */
    public void loadMangaList(int loadMode) {
        loadToken = System.currentTimeMillis();
        setLoadCallback(new LoadCallback(loadToken,loadMode));
    }

    /**
     * Calls onRetry before refresh; does nothing before initViews or after release.
     */
    public void setLoadCallback(HDViewAsyncBaseGrid.AsyncGridListener callback) {
        if(favoriteGrid != null){
            favoriteGrid.onRetry();
            favoriteGrid.refresh(callback);
        }
    }
	
	@Override
	public void onTabSelected(int currentGroup, int currentPage) {
		// Ignores reselecting the current tab, and calls made before initViews or after release,
		// when the grids are null.
		if (currentTab != currentPage && favoriteGrid!=null && historyGrid!=null) {
			currentTab = currentPage;
			
			hideTips();
			historyGrid.setVisibility(View.GONE);
			favoriteGrid.setVisibility(View.GONE);
			// All four grids are hidden and the download grid is deselected first, so exactly one
			// grid is shown afterwards and only the download tab selects it again.
			downloadGrid.setVisibility(View.GONE);
			localGrid.setVisibility(View.GONE);
			
			downloadGrid.onSelectedChanged(false);
			
            if (currentTab == 3) {
                localGrid.setVisibility(View.VISIBLE);
                loadLocalPage();
                
                // The local tab swaps the setting button for the add-directory button; every other
                // tab restores the setting button.
                settingLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);
            } else {
                if (currentTab == 2) {
                    historyGrid.setVisibility(View.VISIBLE);
                    loadHistoryPage();
                } else if (currentTab == 1) {
                    downloadGrid.onSelectedChanged(true);
                    downloadGrid.setVisibility(View.VISIBLE);
                    loadDownloadList();
                } else {

                    favoriteGrid.setVisibility(View.VISIBLE);
                    // Switching to tab 0 loads in mode 0, while refreshCurrent on tab 0 uses mode
                    // 1.
                    loadFavorPage();
                }

                settingLayout.setVisibility(View.VISIBLE);
                addLayout.setVisibility(View.GONE);
		    }
		}
	}

	public void loadFavorPage() {
		loadMangaList(0);
	}
	
	public void loadHistoryPage(){
		if(historyGrid != null)
			historyGrid.refresh(historyCallback);
	}
	
	public void loadLocalPage(){
	    if(localGrid!=null)
	        localGrid.refresh(localCallback);
	}
	
	public void loadDownloadPage(){
	    loadMangaList(1);
	}
	
	public void loadDownloadList(){
	    if(downloadGrid!=null)
	        downloadGrid.onAttached();
	}

	/**
	 * Shows the collected count read straight from the table; if init fails, the label shows 0.
	 */
	public void updateHistoryCount(){
		int nCount = 0;
		MangaHistoryTable db = new MangaHistoryTable();
		if(db.init(this.getContext())){
			nCount = db.countCollected();
			db.release();
		}
		updateFavorNum(nCount);
	}

	@Override
	public void onAttached() {
        refreshCurrent();
	}
	
	/**
	 * Refreshes only the visible tab. Tabs 1 and 2 also update the count label from the table,
	 * because favoriteGrid is not reloaded there; tab 0 goes through loadDownloadPage, which is a
	 * mode 1 favorite load.
	 */
	public void refreshCurrent(){
        if (currentTab == 3) {
            loadLocalPage();
        } else if (currentTab == 2) {
            updateHistoryCount();
            loadHistoryPage();
        } else if (currentTab == 1) {
            updateHistoryCount();
            loadDownloadList();
        } else {
            loadDownloadPage();
        }
	}
	
	/**
	 * Needs initViews to have run, since it uses userName, userHead and imageLoader. When logged
	 * in, the head picture is stored under the user's directory as the MD5 of its URL plus .jpg
	 * and delivered to HeadImageCallback.
	 */
	public void refreshUserInfo(){
        if (UserSession.getInstance().isLoggedIn()) {
            userName.setText(UserSession.getInstance().getUserInfo().getUserName());
            
            String headPath = AppPaths.getUserDir(UserSession.getInstance().getUserInfo().getUserId()) + Md5Util.md5(UserSession.getInstance().getUserInfo().getHeadUrl()) + ".jpg";
            imageLoader.enqueue("",UserSession.getInstance().getUserInfo().getHeadUrl(),headPath, true);
        } else {
            userHead.setImageResource(R.drawable.hd_def_proimg);
            userName.setText(R.string.loginTitle);
        }
	}

	/**
	 * Selecting the page refreshes it after 500 ms; deselecting only turns off the download grid's
	 * selection.
	 */
	@Override
	public void onSelectedChanged(boolean selected) {
		if (selected) {
			if(currentTab == 1 && downloadGrid!=null)
			    downloadGrid.onSelectedChanged(true);
			
			refreshDelayed(500);
		} else {
		    if(downloadGrid!=null)
		        downloadGrid.onSelectedChanged(false);
		}
	}
	
	/**
	 * Cancels any pending refresh before posting a new one, so several calls within the delay
	 * collapse into one refreshCurrent, run the given number of milliseconds after the last call.
	 */
	public void refreshDelayed(int delay){
		if(refreshRunnable != null){
			uiHandler.removeCallbacks(refreshRunnable);
		}
		
		refreshRunnable = new Runnable() {
			
			@Override
			public void run() {
				refreshCurrent();
			}
		};
		
		uiHandler.postDelayed(refreshRunnable, delay);
	}

	@Override
	public View getView() {
		return this;
	}
	
	/**
	 * Only indices 1 to 3 are passed on; 0 and values out of range are ignored.
	 */
	public void setCurrentItem(int tabIndex){
	    if(tabIndex > 0 && tabIndex <= 3 && tabbar!=null)
	        tabbar.setCurrentTab(tabIndex);
	}
	
	/**
	 * Undoes initViews: releases the tabbar and the grids, unregisters both listeners, and cancels
	 * a running sync after detaching its listener.
	 */
	public void release() {
		if(tabbar!=null)
			tabbar.release();
		if(favoriteGrid!=null)
			favoriteGrid.release();
		if(historyGrid!=null)
			historyGrid.release();
		if(downloadGrid!=null)
		    downloadGrid.release();
		if(localGrid!=null)
		    localGrid.release();

		if(favorListener!=null)
			ReadSyncManager.getInstance().removeListener(favorListener);
		favorListener = null;
		
		if(syncTask!=null){
			syncTask.cancelLoad(true);
			syncTask.setListener((ChapterBatchLoader.BatchListener) null);
			syncTask = null;
		}

		favoriteGrid = null;
		historyGrid = null;	
		tabbar = null;
		handler = null;
		listener = null;
		activity = null;
		
		UserSession.getInstance().removeListener(loginListener);		
	}

	public void initViews() {
		// Inflates with attach set to true, so the findViewById lookups below resolve inside this
		// view.
		LayoutInflater.from(getContext()).inflate(R.layout.hd_view_user_manga, this, true);
		
        tipsView = (TextView) findViewById(R.id.tips);
        
        tabbar = (ViewSwitchPagerTabbar) findViewById(R.id.tabbar);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        // Width in dp of the shorter side. For example, 1200 px at 240 dpi gives 800 dp and keeps
        // the default tab width, while 800 px at 213 dpi gives 600 dp, which is under 720, so tabs
        // get width 70.
        int screenDp = w*160/dm.densityDpi;
        if(screenDp < 720)
            tabbar.setTabbarWidth(70);
        
        // The order of tabs added here defines the currentTab indices used throughout.
        tabbar.setNum(4);
        tabbar.addTab(getResources().getString(R.string.hd_user_favorite));
        tabbar.addTab(getResources().getString(R.string.hd_dl_dlBtn));
        tabbar.addTab(getResources().getString(R.string.hd_user_history));
        tabbar.addTab(getResources().getString(R.string.hd_local_manga));
        tabbar.setCurrentTab(0);
        tabbar.setViewPagerTabBarListener(this);
        
        // The listeners registered here (ReadSyncManager, UserSession) are removed in release.
        // initViews must run before any load or tab call.
        favorListener = new FavorCallback();
        ReadSyncManager.getInstance().addListener(favorListener);
        
        favoriteGrid = (HDViewUserMangaGrid) findViewById(R.id.favoriteGrid);
        favoriteGrid.reset();
        // Source 0 reads collected items and source 2 the unread query, while the long-click mode
        // decides which menu each grid opens.
        favoriteGrid.setIViewUserMangaGrid(new MangaListProvider(0));
        favoriteGrid.setOnGridItemClickListener(itemClickListener);
        favoriteGrid.setOnGridItemLongClickListener(new ItemLongClickListener(0));
        
        historyGrid = (HDViewUserMangaGrid) findViewById(R.id.historyGrid);
        historyGrid.reset();
        historyGrid.setIViewUserMangaGrid(new MangaListProvider(2));
        historyGrid.setOnGridItemClickListener(itemClickListener);
        historyGrid.setOnGridItemLongClickListener(new ItemLongClickListener(2));
        historyGrid.setVisibility(View.GONE);
        
        downloadGrid = (HDViewUserDownloadGrid) findViewById(R.id.downloadGrid);
        downloadGrid.reset();
        // Download tab tips are hidden on reset and shown when a load returns zero items, both
        // only while tab 1 is showing.
        downloadGrid.setIHDViewUserDownloadGrid(new HDViewUserDownloadGrid.DownloadStateListener() {
            
            @Override
            public void onReset() {
                if(currentTab == 1)
                    hideTips();
                
            }
            
            @Override
            public void onLoaded(int numItems) {
                if( numItems == 0 && currentTab == 1){
                    showTips(getContext().getString(R.string.DelEmptyTips));
                }
            }
        });
        downloadGrid.setVisibility(View.GONE);
        
        localGrid = (HDViewLocalMangaGrid) findViewById(R.id.localMangaGird);
        localGrid.reset();
        localGrid.setVisibility(View.GONE);
        localGrid.setLoadCallback(localCallback);
        
        handler = new Handler();
        
        imageLoader = new BitmapDownloader();
        imageLoader.setConfig(1, new HeadImageCallback());
        
        userInfoLayout = (LinearLayout) findViewById(R.id.userInfoLayout);
        userInfoLayout.setOnClickListener(this);
        
        userHead = (ImageView) findViewById(R.id.userHead);
        userName = (TextView) findViewById(R.id.userName);
        favorNumView = (TextView) findViewById(R.id.userFavorNum);
        
        settingLayout = (LinearLayout) findViewById(R.id.settingLayout);
        settingLayout.setOnClickListener(this);
        addLayout = (LinearLayout) findViewById(R.id.addLayout);
        addLayout.setOnClickListener(this);
        
        UserSession.getInstance().addListener(loginListener);
        
        // Runs last, once imageLoader and the header views exist.
        refreshUserInfo();
	}
	
	class HeadImageCallback implements BitmapDownloader.Callback {
        @Override
        public void onBitmapLoaded(String url,String path,Bitmap bitmap) {
            if (userHead != null && bitmap != null)
                userHead.setImageBitmap(bitmap);
        }
    }

	/**
	 * Column counts come from integer resources, so they can differ by configuration; the local
	 * grid has its own count.
	 */
	public void updateColumns() {
		Resources rsrc = getResources(); 
		
		int numColumn = rsrc.getInteger(R.integer.hd_manga_grid_num_columns);
		
		if(historyGrid != null)
			historyGrid.setNumColumns(numColumn);
		if(favoriteGrid != null)
			favoriteGrid.setNumColumns(numColumn);
		if(downloadGrid != null)
		    downloadGrid.setNumColumns(numColumn);
		
		numColumn = rsrc.getInteger(R.integer.hd_local_manga_directory_grid_num_columns);
		if(localGrid != null)
			localGrid.setNumColumns(numColumn);

	}

	/**
	 * Only the download grid on the visible download tab is invalidated.
	 */
	public void resumeDownloads(){
		if(currentTab == 1 && downloadGrid!=null)
			downloadGrid.notifyDataInvalid();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.addLayout:
				openDirectorySelect(v);
				break;
			case R.id.settingLayout:
				openSetting(v);
				break;
			case R.id.userInfoLayout:
				openUserCenter(v);
				break;
		}	
	}

	public void setIHDViewUserManga(UpdateCountListener l){
	    this.listener = l;
	}
	
    /**
     * Unlike updateColumns, leaves the column count of localGrid unchanged.
     */
    public void setNumColumns(int numColumns){
        if(historyGrid != null){
            historyGrid.setNumColumns(numColumns);
        }
        
        if(favoriteGrid != null){
            favoriteGrid.setNumColumns(numColumns);
        }
        
        if(downloadGrid != null){
            downloadGrid.setNumColumns(numColumns);
        }
    }
}
