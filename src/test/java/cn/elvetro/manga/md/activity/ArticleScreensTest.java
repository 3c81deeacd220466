/*
 * Exercises the article detail and the article editor under Robolectric against a local server
 * that is started before each test and stopped after it. Draft state is read back through
 * ArticleDataBaseDao, so the assertions check what the editor saved and not only what it shows.
 * writeDraft prepares the editor that the draft and tag tests share. One test stops the server
 * partway through and restarts it on the same port, so that later requests and the @After stop
 * still find a running server.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.widget.FlowTagLayout;
import cn.elvetro.manga.ui.ActivityPostComment;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An article's detail (like, comment) and the article editor, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {
	/**
	 * Replaced inside leavingTheTagsBeforeTheyLoadKeepsTheSavedTags after a restart, so stopServer
	 * stops whichever instance is current.
	 */
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void articleDetailIsLikedAndCommented() throws Exception {
		Screens.logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticleDetail.class)
				.putExtra("article_id", 1).putExtra("refer", 0).putExtra("refer_param", "");
		ActivityArticleDetail detail = Screens.open(ActivityArticleDetail.class, intent);
		final TextView likes = (TextView) detail.findViewById(R.id.like_num_tv);
		// A like count of "0" appearing marks the detail as loaded; the like must then raise it to
		// exactly "1".
		assertTrue(Screens.runUntil(() -> "0".contentEquals(likes.getText()), 10000));
		String time = ((TextView) detail.findViewById(R.id.time_tv)).getText().toString();
		// The publish time must be shown as yyyy-MM-dd HH:mm:ss; on failure the assertion message
		// shows the actual text.
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Screens.click(detail.findViewById(R.id.like_ll));
		// The count is checked with no wait, so the like must update it at once.
		assertEquals("1", likes.getText().toString());
		// The comment form opens once the first comment page has come.
		shadowOf(detail).clearNextStartedActivities();
		// Each try clicks and only peeks, leaving the matching intent queued so that it can be
		// taken below.
		assertTrue(Screens.runUntil(() -> {
			Screens.click(detail.findViewById(R.id.edit_ll));
			Intent next = shadowOf(detail).peekNextStartedActivity();
			return next != null && ActivityPostComment.class.getName().equals(next.getComponent().getClassName());
		}, 10000));
		// The comment is posted from the form and listed under the article.
		Intent form = shadowOf(detail).getNextStartedActivity();
		ActivityPostComment post = Screens.open(ActivityPostComment.class, form);
		((EditText) post.findViewById(R.id.editText)).setText("新作都想看");
		// iv_act sends the comment, and the form finishes once posting is done.
		Screens.click(post.findViewById(R.id.iv_act));
		assertTrue(Screens.runUntil(post::isFinishing, 10000));
		// Robolectric does not pass the form's result back to the detail by itself, so it is
		// delivered here by hand.
		shadowOf(detail).receiveResult(form, shadowOf(post).getResultCode(), null);
		final RecyclerView list = (RecyclerView) detail.findViewById(R.id.detail_rcy);
		// Each try scrolls to the last item and lays the list out at 1080×1920, because a
		// RecyclerView only creates views for laid-out positions and the new comment sits at the
		// end.
		assertTrue(Screens.runUntil(() -> {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			return Screens.findByText(list, "新作都想看") != null;
		}, 10000));
	}

	/** The editor of this user, with the 同人 type picked and a title and text typed. */
	private static ActivityEditArticle writeDraft(int uid) throws Exception {
		// The uid extra names the user whose drafts the editor saves.
		ActivityEditArticle edit = Screens.open(ActivityEditArticle.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityEditArticle.class).putExtra("uid", uid));
		final FlowTagLayout types = (FlowTagLayout) edit.findViewById(R.id.flowTagLayout_type);
		// Exactly two children means the type list has loaded; index 1 is then clicked.
		assertTrue(Screens.runUntil(() -> types.getChildCount() == 2, 10000));
		Screens.click(types.getChildAt(1));
		((EditText) edit.findViewById(R.id.et_title)).setText("我的同人");
		((EditText) edit.findViewById(R.id.et_content)).setText("正文一段。");
		return edit;
	}

	@Test
	public void editorSavesADraftAndGoesOnToTags() throws Exception {
		Screens.logIn();
		int uid = UserSession.getInstance().getUserInfo().getUserId();
		ActivityEditArticle edit = writeDraft(uid);
		// Clears earlier starts, so the next started activity can only come from tv_next.
		shadowOf(edit).clearNextStartedActivities();
		Screens.click(edit.findViewById(R.id.tv_next));
		Intent next = shadowOf(edit).getNextStartedActivity();
		// If no screen started, the latest toast becomes the failure message and shows why the
		// editor refused.
		assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), next);
		assertEquals(ActivityAddArticleTag.class.getName(), next.getComponent().getClassName());
		// tv_next must already have saved exactly one draft for this user, with the picked type.
		assertEquals(1, new ArticleDataBaseDao().queryDrafts(uid).size());
		assertEquals("同人", new ArticleDataBaseDao().queryDrafts(uid).get(0).getType());
	}

	@Test
	public void leavingTheTagsBeforeTheyLoadKeepsTheSavedTags() throws Exception {
		Screens.logIn();
		int uid = UserSession.getInstance().getUserInfo().getUserId();
		ActivityEditArticle edit = writeDraft(uid);
		Screens.click(edit.findViewById(R.id.tv_next));
		Intent next = shadowOf(edit).getNextStartedActivity();
		final ActivityAddArticleTag tags = Screens.open(ActivityAddArticleTag.class, next);
		// downloadStatusBox leaving the VISIBLE state marks the tag request as answered.
		assertTrue(Screens.runUntil(() -> tags.findViewById(R.id.downloadStatusBox).getVisibility() != View.VISIBLE, 10000));
		((EditText) tags.findViewById(R.id.et_tag)).setText("推荐");
		Screens.click(tags.findViewById(R.id.iv_add));
		// Going back from the tag step stores its tags in the draft; saved below is the value that
		// the second visit must leave alone.
		tags.onBackPressed();
		String saved = new ArticleDataBaseDao().queryDrafts(uid).get(0).getTags();
		assertTrue(saved, saved.contains("推荐"));
		// The tag step is opened again while the server is down, so its tags never load; a tag is
		// typed and added meanwhile.
		int port = server.port();
		server.stop();
		try {
			// Reopens with the same intent, so the second visit targets the same draft.
			ActivityAddArticleTag again = Screens.open(ActivityAddArticleTag.class, next);
			((EditText) again.findViewById(R.id.et_tag)).setText("同人志");
			Screens.click(again.findViewById(R.id.iv_add));
			again.onBackPressed();
		} finally {
			// Restarting in finally keeps a server for stopServer even if the block throws.
			server = LocalServer.start(port);
		}
		// Tags added while loading never finished must not overwrite the earlier saved ones.
		assertEquals(saved, new ArticleDataBaseDao().queryDrafts(uid).get(0).getTags());
	}

	@Test
	public void tagStepOfAMissingArticleClosesWithoutLoading() throws Exception {
		Screens.logIn();
		// The articleId names no saved article, so the screen must finish as soon as it opens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAddArticleTag.class)
				.putExtra("uid", UserSession.getInstance().getUserInfo().getUserId())
				.putExtra("articleTitle", "我的同人").putExtra("articleContent", "正文一段。").putExtra("articleId", 99L);
		ActivityAddArticleTag tags = Screens.open(ActivityAddArticleTag.class, intent);
		assertTrue(tags.isFinishing());
		// A tag request sent anyway comes back within this time.
		Screens.runUntil(() -> false, 3000);
	}
}
