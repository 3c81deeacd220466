/*
 * Publishes a stored draft through ServiceMain's binder and checks its effects on the device and
 * on the local server. signIn registers a user through ApiClient and puts the returned uid and
 * token into UserSession. The test writes a picture file, stores an Article whose text puts the
 * file's path inside [img] tags together with an ArticlePic row for that file, and calls publish
 * on the item observer. It then polls for the success notice. Afterwards it expects the draft row
 * and the picture file to be gone, and the server's article list to hold the article with the
 * picture's id where the path was.
 */
package cn.elvetro.manga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.LoginResponse;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.db.editor.ArticlePic;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * A draft with one picture published the way the editor screens do it: through ServiceMain's item
 * observer, which uploads the picture, posts the article with the picture's id in its text, drops
 * the draft and shows the result notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlePublishTest {
	private LocalServer server;
	private ServiceController<ServiceMain> controller;

	@Before
	public void start() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	/** Registers a user on the server replacement and signs the app in as it (BackgroundPollTest too). */
	static LoginResponse signIn(String name) {
		// Registration must answer with code 0, or the session below would hold no usable uid and
		// token.
		LoginResponse login = new ApiClient().registerUser(0, name, name + "-pw", "");
		assertEquals(0, login.code);
		SessionUser user = new SessionUser();
		user.setUserId(login.uid);
		user.setUserKey(login.token);
		user.setLevel(1);
		user.setAvatarUrl(login.username);
		UserSession.getInstance().setUserInfo(user);
		// The response is returned so callers can reuse the uid and token for later server
		// queries.
		return login;
	}

	@Test
	public void draftWithAPictureIsPublished() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoginResponse login = signIn("article_user");

		File picture = new File(app.getFilesDir(), "draft_pic.jpg");
		Files.write(picture.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
		ArticleDataBaseDao dao = new ArticleDataBaseDao();
		// The draft belongs to the registered uid, and its text embeds the local path that the
		// publish has to replace with the picture's id.
		long articleId = dao.insertArticle(new Article(null, login.uid, "我的投稿", "看图[img]" + picture.getPath() + "[/img]",
				1, 0, new Date(), null, null, null, 0, null, null));
		// The id is passed as null and is read back from this same object at the end, where it is
		// expected in the posted text.
		ArticlePic pic = new ArticlePic(null, picture.getPath(), articleId, null, null, null);
		dao.insertArticlePic(pic);

		controller = Robolectric.buildService(ServiceMain.class).create();
		DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider)
				controller.get().onBind(new Intent(app, ServiceMain.class));
		// Only the return value is checked here; the outcome is awaited by the notice loop below.
		assertTrue(provider.getItemObserver().publish(articleId));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String done = app.getString(R.string.article_publish_result_success_msg, "我的投稿");
		boolean shown = false;
		// Matches on the notice text built from the success string and the article title, for up
		// to 200 passes of 50 ms.
		for (int i = 0; i < 200 && !shown; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				shown |= done.equals(n.extras.getString(Notification.EXTRA_TEXT));
			}
			Thread.sleep(50);
		}
		assertTrue("no success notice", shown);
		assertTrue(dao.queryArticle(articleId).isEmpty());
		assertFalse(picture.exists());

		// Queried with the same token for a page of 10; the article is found by its title, not by
		// its position.
		JSONArray items = new JSONObject(new ApiClient().getArticleList(login.token, 0, 0, 10)).getJSONArray("items");
		JSONObject posted = null;
		for (int i = 0; i < items.length(); i++) {
			if ("我的投稿".equals(items.getJSONObject(i).getString("title"))) {
				posted = items.getJSONObject(i);
			}
		}
		assertNotNull(posted);
		assertEquals("看图[img]" + pic.getId() + "[/img]", posted.getString("summary"));
	}
}
