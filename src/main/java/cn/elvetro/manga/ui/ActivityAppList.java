/*
 * Shows a list of downloadable apps and moves each one through download, install and launch with a
 * button on its row. A subclass supplies the list through loadAppList and receives row taps and
 * button actions through onAppClick and onItemAction. onCreate starts AppListLoadTask. Once items
 * arrive, the activity binds to ServiceMain, registers itself as the download manager's callback
 * and works out each item's current state. Service callbacks then find the matching item in
 * appList by download URL and redraw its row on the UI thread. Each item's state lives in
 * ApkDownloadItem.retryCount, which every drawing method reads.
 */
package cn.elvetro.manga.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApkDownloadItem;
import cn.elvetro.manga.logic.AppInfo;
import cn.elvetro.manga.logic.AppListResponse;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.service.DownloadContracts.DownloadCallback;
import cn.elvetro.manga.service.DownloadContracts.DownloadManager;
import cn.elvetro.manga.service.DownloadContracts.ServiceProvider;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActivityAppList extends BukaTranslucentActivity implements DownloadCallback, ViewDownloadStatusBox.RetryListener {

    /**
     * Holds a row's child views so a recycled row can be rebound without repeated findViewById
     * calls; it is stored as the row view's tag.
     */
    class ViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public TextView sizeView;
        public TextView summaryView;
        public ProgressBar progressBar;
        public Button actionButton;
    }

    /**
     * Receives the binding started by bindDownloadService and registers the activity as a callback
     * on the service's download manager.
     */
    class DownloadServiceConnection implements ServiceConnection {

        /**
         * Removes this activity from the manager's callbacks; it does nothing before the first
         * connection, while downloadService is still null.
         */
        public void releaseListener() {
            if (downloadService != null)
                downloadService.removeCallback(ActivityAppList.this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder provider) {
            // The binder must implement ServiceProvider, or this cast throws.
            ServiceProvider sp = (ServiceProvider) provider;
            if (sp != null) {
                downloadService = sp.getDownloadManager();
                downloadService.addCallback(ActivityAppList.this);

                // Items were loaded before binding, so their states are worked out again now that
                // the manager can report bytes on disk.
                refreshAppStates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            releaseListener();
        }
    }
    
    /**
     * Loads the list off the UI thread through the subclass's loadAppList, then fills appList and
     * binds the download service.
     */
    class AppListLoadTask extends BaseAsyncTask {

        protected AppListResponse loadInBackground(Void... params) {
            return loadAppList();
        }

        protected void onLoaded(AppListResponse response) {
            super.onPostExecute(response);

            if (statusBox != null)
                statusBox.hide();

            // Cleared before the result is checked, so onRetry can start a new load after either
            // success or failure.
            loading = false;
            // A null response or a null item array counts as a failure and shows the error box
            // with a retry button, which leads back to onRetry.
            if (response != null && response.items != null) {
                // A non-empty title from the response replaces the title taken from the intent in
                // onCreate.
                if (!TextUtils.isEmpty(response.title))
                	titleView.setText(response.title);

                AppInfo[] items = response.items;
                for (AppInfo appInfo2 : items) {
                	// Items are appended to appList; existing entries are not replaced.
                	appList.add(new ApkDownloadItem(appInfo2));
                }

                adapter.notifyDataSetChanged();

                // A load that finishes after onDestroy must not bind, because onDestroy has
                // already passed and nothing would unbind it later.
                if (!destroyed)
                    bindDownloadService();
            } else {
                statusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((AppListResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before the background work runs, so onRetry ignores taps while this load is in
            // flight.
            loading = true;
            if (statusBox != null)
                statusBox.showDefaultLoading();
        }

    }


    /**
     * Adapter over appList; a position outside the list yields a null item, id 0 and a null view.
     */
    class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appList != null ? appList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return appList != null && position >= 0 && position < appList.size() ? appList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return appList != null && position >= 0 && position < appList.size() ? position : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            ViewHolder holder = null;

            if (appList != null && position >= 0 && position < appList.size()) {
                if (convertView == null) {
                    holder = new ViewHolder();
                    // A new row is inflated only when the ListView has no recycled view to offer.
                    itemView = getLayoutInflater().inflate(R.layout.item_list_download_app, parent, false);

                    holder.logoView = (ImageView) itemView.findViewById(R.id.iv_game_logo);
                    holder.nameView = (TextView) itemView.findViewById(R.id.tv_game_name);
                    holder.sizeView = (TextView) itemView.findViewById(R.id.tv_game_size);
                    holder.summaryView = (TextView) itemView.findViewById(R.id.tv_game_summary);
                    holder.progressBar = (ProgressBar) itemView.findViewById(R.id.pb_game_download);
                    holder.actionButton = (Button) itemView.findViewById(R.id.bt_game_download);

                    itemView.setTag(holder);
                } else {
                    itemView = convertView;
                    holder = (ViewHolder) itemView.getTag();
                }

                ApkDownloadItem appInfo = appList.get(position);
                final int appId = appInfo.appId;
                // Captures the app id rather than the position, so a tap reports the app this row
                // showed when it was bound.
                itemView.setOnClickListener(new View.OnClickListener() {				
    				@Override
    				public void onClick(View v) {
    					onAppClick(appId);
    				}
    			});
                
                holder.nameView.setText(appInfo.title);
                // the bytes of the package
                if (appInfo.retryCount == 6 || appInfo.retryCount == 0) {
                    // Items not yet downloaded (state 0) and installed items (state 6) show only
                    // the total size. Every other state shows the downloaded and total byte
                    // counts, formatted by FileSizeFormatter, in the HTML appDownloadProgress
                    // string.
                    holder.sizeView.setText(FileSizeFormatter.formatBytes(appInfo.size));
                } else {
                    String progressText = getString(R.string.appDownloadProgress, FileSizeFormatter.formatBytes(appInfo.downloadedBytes),
                            FileSizeFormatter.formatBytes(appInfo.size));
                    holder.sizeView.setText(Html.fromHtml(progressText));
                }

                if (TextUtils.isEmpty(appInfo.text)) {
                    holder.summaryView.setVisibility(View.GONE);
                } else {
                    holder.summaryView.setVisibility(View.VISIBLE);
                    holder.summaryView.setText(appInfo.text);
                }

                updateButton(holder.actionButton, holder.progressBar, appInfo);

                // The rest of the class finds a row through these tags. DownloadClickListener
                // reads the item from the button and finds the progress bar by URL, and the
                // download callbacks find the button by its item.
                holder.actionButton.setOnClickListener(clickListener);
                holder.actionButton.setTag(appInfo);
                holder.progressBar.setTag(appInfo.downloadUrl);
                holder.logoView.setTag(appInfo.appId);
                // An empty logo URL clears the image, so a recycled row does not keep the previous
                // app's logo.
                if (TextUtils.isEmpty(appInfo.logoUrl)) {
                    holder.logoView.setImageURI(null);
                } else {
                    holder.logoView.setImageURI(Uri.parse(appInfo.logoUrl));
                }
            }

            return itemView;
        }

    }

    /**
     * Shared by every row's action button; it gets the row's item and progress bar back from the
     * view tags set in getView.
     */
    class DownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Button actionBtn = (Button) v;
            ApkDownloadItem downloadItem = (ApkDownloadItem) v.getTag();
            // The progress bar carries the item's download URL as its tag, so it is looked up
            // across the whole list rather than through the button's parent.
            ProgressBar progressBar = (ProgressBar) listView.findViewWithTag(downloadItem.downloadUrl);

            handleAction(actionBtn, progressBar, downloadItem);
        }

    }

    private ViewDownloadStatusBox statusBox;
    private TextView titleView;
    private ListView listView;
    private Toolbar toolbar;
    private AppListAdapter adapter;

    /**
     * Rows in list order; each UI-thread callback also locks this list while it searches and
     * updates items.
     */
    private List<ApkDownloadItem> appList;
    private DownloadClickListener clickListener = new DownloadClickListener();

    /**
     * Null until the service connects; until then startDownload receives null and onDownloadStart
     * ignores events.
     */
    private DownloadManager downloadService;
    private DownloadServiceConnection serviceConnection;
    /**
     * For each appId, the downloaded byte count at the last redrawn progress event;
     * onDownloadProgress uses it to limit how often rows are redrawn.
     */
    private Map<Integer, Integer> progressTimes = new HashMap<Integer, Integer>();

    /**
     * True from AppListLoadTask.onPreExecute until onLoaded.
     */
    private boolean loading;
    /**
     * Set in onDestroy so a load that finishes late does not bind the service.
     */
    private boolean destroyed;

    // item status: 0 not downloaded, 1 downloading, 2 stopping, 3 paused, 4 and 5 downloaded, 6 installed
    private void handleAction(Button actionButton, ProgressBar progressBar, ApkDownloadItem downloadItem) {
        // Each tap moves the item one step and reports it to onItemAction. State 0 starts the
        // download (action 1), 1 requests a stop (action 2), 3 resumes (action 3), 4 installs
        // (action 4), and 5 and 6 launch (action 5). State 2 and unknown states only redraw the
        // button.
        switch (downloadItem.retryCount) {
        case 0:
            PackageUtils.startDownload(this, downloadItem, downloadService);
            // Clearing completed makes onDownloadProgress return true for this item again.
            downloadItem.completed = false;
            downloadItem.retryCount = 1;
            onItemAction(1, downloadItem.appId);
            break;
        case 1:
            // Setting completed makes the next onDownloadProgress call for this URL return false.
            // The state stays 2 until onDownloadFinished moves it to 3 or 5.
            downloadItem.completed = true;
            downloadItem.retryCount = 2;
            onItemAction(2, downloadItem.appId);
            break;
        case 3:
            downloadItem.completed = false;
            downloadItem.retryCount = 1;
            PackageUtils.startDownload(this, downloadItem, downloadService);
            onItemAction(3, downloadItem.appId);
            break;
        case 4:
            PackageUtils.installApk(this, downloadItem.filePath);
            downloadItem.retryCount = 5;
            onItemAction(4, downloadItem.appId);
            break;
        case 5:
            // A launch is recorded only when the package has a launch intent; otherwise the
            // install starts again and the state stays 5.
            if (PackageUtils.hasLaunchIntent(this, downloadItem.bootParam)) {
                downloadItem.retryCount = 6;
                PackageUtils.launchApp(this, downloadItem.bootParam);
                onItemAction(5, downloadItem.appId);
            } else {
                PackageUtils.installApk(this, downloadItem.filePath);
            }
            break;
        case 6:
            PackageUtils.launchApp(this, downloadItem.bootParam);
            onItemAction(5, downloadItem.appId);
            break;
        default:
            break;
        }

        // The button is redrawn in every case, including state 2 and unknown states, where nothing
        // else changes.
        updateButton(actionButton, progressBar, downloadItem);
    }

    @Override
    public void onRetry(int type) {
        // Ignored while a load is running, so repeated taps start at most one task.
        if (!loading)
            new AppListLoadTask().executeTask(new Void[0]);
    }

    /**
     * Called on the UI thread after each state change that a button tap causes.
     */
    protected abstract void onItemAction(int action, int appId);

    protected abstract void onAppClick(int appId);

    /**
     * Runs on AppListLoadTask's background thread; returning null, or a response with null items,
     * shows the error box.
     */
    protected abstract AppListResponse loadAppList();

    private void updateButton(Button actionBtn, ProgressBar progressBar, ApkDownloadItem downloadItem) {
        // set background of download action button and progressbar
        if (downloadItem.retryCount == 0) {
            // State 0 draws a full secondary bar in the not-downloaded style instead of showing
            // zero progress.
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_app_undownload));
            progressBar.setMax(100);
            progressBar.setSecondaryProgress(100);
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_app_downloading));
            // Equal counts, including both being 0, use max 100 so the bar is full. Otherwise a
            // size of 2,000,000 with 500,000 downloaded sets max to 2,000,000 and fills a quarter
            // of the bar.
            if (downloadItem.size == downloadItem.downloadedBytes) {
                progressBar.setMax(100);
                progressBar.setSecondaryProgress(100);
            } else {
                progressBar.setMax(downloadItem.size);
                progressBar.setSecondaryProgress(downloadItem.downloadedBytes);
            }
        }
        // set text and color of download action button / progress button
        switch (downloadItem.retryCount) {
        case 0:
            actionBtn.setText(R.string.appInstall);
            actionBtn.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
            break;
        case 1:
            actionBtn.setText(R.string.appStop);
            actionBtn.setTextColor(getResources().getColor(R.color.text_title));
            break;
        case 2:
            actionBtn.setText(R.string.appStopping);
            actionBtn.setTextColor(getResources().getColor(R.color.text_title));
            break;
        case 3:
            actionBtn.setText(R.string.appResume);
            actionBtn.setTextColor(getResources().getColor(R.color.text_title));
            break;
        // States 4 and 5 use the same install label as state 0, but in the plain title colour.
        case 4:
            actionBtn.setText(R.string.appInstall);
            actionBtn.setTextColor(getResources().getColor(R.color.text_title));
            break;
        case 5:
            actionBtn.setText(R.string.appInstall);
            actionBtn.setTextColor(getResources().getColor(R.color.text_title));
            break;
        case 6:
            actionBtn.setText(R.string.appStart);
            actionBtn.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
            break;
        default:
            break;
        }
    }

    /**
     * Redraws only the size text and button of a row already on screen, using the same size rule
     * as getView, without binding the whole row again.
     */
    private void updateItemView(ApkDownloadItem downloadItem, ViewHolder holder) {
        if (downloadItem.retryCount == 6
                || downloadItem.retryCount == 0) {
            String progressText = FileSizeFormatter.formatBytes(downloadItem.size);
            holder.sizeView.setText(progressText);
        } else {
            String progressText = getString(R.string.appDownloadProgress, FileSizeFormatter.formatBytes(downloadItem.downloadedBytes),
                    FileSizeFormatter.formatBytes(downloadItem.size));
            holder.sizeView.setText(Html.fromHtml(progressText));
        }

        updateButton(holder.actionButton, holder.progressBar, downloadItem);
    }

    private void bindDownloadService() {
        // Binds only once; a non-null connection marks a binding in place until
        // unbindDownloadService clears it.
        if (serviceConnection == null) {
            Intent intent = new Intent(this, ServiceMain.class);
            serviceConnection = new DownloadServiceConnection();
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindDownloadService() {
        if (serviceConnection != null) {
            // The callback is removed before unbinding, so the manager stops calling into a
            // finished activity.
            serviceConnection.releaseListener();
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private void refreshAppStates() {
        if (appList != null) {
            for (ApkDownloadItem downloadItem : appList) {
                // Needs downloadService, so it is called from onServiceConnected after the manager
                // is set.
                int downloadStatus = PackageUtils.resolveDownloadStatus(this, downloadItem, downloadService);

                downloadItem.retryCount = downloadStatus;
                // States 4 to 6 are downloaded or installed, so the bar is shown full; earlier
                // states take the byte count from the manager.
                if (downloadStatus == 4
                        || downloadStatus == 5
                        || downloadStatus == 6)
                    downloadItem.downloadedBytes = downloadItem.size;
                else if (downloadService != null) {
                    downloadItem.downloadedBytes = downloadService.getDownloadedBytes(downloadItem.downloadUrl, downloadItem.filePath);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_app_list);

        String title = getIntent().getStringExtra("title");
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener((v) -> finish());
        titleView = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        
        appList = new ArrayList<ApkDownloadItem>();
        loading = false;
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.loading);
        statusBox.reset();
        statusBox.setIDownloadStatusBoxBtn(this);

        listView = (ListView) findViewById(R.id.list_app);
        adapter = new AppListAdapter();
        listView.setAdapter(adapter);
        
        // The first load starts here; loading was cleared just above.
        if (!loading)
            new AppListLoadTask().executeTask(new Void[0]);

        // Attached here and detached in onDestroy.
        StatReporter.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before unbinding, so a load that is still running will not bind afterwards.
        destroyed = true;
        if (serviceConnection != null)
            unbindDownloadService();

        StatReporter.getInstance().detach();
    }
    
    @Override
    protected void onPause() {	
    	super.onPause();
        StatReporter.onActivityStopped(this);
    }
    
    @Override
    protected void onResume() {	
    	super.onResume();
        StatReporter.onActivityStarted(this);
    }

    @Override
    public void onDownloadStart(final String downloadUrl) {
        if (downloadService != null && downloadUrl != null) {
            // Row updates go through runOnUiThread, which runs them at once if already on the UI
            // thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (appList) {
                        for (ApkDownloadItem downloadItem : appList) {
                            if (downloadItem.downloadUrl.equals(downloadUrl)) {
                                downloadItem.retryCount = 1;
                                downloadItem.completed = false;

                                // The action button is the view tagged with this item. A null
                                // result means the row is off screen, and only the item's fields
                                // are updated.
                                View itemView = listView.findViewWithTag(downloadItem);
                                if (itemView != null) {
                                    // Relies on the button sitting two levels below a
                                    // RelativeLayout row root that holds the ViewHolder tag; any
                                    // other nesting makes this cast fail.
                                    RelativeLayout parent = (RelativeLayout) ((Button) itemView).getParent().getParent();
                                    ViewHolder holder = (ViewHolder) parent.getTag();
                                    updateItemView(downloadItem, holder);
                                }
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadFinished(final String downloadUrl, final int errorCode) {
        if (downloadUrl != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (appList) {
                        for (ApkDownloadItem downloadItem : appList) {
                            if (downloadItem.downloadUrl.equals(downloadUrl)) {
                                // Error code 0 means success: the item moves to state 5 with a
                                // full bar. Any other code moves it to state 3, so the button
                                // offers resume.
                                if (errorCode == 0) {
                                    downloadItem.retryCount = 5;
                                    downloadItem.downloadedBytes = downloadItem.size;
                                } else
                                    downloadItem.retryCount = 3;

                                View itemView = listView.findViewWithTag(downloadItem);
                                if (itemView != null) {
                                    RelativeLayout parent = (RelativeLayout) ((Button) itemView).getParent().getParent();
                                    ViewHolder holder = (ViewHolder) parent.getTag();
                                    updateItemView(downloadItem, holder);
                                }
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onDownloadProgress(final String downloadUrl, final int downloadedBytes, final int totalBytes) {
        // Stays true unless the item's completed flag is set; a URL that matches no item also
        // returns true.
        boolean download = true;
        ApkDownloadItem downloadItem = null;
        for (ApkDownloadItem item : appList) {
            if (item.downloadUrl.equals(downloadUrl)) {
                downloadItem = item;
                break;
            }
        }

        if (downloadItem != null) {
            // only refresh the item after enough new bytes have arrived
            if (progressTimes.containsKey(downloadItem.appId)) {
                // Redraws only after more than 80000 new bytes. With 100000 recorded, a report of
                // 150000 returns early, while a report of 190000 records the new value and
                // redraws.
                int beforeSpeedDownloadedBytes = downloadedBytes - progressTimes.get(downloadItem.appId);
                if (beforeSpeedDownloadedBytes > 80000) {
                    progressTimes.put(downloadItem.appId, downloadedBytes);
                } else {
                    return download;
                }
            } else {
                // The first report for an app is always drawn and becomes the starting point for
                // later comparisons.
                progressTimes.put(downloadItem.appId, downloadedBytes);
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (appList) {
                        for (ApkDownloadItem downloadItem : appList) {
                            if (downloadItem.downloadUrl.equals(downloadUrl)) {
                                downloadItem.downloadedBytes = downloadedBytes;
                                // The total reported by the manager replaces the listed size, so
                                // the bar and size text follow that figure.
                                downloadItem.size = totalBytes;

                                View itemView = listView.findViewWithTag(downloadItem);
                                if (itemView != null) {
                                    RelativeLayout parent = (RelativeLayout) ((Button) itemView).getParent().getParent();
                                    ViewHolder holder = (ViewHolder) parent.getTag();
                                    updateItemView(downloadItem, holder);
                                }
                                break;
                            }
                        }
                    }
                }
            });

            // handleAction sets completed when the user taps stop, so from then on this method
            // returns false for this item.
            if (downloadItem.completed)
                download = false;
        }

        return download;
    }
}
