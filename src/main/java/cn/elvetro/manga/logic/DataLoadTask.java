/*
 * Fetches recommendations for one manga and chapter through ApiClient.getRecommend in
 * doInBackground and hands the response to a LoadCallback: onStart fires in onPreExecute, and
 * onResult fires in onPostExecute unless the task was cancelled. The response travels from the
 * background step to onPostExecute through the result field. Three static helpers, which use none
 * of the task's fields, pick an uninstalled app, a share entry, or a manga list filtered against
 * the bookshelf.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

import cn.elvetro.manga.util.BaseAsyncTask;

public class DataLoadTask extends
		BaseAsyncTask<Void, Integer, Void> {

	/**
	 * May be null; both callback calls check it first.
	 */
	private LoadCallback listener;
	int mangaId = 0;
	private int chapterId;
	private String name;
	private HomeResponse result;
	public interface LoadCallback {

		void onStart();
		void onResult(HomeResponse response);
	}

	public DataLoadTask(int mangaId, int chapterId, String memo,
			LoadCallback callback) {
		this.mangaId = mangaId;
		this.listener = callback;
		this.chapterId = chapterId;
		this.name = memo;
	}

	/**
	 * 推荐应用列表中选择第一个未安装的app
	 *
	 * @param context 上下文环境
	 * @param list    应用信息列表
	 * @return 应用信息，未查询到符合条件的应用信息则返回列表第一项，列表为空则返回null
	 */
	public static RecomCover findUninstalledApp(Context context, RecomCover[] list) {
		if (null == list || 0 == list.length) {
			return null;
		}

		for (RecomCover appInfo : list) {
			// Entries without a package name are never returned from the loop, though list[0] may
			// still be one of them.
			if (TextUtils.isEmpty(appInfo.packageName)) {
				continue;
			}
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
			// A null launch intent is taken to mean the package is not installed or has no
			// launcher entry.
			if (null == intent) {
				return appInfo;
			}
		}
		return list[0];
	}

	/**
	 * 列表中选择第一个类型不为4或未安装对应app的项
	 *
	 * @param context 上下文环境
	 * @param list    列表
	 * @return 符合条件的项，未查询到则返回列表第一项，列表为空则返回null
	 */
	public static ShareParams findUninstalledItem(Context context, ShareParams[] list) {
		if (null == list || 0 == list.length) {
			return null;
		}

		for (ShareParams params : list) {
			// Any entry whose shareType is not 4 is returned at once; only type-4 entries are
			// checked against installed apps, using secret as the package name.
			if (params.shareType != 4) {
				return params;
			}
			if (null == params.secret || params.secret.equals("")) {
				continue;
			}
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(params.secret);
			if (null == intent) {
				return params;
			}
		}
		return list[0];
	}

	/**
	 * 过滤书架中已有的漫画, 并且保证保留指定的个数
	 *
	 * @param context   上下文环境
	 * @param list      漫画列表
	 * @param maxCount  保留个数
	 * @return 过滤后的列表
	 */
	public static ArrayList<MangaInfo> filterMangas(Context context, MangaInfo[] list, int maxCount) {

		if (null == list || 0 == list.length) {
			return null;
		}
		ArrayList<MangaInfo> result = new ArrayList<MangaInfo>();

		MangaHistoryTable lbdb = new MangaHistoryTable();
		MangaHistoryTable.HistoryItem[] hisItems = null;
		// If the history table fails to open, hisItems stays null and no manga is treated as
		// already on the shelf.
		if (lbdb.init(context)) {
			hisItems = lbdb.queryCollectedSorted();
			lbdb.release();
		}
		boolean isHasHisItems = (hisItems != null && hisItems.length > 0);
		int allSize = list.length;
		for (int i = 0; i < list.length; ++i) {

			boolean isInBookShelf = false;
			if (isHasHisItems) {
				for (MangaHistoryTable.HistoryItem hisItem : hisItems) {
					if (hisItem.mangaId == list[i].mid) {
						isInBookShelf = true;
						break;
					}
				}
			}

			// 剩余项不足以补满时才保留书架中已有的漫画
			if (!isInBookShelf || maxCount - result.size() > allSize - i - 1) {
				result.add(list[i]);
			}

			if (result.size() >= maxCount) {
				break;
			}
		}

		return result;
	}

	protected Void loadData(Void... voids) {
		ApiClient client = new ApiClient();
		this.result = client.getRecommend(mangaId, chapterId, this.name);
		return null;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		return loadData(voids);
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		// A cancelled task never reaches onResult.
		if (isCancelled())
			return;
		if (this.listener!=null)
			listener.onResult(result);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener!=null)
			listener.onStart();
	}
}
