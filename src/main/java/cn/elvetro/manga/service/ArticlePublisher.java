/*
 * Runs article submissions on a single background thread and reports each stage on the main
 * thread. publish marks a stored article as submitting and queues a PublishTask. The task uploads
 * the article's pictures first, then posts the text with picture ids, and writes the outcome back
 * to the database. Each stage sends a Message whose what code (3 started, 2 one picture uploaded,
 * 0 success, 1 failure) uiHandler turns into notifications, toasts, EventBus posts and
 * ReadListener callbacks. start must run before publish, because it sets the context the handler
 * reads.
 */
package cn.elvetro.manga.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.PicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.db.editor.ArticlePic;
import cn.elvetro.manga.md.model.order.GuardedFlag;
import cn.elvetro.manga.md.model.notification.NotificationSender;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.service.DownloadContracts.ItemObserver;
import cn.elvetro.manga.service.DownloadContracts.ReadListener;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePublisher implements ItemObserver{
	/**
	 * Observers told of state changes and progress by article database id. register and unregister
	 * lock on this set itself, and a duplicate listener is ignored.
	 */
	private Set<ReadListener> listeners = new HashSet<ReadListener>();
	private ArticleDataBaseDao articleDao = new ArticleDataBaseDao();
	private Context context ;
	/**
	 * The single thread runs queued PublishTasks one after another, so two submissions never
	 * upload at the same time.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Created by start and used by stop.
	 */
	DownloadNotifier publishSession;
	
	/**
	 * 处理文章投稿结果的handler
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PublishTask task = (PublishTask) msg.obj;
			int articleId = task.getArticleId();
			Article article = task.getArticle();
			if (msg.what == 0) {
				//投稿成功
				String text = context.getString(R.string.article_publish_result_success_msg, article.getTitle());
				// The status argument passed to the notice factory matches the message code, as 1
				// and 3 do in the other branches.
				new NotificationSender.NotificationFactory(context).newArticlePublishNotice(articleId,
						0,
						text).show();
				// The unread article count is reloaded, and the same singleton is then posted on
				// the EventBus for subscribers.
				UnreadCount mCount=UnreadCount.getInstance();
 				mCount.reloadArticleDataCount();
 				EventBus.getDefault().post(mCount);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				
				//发通知， 刷新吐槽列表
				EventBus.getDefault().post(new GuardedFlag(true));
				if (listeners.size() > 0 ) {
					Iterator<ReadListener> it = listeners.iterator();
					while(it.hasNext()) {
						ReadListener listener = it.next();
						// true reports success. The id given is the article's database id, not the
						// task's articleId.
						listener.onItemStateChanged(article.getId().longValue(), true);
					}
				}
			}
			else if(msg.what == 1){
				//投稿失败
				String text = context.getString(R.string.article_publish_result_failed_msg, article.getTitle());
				PublishTask publishTask = (PublishTask) msg.obj;
				BaseResponse result = publishTask.getResult();
				if(result != null && !TextUtils.isEmpty(result.message)){
					String tips = result.message;
				}
				new NotificationSender.NotificationFactory(context).newArticlePublishNotice(articleId,
						1,
						text).show();
				UnreadCount mCount=UnreadCount.getInstance();
 				mCount.reloadArticleDataCount();
 				EventBus.getDefault().post(mCount);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				if (listeners.size() > 0 ) {
					Iterator<ReadListener> it = listeners.iterator();
					while(it.hasNext()) {
						ReadListener listener = it.next();
						listener.onItemStateChanged(article.getId().longValue(), false);
					}
				}
			}
			else if (msg.what == 2) {
				// arg1 is the zero-based index of the picture just uploaded and arg2 the picture
				// count. For 3 pictures, listeners see 0/3, 1/3 and 2/3, never 3/3.
				int current = msg.arg1;
				int total = msg.arg2;
				if (listeners.size() > 0 ) {
					Iterator<ReadListener> it = listeners.iterator();
					while(it.hasNext()) {
						ReadListener listener = it.next();
						listener.onItemProgress(article.getId().longValue(),current, total, true);
					}
				}
			}
			else if (msg.what == 3) {
				//开始提交
				String text = context.getString(R.string.article_publishing_msg, article.getTitle());
				new NotificationSender.NotificationFactory(context).newArticlePublishNotice(articleId, 3, text).show();
				if (listeners.size() > 0 ) {
					Iterator<ReadListener> it = listeners.iterator();
					while(it.hasNext()) {
						ReadListener listener = it.next();
						listener.onItemChanged(article.getId().longValue());
					}
				}
			}
		}
	};
	
	/**
	 * 投稿任务
	 *
	 */
	class PublishTask implements Runnable {
		private int articleId;
		private String token;
		private Article article;
		/**
		 * Local pictures in article order. submitArticle pairs entry i here with entry i of
		 * uploadedPics, so both lists must keep the same order.
		 */
		private List<ArticlePic> pics;
		/**
		 * Set by submitArticle. It stays null until then, or when the API gives no reply, and the
		 * failure branch checks for that.
		 */
		private BaseResponse result;
		private List<PicResponse> uploadedPics;
		
		public PublishTask(int articleId, String token, Article article, List<ArticlePic> pics) {
			this.articleId = articleId;
			this.token = token;
			this.article = article;
			this.pics = pics;
			this.uploadedPics = new ArrayList<PicResponse>();
		}
		
		/**
		 * 将投稿结果保存到数据库
		 * @param success 是否成功
		 * @param errorCode 错误码
		 */
		private void saveResult(boolean success, int errorCode) {
			// On success, the local picture files and both database records are deleted. On
			// failure, the article is kept with status 3, a new update time and the error code.
			if (success) {
				//删除本地投稿用的图片
				for(ArticlePic pic : pics){
					FileUtils.deletePath(pic.getPath());
				}
				articleDao.deletePics(article.getId());
				articleDao.deleteArticle(article.getId().longValue());
			}
			else {
				article.setUpdateTime(new Date());
				article.setStatus(3);
				article.setErrorCode(Integer.valueOf(errorCode));
				articleDao.updateArticle(article);
			}
		}
		
		/**
		 * 提交文章内容
		 * @return errorCode 错误码
		 */
		private int submitArticle() {
			// -1 stands for any failure before, or without, an API reply. Only a server code of 0
			// means success.
			int errorCode = -1;
			String content, message, labels, checkerCommunityIds, sideId;
			if ( null == article ||
				null == article.getTitle() ||
				null == article.getContent()) {
				
				return errorCode;
			}
			//将[img]本地路径[/img]替换为[img]图片id[/img]
			content = article.getContent();
			// Each local path marker is rewritten to that picture's local id. For example,
			// [img]/sdcard/a.jpg[/img] becomes [img]7[/img] when the picture's id is 7. sideId
			// below maps these local ids to the uploaded picIds.
			for(ArticlePic pic : pics){
				content = content.replace("[img]"+pic.getPath()+"[/img]", "[img]"+pic.getId()+"[/img]");
			}
			JSONObject jsonObject = new JSONObject();
			// The map is built only when every picture uploaded. Its keys are local ids as strings
			// and its values are server picIds, for example {"7":1234}.
			if(pics != null && !pics.isEmpty() && uploadedPics.size() == pics.size()){
				for(int i=0; i<uploadedPics.size(); i++){
					try {
						jsonObject.put(String.valueOf(pics.get(i).getId()),uploadedPics.get(i).picId);
					} catch (JSONException e) {
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
					}
				}
			}
			
			JSONArray jsonArray = new JSONArray();
			// The type comes first, then each semicolon-separated tag. Type manga and tags a;b
			// give ["manga","a","b"]. An empty array is sent as null rather than [].
			if(!TextUtils.isEmpty(article.getType())){
				jsonArray.put(article.getType());
			}
			if(!TextUtils.isEmpty(article.getTags())){
				String items[] = article.getTags().split(";");
				for(String item : items){
					jsonArray.put(item);
				}
			}
			
			if (jsonArray.length() > 0) {
				labels = jsonArray.toString();
			}
			else {
				labels = null;
			}
			
			JSONArray idArray = new JSONArray();
			// Each entry must be an object with an integer id, and only the ids are kept. A parse
			// error stops at the bad entry, but ids read before it stay in idArray.
			if(!TextUtils.isEmpty(article.getRecomJson())){
				try {
					JSONArray rawJson = new JSONArray(article.getRecomJson());
					for(int i=0; i<rawJson.length(); i++){
						JSONObject jb = rawJson.getJSONObject(i);
						idArray.put(jb.getInt("id"));
					}
				} catch (JSONException e) {
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				}
				
			}
			
			if (idArray.length() != 0) {
				checkerCommunityIds = idArray.toString();
			}
			else {
				checkerCommunityIds = null;
			}
			if(jsonObject.length() != 0) {
				sideId = jsonObject.toString();
			}
			else {
				sideId = null;
			}
			ApiClient client = new ApiClient();
			message = article.getTitle();
			
			// getSource() is unboxed here, so it must not be null.
			result = client.publishArticle(token, 
					message, 
					content, 
					sideId, 
					labels, 
					checkerCommunityIds, 
					article.getSource().intValue(), 
					article.getSourceText(), 
					article.getSourceUrl());
			
			// A null reply keeps errorCode at -1.
			if (result != null ) {
				errorCode = result.code;
			}
			return errorCode;
		}
		
		/**
		 * Uploads pictures in list order, trying each one at most twice. A null entry, a missing
		 * file or two failed tries stops the loop. Each success stores the remote id on the
		 * ArticlePic, adds the response to uploadedPics and posts a progress message.
		 */
		private boolean uploadPictures() {
			boolean success = true;
			int retryTime = 2;
			for(int i=0; i<pics.size(); i++){
				ArticlePic pic = pics.get(i);
				if(null == pic ||
					!FileUtils.fileExists(pic.getPath())) {
					success = false;
					break;
				}
				boolean deed = true;
				for (int retryCount=0; retryCount < retryTime; retryCount++) {
					ApiClient client = new ApiClient();
					String result = client.uploadArticleFile(token, pic.getPath(), "aritclePic");
					if (result == null) {
						deed = false;
						continue;
					}
					PicResponse response = PicResponse.parsePic(result);
					if(response == null ||
						response.code != 0){
						deed = false;
						continue;
					}
					pic.setRemoteId(Integer.valueOf(response.picId));
					this.uploadedPics.add(response);
					deed = true;
					
					Message msg = Message.obtain();
					msg.what = 2;
					msg.arg1 = i;
					msg.arg2 = pics.size();
					msg.obj = this;
					uiHandler.sendMessage(msg);
					
					break;
				}
				if (!deed) {
					
					success = false;
					
					break;
				}
			}
			
			// The final answer comes only from the counts. For example, 3 pictures with 2 uploads
			// give false.
			if(pics.size() == uploadedPics.size()){
				success = true;
			}
			else {
				success = false;
			}
			return success;
		}
		
		public int getArticleId() {
			return articleId;
		}
		
		public Article getArticle() {
			return this.article;
		}
		
		public BaseResponse getResult() {
			return result;
		}

		@Override
		public void run() {
			// The start message is sent before any network work, so the publishing notice appears
			// first.
			Message startMsg = Message.obtain();
			startMsg.what = 3;
			startMsg.obj = this;
			uiHandler.sendMessage(startMsg);
			boolean success = false;
			int errorCode = -1;
			// With no pictures, the article is submitted directly.
			if (pics != null && pics.size() > 0) {
				//先上传图片
				boolean ok = uploadPictures();
				if (ok) {
					//图片上传完成后提交文章内容
					errorCode = submitArticle();
					// Any code other than 0, including -1, is stored by saveResult as the
					// article's error code. An upload failure leaves errorCode at -1.
					if (errorCode == 0) {
						success = true;
					}
					else {
						success = false;
					}
				}
				else {
					success = false;
				}
			} else
			{
				errorCode = submitArticle();
				if (errorCode == 0) {
					success = true;
				}
				else {
					success = false;
				}
			}
			// The database is updated before the result message is sent, so listeners reacting to
			// it find the article deleted or marked failed.
			saveResult(success, errorCode);
			if (success) {
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = this;
				uiHandler.sendMessage(msg);
			}
			else {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = this;
				// The failure message carries the error code in arg1.
				msg.arg1 = errorCode;
				uiHandler.sendMessage(msg);
			}
		}
	}
	
	public void stop() {
		// publishSession is created in start, so stop needs start to have run first.
		publishSession.cancelProgress();
	}
	
	/**
	 * For a logged-in user, every article returned by queryUserArticles is marked status 3 with a
	 * new update time.
	 */
	public void start(Context context) {
		// The handler uses this context for string lookups, toasts and notifications.
		this.context = context;
		publishSession = new DownloadNotifier(context);
		//将查询到的当前用户投稿状态改为提交失败
		if (UserSession.getInstance().isLoggedIn()) {
			int userId = UserSession.getInstance().getUserInfo().getUserId();
			List<Article> articles = articleDao.queryUserArticles(userId);
			if (articles != null && articles.size() > 0) {
				for(Article article : articles) {
					article.setUpdateTime(new Date());
					article.setStatus(3);
					articleDao.updateArticle(article);
				}
			}
		}
	}
	
	/**
	 * Publishes only when exactly one record matches and it belongs to the logged-in user. The
	 * article is saved as status 2 before queuing. true means the task was queued, not that it was
	 * published.
	 */
	@Override
	public boolean publish(long articleId) {
		boolean result = false;
		if (UserSession.getInstance().isLoggedIn()) {
			int userId = UserSession.getInstance().getUserInfo().getUserId();
			String token = UserSession.getInstance().getUserInfo().getToken();
			List<Article> articles = articleDao.queryArticle(articleId);
			if (articles != null && articles.size() == 1) {
				Article article = articles.get(0);
				if (article.getUserId() == userId) {
					List<ArticlePic> pics = articleDao.queryPics(articleId);
					article.setUpdateTime(new Date());
					article.setStatus(2);
					articleDao.updateArticle(article);
					//开始投稿任务
					PublishTask task = new PublishTask(userId, token, article, pics);
					// The task waits behind any task already running on the executor. publish
					// returns before any upload starts.
					executor.execute(task);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void register(ReadListener listener) {
		synchronized(this.listeners){
            this.listeners.add(listener);
        }
	}

	@Override
	public void unregister(ReadListener listener) {
		 synchronized(this.listeners){
	            this.listeners.remove(listener);
	        }
	}
}
