package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.BaseAsyncTask;

/**
 * Loads a manga's detail with its chapter order: first the copy saved on this device
 * (chaporder.dat in the manga's download or cache folder), reported through onProgress, then the
 * server's (func_getdetail), reported through onLoaded; null there when the request failed.
 */
public class ChapterOrderLoader extends BaseAsyncTask<Void, MangaDetail, MangaDetail> {
	public interface Listener {
		void onLoadStart();

		void onProgress(MangaDetail detail, boolean fromCache);

		void onLoaded(MangaDetail detail, boolean succ);
	}

	private final int mangaId;
	private final Listener listener;

	public ChapterOrderLoader(int mangaId, Listener listener) {
		this.mangaId = mangaId;
		this.listener = listener;
	}

	/**
	 * Saves the detail's chapter order for reading offline. With download false the download
	 * folder is used only if it exists already, else the cache folder.
	 */
	public static boolean saveOrder(int mangaId, MangaDetail detail, boolean download) {
		if (detail == null) {
			return false;
		}
		return MangaDetail.saveChapterOrder(mangaId, download, detail);
	}

	private MangaDetail loadLocal() {
		String name = AppPaths.getDownloadDirById(mangaId) + "chaporder.dat";
		MangaDetail detail = null;
		if (new java.io.File(name).exists()) {
			detail = MangaDetail.loadFromFile(name);
		}
		if (detail == null) {
			name = AppPaths.getCacheDirById(mangaId) + "chaporder.dat";
			if (new java.io.File(name).exists()) {
				detail = MangaDetail.loadFromFile(name);
			}
		}
		return detail;
	}

	@Override
	protected void onPreExecute() {
		listener.onLoadStart();
	}

	@Override
	protected MangaDetail doInBackground(Void... params) {
		MangaDetail local = loadLocal();
		if (local != null) {
			publishProgress(local);
		}
		UserSession session = UserSession.getInstance();
		int userId = session.isLoggedIn() ? session.getUserInfo().getUserId() : 0;
		String userKey = session.isLoggedIn() ? session.getUserInfo().getToken() : "";
		MangaDetail detail = new ApiClient().getMangaDetail(mangaId, userId, userKey, "", null);
		if (detail != null && detail.code != 0) {
			detail = null;
		}
		return detail;
	}

	@Override
	protected void onProgressUpdate(MangaDetail... values) {
		listener.onProgress(values[0], true);
	}

	@Override
	protected void onPostExecute(MangaDetail detail) {
		listener.onLoaded(detail, detail != null);
	}
}
