/*
 * Checks the article, app and VIP-task greenDAO tables through their DAO and service classes, each
 * helper opened on the Robolectric application before every test. Each test writes rows under its
 * own keys, then reads them back to check what every query returns after inserts, updates, marks
 * and deletes. Those keys are users 7 and 8 for drafts, user 5 for messages, article 42 for likes
 * and task 9.
 */
package cn.elvetro.manga.md.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import cn.elvetro.manga.md.db.buka.ArticleLike;
import cn.elvetro.manga.md.db.buka.ArticleLikeService;
import cn.elvetro.manga.md.db.buka.ArticleMessage;
import cn.elvetro.manga.md.db.buka.ArticleMessageService;
import cn.elvetro.manga.md.db.buka.BukaDatabaseHelper;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseHelper;
import cn.elvetro.manga.md.db.editor.ArticlePic;
import cn.elvetro.manga.md.db.vip_task.RegisterTask;
import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;
import cn.elvetro.manga.md.db.vip_task.VipTaskDataBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

/**
 * The greenDAO tables of md/db, opened by the helpers the application opens, written and read
 * through the services the screens use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GreenDaoTablesTest {

	/**
	 * The three helpers are initialised before any DAO or service below is created.
	 */
	@Before
	public void openDatabases() {
		Context context = RuntimeEnvironment.getApplication();
		ArticleDataBaseHelper.init(context);
		BukaDatabaseHelper.init(context);
		VipTaskDataBaseHelper.init(context);
	}

	@Test
	public void draftWithPicturesIsStoredUpdatedAndDeleted() {
		ArticleDataBaseDao dao = new ArticleDataBaseDao();
		Article draft = new Article(null, 7, "标题", "[img]/sd/a.jpg[/img]", 0, null, new Date(1000L), "杂谈", "a;b", null, 1, null, null);
		// The id returned by insertArticle links the picture row to this draft and keys the later
		// queries and deletes.
		long id = dao.insertArticle(draft);
		dao.insertArticlePic(new ArticlePic(null, "/sd/a.jpg", id, null, null, null));
		// A second user's article checks that every query below filters by user.
		dao.insertArticle(new Article(null, 8, "别人的", "", 0, null, new Date(2000L), null, null, null, 1, null, null));

		List<Article> drafts = dao.queryDrafts(7);
		assertEquals(1, drafts.size());
		Article stored = drafts.get(0);
		assertEquals("a;b", stored.getTags());
		// The Date round-trips as its millisecond value, 1000.
		assertEquals(1000L, stored.getTime().getTime());
		assertEquals(1, dao.queryPics(id).size());

		// being published, then published: the row leaves the user's publishing list
		stored.setStatus(2);
		dao.updateArticle(stored);
		// After the status change the row still belongs to user 7, and user 8 has none.
		assertEquals(1, dao.queryUserArticles(7).size());
		assertEquals(0, dao.queryUserArticles(8).size());
		// Pictures are deleted first, then the article; both queries must come back empty.
		dao.deletePics(id);
		dao.deleteArticle(id);
		assertTrue(dao.queryArticle(id).isEmpty());
		assertTrue(dao.queryPics(id).isEmpty());
	}

	@Test
	public void articleMessagesAddUpUntilRead() {
		ArticleMessageService service = new ArticleMessageService();
		// Saves for the same user and article add up rather than add rows: article 100 gets 2 then
		// 3, article 101 gets 1, giving 2 rows and 6 unread.
		service.saveAll(new ArticleMessage[]{new ArticleMessage(null, 5, 100, 1, "文章", 2, 10L, true)});
		service.saveAll(new ArticleMessage[]{new ArticleMessage(null, 5, 100, 1, "文章", 3, 20L, true),
				new ArticleMessage(null, 5, 101, 2, "另一篇", 1, 30L, true)});

		List<ArticleMessage> unread = service.queryByUserId(5);
		assertEquals(2, unread.size());
		// Article 101, saved with the largest time value (30), comes first.
		assertEquals(101, (int) unread.get(0).getArticleId());
		assertEquals(6, service.countUnread(5));

		// Marking article 101 read removes its 1 from the total: 6 becomes 5.
		service.markRead(5, 101);
		assertEquals(5, service.countUnread(5));
		// clearUnread empties the unread query but keeps both rows, which queryMessages still
		// returns.
		service.clearUnread(5);
		assertEquals(0, service.queryByUserId(5).size());
		assertEquals(2, service.queryMessages(5).size());
		service.deleteByUser(5);
		assertTrue(service.queryMessages(5).isEmpty());
	}

	@Test
	public void likesAndTaskTiming() {
		ArticleLikeService likes = new ArticleLikeService();
		// Before any save there is no record at all for article 42.
		assertFalse(likes.hasRecord(42));
		likes.save(new ArticleLike(42, 1));
		assertTrue(likes.isLiked(42));
		// Saving 0 for the same article replaces the like: a record remains but it is no longer
		// liked.
		likes.save(new ArticleLike(42, 0));
		assertTrue(likes.hasRecord(42));
		assertFalse(likes.isLiked(42));

		RegisterTaskService tasks = new RegisterTaskService();
		// beginTask sets only the start time; the end time stays null until completeTask.
		RegisterTask begun = tasks.beginTask(9);
		assertNotNull(begun.getStartTime());
		assertNull(begun.getEndTime());
		tasks.completeTask(9);
		RegisterTask done = tasks.getTask(9);
		// Completing keeps the original start time and fills in the end time.
		assertEquals(begun.getStartTime(), done.getStartTime());
		assertNotNull(done.getEndTime());
		tasks.deleteAll();
		assertTrue(tasks.getAllTasks().isEmpty());
	}
}
