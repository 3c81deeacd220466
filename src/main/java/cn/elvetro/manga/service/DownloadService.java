/*
 * Manages a queue of chapter downloads and mirrors each chapter's state into a DownloadInfoDao
 * store. Adding or resuming a chapter writes a store row and pushes a TaskInfo onto taskQueue. A
 * DownloadTask then drains the queue in the background: for each chapter it fetches the mirror
 * list, then either runs a script to get page data or downloads images directly. Chunk callbacks
 * report progress to PageListeners and check canDownload, so pausing a task or losing the network
 * stops it. Store statuses written here are 1 queued, 2 active, 3 done, 4 stopped or paused, and 5
 * for any other result. restorePending must run first, because it sets the context and
 * notification session.
 */
package cn.elvetro.manga.service;

import android.content.Context;
import android.os.PowerManager;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadInfoDao.DownloadInfo;
import cn.elvetro.manga.logic.DownloadResult;
import cn.elvetro.manga.logic.ReportErrorListener;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.md.model.notification.NotificationSender;
import cn.elvetro.manga.service.DownloadContracts.BookshelfManager;
import cn.elvetro.manga.service.DownloadContracts.PageListener;
import cn.elvetro.manga.service.DownloadContracts.TaskCallback;
import cn.elvetro.manga.ui.ViewState;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LuaScriptRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;

public class DownloadService implements ChapterDownloadListener, BookshelfManager{
    private Map<Integer,Map<Integer,Object>> taskResults = new HashMap<Integer,Map<Integer,Object>>();
    private Timer timer = new Timer();
    private boolean running = false;
    /**
     * Holds pending and active items. Its onRemoved hook deletes data for items that are removed
     * while at status 5.
     */
    protected TaskStateListener taskQueue = new TaskStateListener();
    /**
     * Counts DownloadTasks between onPreExecute and onQueueFinished. enqueueTask starts a new one
     * only while this is 0, so normally a single task drains the queue.
     */
    private int activeTaskCount=0;

    private Set<PageListener> listeners = new HashSet<PageListener>();

    private NotificationSender session;
    DownloadInfoDao comicStore = DownloadInfoDao.getInstance();
    private TaskRemover taskRemover = new TaskRemover();
    
    private ReportErrorListener dataSource = new ReportErrorListener();
    Context context = null;
    /**
     * Reset when a DownloadTask starts. canDownload sets it to 3 for no network and to 4 for a
     * network below the mobile-data setting. onQueueFinished shows it in the notice.
     */
    int lastError = 0;
    
    //获取本章漫画的链接并下载
    private int fetchChapterPage(int mangaid,int chapterid,long typeid,long bookid,
    		String script,int userVip,int userType,long updateTime,int mangaFlag,int resType){
    	int result = 0;
    	String pageUrl;
    	String scriptOutput;
    	
    	// When userType is not 1, the script is run to get page data and ChapterFetcher downloads
    	// it, pausing five seconds between tries. When userType is 1, ChapterDownloader fetches
    	// the images directly, and typeid is passed only when userVip is 1.
    	if(userType != 1){
    		int retry = 2;//重试次数
            while(true){
            	// Each pass uses up one try. Starting from 2, a fetch that never started gets two
            	// attempts in all: left is 1, then 0, then -1, which returns the last status. A
            	// fetch that did start sets retry back to 3, so tries go on for as long as fetches
            	// keep starting.
            	int left = retry - 1;
            	if(left < 0)
            		return result;
            	
            	scriptOutput = new LuaScriptRunner().runScript(script, mangaFlag);
                
                if(scriptOutput.equals("")){
                	//没有脚本即脚本出错
                    return 10;
                }
                
                // The text before the first # becomes the refer header, so a#b gives a. Text
                // without # is used whole.
                int idx = script.indexOf('#');
                if(idx < 0)
                    pageUrl = script;
                else
                    pageUrl = script.substring(0, idx);
                
                FetchResult state = ChapterFetcher.fetchChapter(mangaid,chapterid,typeid,scriptOutput,bookid,this,updateTime,buildHeaders(pageUrl),userType);
                result = state.status;
                // 0 and 5 both end the loop at once. 5 is treated as a final result, not as an
                // error to retry.
                if(result == 0 || result == 5)
                {
                    return result;
                }
                // 需要继续尝试时重置重试次数
                retry = state.started ? 3 : left;
                try {
                    Thread.sleep(5000);
                } catch(InterruptedException e) {}
            }
    	}
    	result = ChapterDownloader.downloadChapter(mangaid,chapterid,userVip == 1 ?typeid:0,this,dataSource,resType);
        return result;
    }
    
    //获取脚本或直接下载普通图片
	private int downloadChapter(int typeid, int mangaid, long contentid,
			String script, int dataSourceid,int mangaFlag) {
		// Asks the API for the mirror list, retrying once on null or a non-zero code. The mirror
		// whose urlType equals dataSourceid is tried first, then the others in list order,
		// stopping at the first 0 or 5. Without a usable list, ChapterDownloader is called
		// directly.
		int result = 0;
		
		DownloadResult data = null;
		
		ApiClient api = new ApiClient();
		data = api.getDownUrl(typeid, mangaid,mangaFlag);
		if(null == data || !(0 == data.code)){
			//重试一次
			data = api.getDownUrl(typeid, mangaid,mangaFlag);
		}
		// Index of the matching mirror already tried, so the second loop skips it. -1 means
		// nothing matched and every mirror is tried. If several items share the urlType, only the
		// last of them is skipped.
		int lastMirror = -1;
		if(data != null && data.code == 0 && data.items != null && data.items.length > 0){
			//优先下载当前的数据源
			for(int i=0; i<data.items.length; i++){
				if(dataSourceid == data.items[i].urlType){
				    result = fetchChapterPage(typeid,mangaid,contentid,data.items[i].size,data.items[i].url,dataSourceid,data.items[i].urlType,data.items[i].crc,data.items[i].handle,mangaFlag);
					if(result == 0 || result == 5)
						return result;
					lastMirror = i;
				}
			}
			//换其他的数据源进行下载
			for(int i=0; i<data.items.length; i++){
				if(lastMirror != i){
					result = fetchChapterPage(typeid,mangaid,contentid,data.items[i].size,data.items[i].url,dataSourceid,data.items[i].urlType,data.items[i].crc,data.items[i].handle,mangaFlag);
					// The first mirror that ends with 0 or 5 stops the search. Otherwise the
					// result of the last mirror tried is returned.
					if(result == 0 || result == 5)
						break;
				}
			}
		}else{
			result = ChapterDownloader.downloadChapter(typeid,mangaid,dataSourceid == 1 ? contentid:0,this,dataSource,mangaFlag);
		}
		
		return result;
	}
    
    private Map<String, String> buildHeaders(String refer){
    	boolean ie;
        // nextInt(5)+1 gives 1 to 5, and only 1 and 2 pick the first agent, so it is chosen about
        // two times in five.
        if(new Random().nextInt(5) + 1 < 3)
            ie = true;
        else
            ie = false; 
        
        String userAgent;
        if(ie)
            userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
        else
            userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.3.4.4000 Chrome/18.0.966.0 Safari/535.12";
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("refer", refer);
        map.put("User-Agent", userAgent);
        map.put("Accept-Encoding","gzip,deflate");
        
        return map;
    }

    //添加至下载队列
    private boolean enqueueTask(int typeid, int mangaid,int contentid, String dataSourceUrl,int dataSourceName,int mangaFlag){
        // The queue is drained by a DownloadTask in the background. One is started only when the
        // queue accepted the item and activeTaskCount is below 1.
        boolean b = false;
        
        // This is set before queuing, whether or not the queue accepts the item.
        ViewState.getInstance().setShownNext(true);
        
        TaskInfo o = new TaskInfo();
        o.bookId = typeid;
        o.chapterId = mangaid;
        o.priority = contentid;
        o.path = dataSourceUrl;
        o.order = dataSourceName;
        o.flags = mangaFlag;
        // A null or empty URL falls back to a picture URL derived from the book and chapter pair.
        if(dataSourceUrl == null || dataSourceUrl.equals(""))
        	o.path = AppPaths.getPicUrlByHost(typeid, mangaid,1);
        // When the queue rejects the item, nothing is started and false is returned.
        if(taskQueue.enqueue(o)){
            if(activeTaskCount < 1){
                new DownloadTask().executeTask();
            }
            b = true;
        }
        return b;
    }
	
    /**
     * False when the pair is not queued or its queued status is 4 or 5. Otherwise the network level
     * is compared with the cached mobile-network setting: a lower level sets lastError 4, and no
     * network sets lastError 3. onChunk returns this value, so a status change to 4 turns the
     * next chunk callback false.
     */
    private boolean canDownload(int typeid,int mangaid){
        boolean r;
        TaskItem item = taskQueue.findCopy(typeid,mangaid);
        if(item == null || item.status == 4 || item.status == 5){
            r = false;
        }else{
            int userType = NetworkState.getInstance().getNetworkType();
            int flag = SettingsPrefs.getInstance().getCachedMobNetworkMode(this.context);
            
            if(userType == 0){
                r = false;
                
                lastError = 3;
            }else if(userType < flag){
                r = false;
                
                lastError = 4;
            }else{
                r = true;
            }
        }
        return r;
    }
    
    //用于通知页面更新数据
    public void notifyChapterResult(int typeid, int mangaid, int result){
    	// Download results map to store statuses: 0 becomes 3, 5 becomes 4, and any other code
    	// becomes 5. Listeners then receive the raw result, not the status.
    	if(result == 0)
            comicStore.updateStatus(typeid, mangaid,3);
        else if(result == 5)
            comicStore.updateStatus(typeid, mangaid,4);
        else
            comicStore.updateStatus(typeid, mangaid,5);
        
        // Listeners run while the set's lock is held, so addListener and removeListener wait until
        // this loop ends.
        synchronized(listeners){
            for(PageListener listener : listeners)
                listener.onChapterState(typeid, mangaid, result);
        }
    }

    class TaskStateListener extends cn.elvetro.manga.service.TaskQueue{
		/**
		 * Only items removed at status 5 delete data. An item that is not paused deletes its
		 * chapter. A paused one deletes the whole book, but only once no other item of that book
		 * remains queued.
		 */
		protected void onRemoved(TaskItem task) {
			if(task.status == 5){
	            if(task.paused == false)
	                taskRemover.deleteChapter(task.bookId, task.chapterId);
	            else{
	                if(taskQueue.findByBook(task.bookId) == null)
	                    taskRemover.deleteBook(task.bookId);
	            }
	        }
		}
    }
    
    class DownloadTask extends BaseAsyncTask{
        private PowerManager.WakeLock wakeLock = null;
        
        @Override
        protected void onPreExecute() {
            // Incremented here and decremented in onQueueFinished, which uses the count to decide
            // whether to start another task and when to show the summary notice.
            activeTaskCount++;
            lastError = 0;
			
			comicStore.ensureReady(context);

			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while downloading with the screen off. It
            // is released in onQueueFinished.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MANGADOWN");
            if(wakeLock != null)
                wakeLock.acquire();
        }
        
        protected Void runQueue(Void... params) {
            TaskInfo item;

            // Each item is announced, checked with canDownload, downloaded, and then removed from
            // the queue before its result is stored. An item that may not download gets result 5,
            // which the store records as 4.
            while((item = taskQueue.next()) != null){
                onTaskStarted(item.bookId, item.chapterId);

                int result = 5;
                if(canDownload(item.bookId,item.chapterId)){
                    result = downloadChapter(item.bookId, item.chapterId, 
                            item.priority, item.path, item.order,item.flags);
                }
                taskQueue.removeTask(item.bookId, item.chapterId);
                notifyChapterResult(item.bookId, item.chapterId, result);
            }
            return null;
        }

        protected void onQueueFinished(Void result) {
            if(wakeLock != null && wakeLock.isHeld()){
                wakeLock.release();
                wakeLock = null;
            }
            
            activeTaskCount--;
            // Picks up items that were queued after the loop found the queue empty.
            if(activeTaskCount == 0 && taskQueue.count() != 0){
                new DownloadTask().executeTask();
            }
            // The notice sums up the finished run. Network errors 3 and 4 come first, then 1 if
            // any row is at status 4, then 5 if any row is at status 5, otherwise 2.
            if(session != null && activeTaskCount == 0){
            	if (lastError == 3){
            		session.getData().custom = 3;
            	}
            	else if(lastError == 4){
            		session.getData().custom = 4;
            	}
            	else if(comicStore.queryByStatus(4) != null)
                    session.getData().custom = 1;
                else if(comicStore.queryByStatus(5) != null)
                    session.getData().custom = 5;
                else
                    session.getData().custom = 2;
                
                session.show();
            }
            
            SettingsPrefs.getInstance().resetCachedMobNetworkMode();
            comicStore.flush();
            
            ViewState.getInstance().setShownNext(activeTaskCount != 0);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runQueue((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onQueueFinished((Void) result);
        }
    }
    
    class TaskRemover extends ChapterDeleter{
		@Override
		protected void onChapterDeleted(int typeid, int mangaid) {
			// A mangaid of 0 means the whole book was deleted, so all of that book's rows are
			// removed.
			if(mangaid == 0)
                comicStore.deleteByMid(typeid);
            else
                comicStore.deleteItem(typeid, mangaid);
		}
    }

	@Override
	public void onSpeed(int arg0, int arg1, long arg2) {
	}

	public void onTaskStarted(int typeid, int mangaid) {
		comicStore.updateStatus(typeid, mangaid,2);
		if(session != null){
			session.getData().custom = 0;
			session.show();
		}
		
		synchronized(listeners){
            for(PageListener listener : listeners)
                listener.onChapterResumed(typeid, mangaid);
        }
	}

	@Override
	public boolean onChunk(int typeid, int mangaid, long contentid,
			long allocating, int lastDlStat, int dataSourceid, boolean showNotice) {
		boolean r = false;
        // 通知数据库更新当前章节下载进度
        if(true == showNotice){
        	comicStore.updateProgress(typeid, mangaid,contentid,allocating,lastDlStat,null);
        }
        if(canDownload(typeid, mangaid)){
            r = true;
            if(contentid != 0){
                synchronized(listeners){
                    for(PageListener listener : listeners)
                        listener.onProgress(typeid, mangaid,contentid,allocating,lastDlStat,dataSourceid);
                }
            }
        }
		return r;
	}

	@Override
	public void loadTasks(int typeid, TaskCallback callback) {
		if(callback != null){
			DownloadInfo[] result;
			
			// typeid 0 loads every row; any other value loads only that book's rows. refreshList
			// is called once at the end, even when nothing is found.
			if(typeid == 0)
                result = comicStore.queryAll();
            else
                result = comicStore.queryByMid(typeid);
			
			if(result == null){
				callback.refreshList();
				return;
			}
			for(int i=0; i<result.length; i++){
				DownloadInfo info = result[i];
				callback.onTaskUpdate(info.mangaId, info.chapterId, info.position, info.total, info.mangaName, info.chapterName, info.status,info.category);
			}
			
			callback.refreshList();
		}
		
	}

	@Override
	public void addListener(PageListener listener) {
		synchronized(listeners){
			listeners.add(listener);
		}
		
	}

	@Override
	public void loadTasks(TaskCallback callback) {
		if(callback != null){
			DownloadInfo[] result;
		
			result = comicStore.queryAllByAddTime();
            
			if(result == null){
				callback.refreshList();
				return;
			}
			for(int i=0; i<result.length; i++){
				DownloadInfo info = result[i];
				callback.onTaskUpdate(info.mangaId, info.chapterId,info.position, info.total, info.mangaName, info.chapterName, info.status, info.category);
			}
			
			callback.refreshList();
		}
		
	}

	@Override
	public boolean stopAll() {
		return pauseTasks(0);
	}
	
	@Override
	public synchronized boolean pauseTasks(int typeid) {
		boolean result = false;

		// Store rows are paused first. Then idle queue items are cleared, and the rest are set to
		// status 4, which canDownload reads through onChunk. stopAll passes 0 here.
		comicStore.pauseDownloads(typeid);
		result = taskQueue.clearIdle(typeid);
		taskQueue.markIdle(typeid, 4);
		
		return result;
	}

	@Override
	public boolean resumeAll() {
		return resumeTasks(0);
	}
	
	@Override
	public synchronized boolean resumeTasks(int typeid) {
		// Rows at status 4 and at status 5 are both re-queued and set to 1. The result is true if
		// at least one of them was queued.
		taskQueue.resumePaused(typeid);

		DownloadInfo res[] = null;
		DownloadInfo res2[] = null;

		if(typeid != 0){
        	res = comicStore.queryByMidStatus(typeid, 4);
        	res2 = comicStore.queryByMidStatus(typeid, 5);
        } else {
        	res = comicStore.queryByStatus(4);
        	res2 = comicStore.queryByStatus(5);
        }
        boolean r = false;

        // Locked as in addDownloadTask: a re-queued chapter's status 1 is written before its
        // download can update it.
        synchronized(comicStore){
        if((res != null)&&(res.length > 0)){
        	DownloadInfo info = null;
        	for(int i = 0; i < res.length; i++){
        		info = res[i];
        		if(enqueueTask(info.mangaId, info.chapterId, info.position, "", info.category,info.resType))
                {
                    comicStore.updateStatus(info.mangaId, info.chapterId, 1);
                    r = true;
                }
        	}
        }

        
        if((res2!=null)&&(res2.length > 0)){
        	DownloadInfo info;
        	for(int i = 0; i < res2.length; i++){
        		info = res2[i];
        		if(enqueueTask(info.mangaId, info.chapterId, info.position, "", info.category,info.resType))
                {
                    comicStore.updateStatus(info.mangaId, info.chapterId, 1);
                    r = true;
                }
        	}
        }
        }

        return r;
	}

	@Override
	public boolean resumeTask(int typeid, int mangaid) {
		boolean r = false;

		taskQueue.resumeByPair(typeid, mangaid);

		 DownloadInfo info = comicStore.queryItem(typeid, mangaid);
	        synchronized(comicStore){
	        if(info != null){
	            // Only rows at status 4 or 5 are re-queued. The result is the outcome of the store
	            // update, not of the enqueue.
	            if(info.status == 4 || info.status == 5){
	                if(enqueueTask(typeid, mangaid, info.position, "", info.category,info.resType))
	                {
	                    r = comicStore.updateStatus(typeid, mangaid, 1);
	                }
	            }
	        }
	        }
		return r;
	}

	@Override
	public synchronized boolean isRunning() {
		boolean r = false;
        if(taskQueue != null){
            r = taskQueue.hasActive();
        }
        return r;
	}

	@Override
	public void removeListener(PageListener listener) {
		synchronized(listeners){
			listeners.remove(listener);
		}
		
	}

	@Override
	public boolean pauseTask(int typeid, int mangaid) {
		return taskQueue.setStatus(typeid, mangaid, 4);
	}

	@Override
	public boolean removeTask(int typeid, int mangaid) {
		boolean result = false;
		
		// The store row is deleted first, then the queue item. The result reflects only the store
		// deletion.
		result = comicStore.deleteItem(typeid, mangaid);
		//从任务队列中移除这一项
        taskQueue.removeExact(typeid, mangaid);

        return result;
	}

	@Override
	public boolean removeManga(int typeid) {
		boolean result = false;
		
		result = comicStore.deleteByMid(typeid);
		taskQueue.removeByBook(typeid);

		return result;
	}

	@Override
	public boolean addDownloadTask(int typeid, int mangaid, String bookName,
			String chapterName, String imagelistUrl, int mangaFlag,
			int dataSourceid) {
		boolean b = false;
        // A chapter already in the store is refused, so each book and chapter pair is added only
        // once.
        if(comicStore.queryItem(typeid, mangaid) != null)
        	return false;

        // The store stays locked until the row is written: the download starts at once in the
        // background, and its first status update must find the row.
        synchronized(comicStore){
        if(enqueueTask(typeid, mangaid, 0, imagelistUrl, mangaFlag,dataSourceid)){
            b = comicStore.insertItem(typeid, mangaid, 0, 0,
            		1, bookName, chapterName, mangaFlag,null,dataSourceid);
        }
        }

        return b;
	}

	@Override
	public boolean updateMangaName(int typeid, String name) {
		return comicStore.updateMangaName(typeid, name);
	}
	
	@Override
	public boolean isRunning(int typeId){
		boolean b;
		// A typeid of 0 asks whether anything at all is queued.
		if(0 == typeId){
			b = taskQueue.count() != 0;
		}else{
			b = taskQueue.findCopyByBook(typeId) != null ? true : false;
		}
		
        return b;
	}
	/**
	 * Sets the application context and notification session that the download and notice code
	 * read. It then marks rows left at status 1 or 2 by an earlier run as 4, so they wait for a
	 * resume. Returns false if the store cannot be made ready.
	 */
	boolean restorePending(Context context){
		boolean result = false;
		this.context = context.getApplicationContext();
		
		session = new NotificationSender.NotificationFactory(this.context).newDownloadNotice();
		
		if(comicStore.ensureReady(context)){
			DownloadInfo[] res;
			int i;
	        
			//上次未完成的任务标记为暂停
	        res = comicStore.queryByStatus(2);
            if(res != null){
            	for(i = 0; i < res.length; i++)
					comicStore.updateStatus(res[i].mangaId, res[i].chapterId, 4);
            }
	        
	        res = comicStore.queryByStatus(1);
            if(res != null){
            	for(i = 0; i < res.length; i++)
                    comicStore.updateStatus(res[i].mangaId, res[i].chapterId, 4);
            }
            
            result = true;
        }
		
		return result;
	}
	
	void release(){
		// Flushes pending store writes and drops the notice. onQueueFinished shows nothing while
		// session is null.
		comicStore.flush();
		session = null;
	}
}
