/*
 * Drives the community screens under Robolectric against a local server: replying and liking in a
 * comment thread, posting a comment with an album picture, the messages screen, the article
 * centre, the article editor's preview and publish flow, the picture picker, system messages and
 * sharing. Most tests start a screen from a bare host activity, take the started intent back with
 * next and open the following screen from that very intent. Results are handed back with
 * receiveResult, as the system would deliver them. Logged-in tests read the user's token through
 * key, and teardown clears the user session before stopping the server. The fake MediaStore
 * provider Pictures answers the album queries from the static files array that placePictures
 * fills.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.sys_msg.SystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;
import cn.elvetro.manga.md.fragment.FragmentDiscovery;
import cn.elvetro.manga.md.widget.FlowTagLayout;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityMangaComment;
import cn.elvetro.manga.ui.ActivityPostComment;
import cn.elvetro.manga.ui.ActivitySubComment;
import cn.elvetro.manga.ui.SubCommentDialog;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.AppLauncher;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The reply thread, comment likes and pictures, my topics, the article centre, the article
 * editor, the picture picker, messages and sharing, each opened the way the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
	private LocalServer server;
	/** The screen the jobs are opened from. */
	private Activity host;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		// Storage is mounted and granted, as on a phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.grantStorage();
		// A plain activity, built and set up fresh for each test, whose started intents next
		// reads.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		// Clears the logged-in user before the server stops, so the next test begins without a
		// user.
		UserSession.getInstance().clearUser(RuntimeEnvironment.getApplication());
		server.stop();
	}

	/**
	 * Needs a logged-in user: it reads the token straight from the session's user info.
	 */
	private static String key() {
		return UserSession.getInstance().getUserInfo().getToken();
	}

	/** Lays out a list as on a phone screen so its rows exist. */
	private static void layout(View list) {
		// Exact 1080x1920 measure specs make the list lay out its rows, so
		// findViewHolderForAdapterPosition and findViewById can reach the visible rows; callers
		// lay out again after the data changes.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
	}

	/**
	 * Each call consumes one started intent from the activity's shadow. A null component is
	 * compared as the string "null", so a mismatch fails with the whole intent as its message
	 * instead of throwing.
	 */
	private static Intent next(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(next.toString(), expected.getName(), String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName()));
		return next;
	}

	/** Posts a topic under a manga, then opens its reply thread from the manga's comment list. */
	private ActivitySubComment openThread(int mid, String text) throws Exception {
		// Posts straight through the API with the logged-in token; the test takes code 0 as
		// success.
		assertEquals(0, new ApiClient().postDiscuss(mid, 0, 0, 0, key(), text, null).code);
		// This only records the start on host; the intent is taken back with next and opened
		// explicitly.
		ActivityMangaComment.start(host, mid, "星河剑客", false, null);
		final Activity comments = Screens.open(ActivityMangaComment.class, next(host, ActivityMangaComment.class));
		assertTrue(Screens.runUntil(() -> Screens.findByText(comments.getWindow().getDecorView(), text) != null, 10000));
		// Without this layout the list has no rows yet, and R.id.layout below would not be found.
		layout(comments.findViewById(R.id.mangaCommentList));
		// findViewById returns the first view with this id in the comment list, and clicking it
		// starts the thread screen.
		comments.findViewById(R.id.layout).performClick();
		final ActivitySubComment thread = Screens.open(ActivitySubComment.class, next(comments, ActivitySubComment.class));
		// The thread's reply button being enabled is what openThread waits for before returning
		// the thread.
		assertTrue(Screens.runUntil(() -> thread.findViewById(R.id.iv_act).isEnabled(), 10000));
		return thread;
	}

	private static TopicResponse replies(int disId) {
		// Up to 50 replies of the topic disId, starting at offset 0.
		return new ApiClient().queryDiscussByParentOrdered(disId, false, 0, 50, true);
	}

	@Test
	public void replyIsPostedInTheThread() throws Exception {
		Screens.logIn();
		final ActivitySubComment thread = openThread(1001, "剑客的第一话很精彩");
		final View root = thread.getWindow().getDecorView();
		// The thread opens with the comment itself.
		assertTrue(AppLauncher.texts(thread.findViewById(R.id.subCommentList)).contains("剑客的第一话很精彩"));
		// The reply button starts the post form; the form is opened from that intent so its result
		// can be delivered back to the thread.
		Screens.click(thread.findViewById(R.id.iv_act));
		Intent post = next(thread, ActivityPostComment.class);
		ActivityPostComment form = Screens.open(ActivityPostComment.class, post);
		((EditText) form.findViewById(R.id.editText)).setText("同意，打斗很好看");
		Screens.click(form.findViewById(R.id.iv_act));
		assertTrue(Screens.runUntil(form::isFinishing, 10000));
		// The form must finish with result code 8, and the same code is passed back to the thread
		// so it reacts as it would after a real post.
		assertEquals(8, shadowOf(form).getResultCode());
		shadowOf(thread).receiveResult(post, 8, null);
		assertTrue(Screens.runUntil(() -> Screens.findByText(root, "同意，打斗很好看") != null, 10000));

		// A reply to that reply names its floor; tapping the name shows the reply it answers.
		View row = Screens.findByText(root, "同意，打斗很好看");
		// Climbs from the reply's text up to its row, whose id is R.id.layout; clicking the row
		// rather than the text starts a reply to that reply. The loop expects such an ancestor to
		// exist.
		while (row.getId() != R.id.layout) {
			row = (View) row.getParent();
		}
		Screens.click(row);
		post = next(thread, ActivityPostComment.class);
		form = Screens.open(ActivityPostComment.class, post);
		((EditText) form.findViewById(R.id.editText)).setText("我也这么觉得呢");
		Screens.click(form.findViewById(R.id.iv_act));
		assertTrue(Screens.runUntil(form::isFinishing, 10000));
		shadowOf(thread).receiveResult(post, 8, null);
		// A one-element array lets the lambda, which can only capture effectively final locals,
		// hand back the view it found.
		final TextView[] answer = new TextView[1];
		// The reply's text begins with the floor it answers, so the text is matched by its ending
		// rather than as a whole.
		assertTrue(Screens.runUntil(() -> (answer[0] = endingWith(root, "我也这么觉得呢")) != null, 10000));
		ClickableSpan[] tag = ((Spanned) answer[0].getText())
				.getSpans(0, answer[0].length(), ClickableSpan.class);
		// The first clickable span in the text is the floor name; clicking it should open the
		// SubCommentDialog holding the answered reply.
		tag[0].onClick(answer[0]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SubCommentDialog);
		assertNotNull(Screens.findByText(dialog.getWindow().getDecorView(), "同意，打斗很好看"));
	}

	/** The first shown text view under root whose text ends with the given text. */
	private static TextView endingWith(View root, String end) {
		// Searches depth first with children in order. A hidden view group is skipped with all its
		// children, but a TextView matches whatever its own visibility; null means no match.
		if (root instanceof TextView && ((TextView) root).getText().toString().endsWith(end)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = endingWith(((ViewGroup) root).getChildAt(i), end);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void commentIsLikedInTheThread() throws Exception {
		Screens.logIn();
		ActivitySubComment thread = openThread(1002, "樱花街的信写得真细腻");
		// The thread's pid extra is the topic's id (0 if absent), and contents[0] is taken as the
		// topic itself, which has no likes yet.
		ChatMessage topic = replies(thread.getIntent().getIntExtra("pid", 0)).contents[0];
		assertEquals(0, topic.likeCount);
		Screens.click(thread.findViewById(R.id.like_layout));
		// Polls the server rather than the screen until the like count reaches 1.
		assertTrue(Screens.runUntil(() -> replies(topic.disId).contents[0].likeCount == 1, 10000));
	}

	/** Answers the MediaStore's picture table with the given files, all in one album. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static so placePictures can set the files that the registered provider instance later
		 * reads; every test in the class shares it.
		 */
		static File[] files = new File[0];

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor always has exactly the requested columns. Only the external images URI
			// gets rows; any other URI gets an empty cursor.
			MatrixCursor cursor = new MatrixCursor(columns);
			if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
				for (int i = 0; i < files.length; i++) {
					Object[] row = new Object[columns.length];
					for (int c = 0; c < columns.length; c++) {
						switch (columns[c]) {
							// Ids are 1-based positions. Every file shares bucket id "7" and one
							// album name, so the picker sees a single album. DATE_MODIFIED turns
							// lastModified milliseconds into seconds, e.g. 1500000000123 becomes
							// 1500000000. Columns not handled here stay null.
							case MediaStore.Images.Media._ID: row[c] = String.valueOf(i + 1); break;
							case MediaStore.Images.Media.DATA: row[c] = files[i].getPath(); break;
							case MediaStore.Images.Media.DISPLAY_NAME:
							case MediaStore.Images.Media.TITLE: row[c] = files[i].getName(); break;
							case MediaStore.Images.Media.SIZE: row[c] = String.valueOf(files[i].length()); break;
							case MediaStore.Images.Media.BUCKET_ID: row[c] = "7"; break;
							case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[c] = "相机"; break;
							case MediaStore.Images.Media.DATE_MODIFIED: row[c] = files[i].lastModified() / 1000; break;
							default: break;
						}
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts small GIF files (header only, never decoded) in the picture table. */
	private static File[] placePictures(String... names) throws Exception {
		// Relies on the mounted storage state set in startServer; mkdirs does nothing if the
		// folder already exists.
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
		dir.mkdirs();
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(dir, names[i]);
			// Each file holds a GIF header followed by its own name, so files differ in content
			// and size.
			Files.write(files[i].toPath(), ("GIF89a" + names[i]).getBytes("UTF-8"));
		}
		Pictures.files = files;
		// Registering under MediaStore.AUTHORITY makes the resolver send the picker's queries to
		// Pictures, which reads the files just stored in Pictures.files.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Pictures());
		return files;
	}

	/** Opens the picker from an intent, ticks the first picture and confirms. */
	private static ActivitySelectPic pickFirst(Intent intent) throws Exception {
		final ActivitySelectPic pick = Screens.open(ActivitySelectPic.class, intent);
		final RecyclerView grid = pick.findViewById(R.id.recyclerView);
		assertTrue(Screens.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0, 10000));
		layout(grid);
		// rl_select ticks a picture, whereas rl_item, used in another test, opens the preview.
		Screens.click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_select));
		Screens.click(pick.findViewById(R.id.tv_done));
		// Done must finish the picker at once, leaving its result intent on the shadow for the
		// caller to read.
		assertTrue(pick.isFinishing());
		return pick;
	}

	@Test
	public void commentIsPostedWithAPictureFromTheAlbum() throws Exception {
		Screens.logIn();
		File[] files = placePictures("a.gif", "b.gif");
		// Pictures are offered once the manga's comment page has come with its picture rule.
		assertEquals(0, new ApiClient().postDiscuss(1003, 0, 0, 0, key(), "第一个来看侦探猫", null).code);
		ActivityMangaComment.start(host, 1003, "猫咪侦探社", false, null);
		final Activity comments = Screens.open(ActivityMangaComment.class, next(host, ActivityMangaComment.class));
		assertTrue(Screens.runUntil(() -> Screens.findByText(comments.getWindow().getDecorView(), "第一个来看侦探猫") != null, 10000));
		Screens.click(comments.findViewById(R.id.iv_act));
		ActivityPostComment form = Screens.open(ActivityPostComment.class, next(comments, ActivityPostComment.class));
		Screens.click(form.findViewById(R.id.select_pic));
		// If no screen was started, the latest toast becomes the failure message; peek leaves the
		// intent in place for next below.
		assertNotNull(ShadowToast.getTextOfLatestToast(), shadowOf(form).peekNextStartedActivity());
		Intent pickIntent = next(form, ActivitySelectPic.class);
		ActivitySelectPic pick = pickFirst(pickIntent);
		// The picked paths come back under select_pic_item and are handed to the form by hand, as
		// the system would deliver them.
		Intent picked = shadowOf(pick).getResultIntent();
		assertEquals(1, picked.getStringArrayListExtra("select_pic_item").size());
		shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, picked);
		// The picked picture is shown full screen from its thumbnail.
		RecyclerView thumbs = form.findViewById(R.id.pic_grid);
		layout(thumbs);
		// Clicking the thumbnail starts the gallery, which shows "1/1" for the single picked
		// picture.
		Screens.click(thumbs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pic));
		ActivityGallery gallery = Screens.open(ActivityGallery.class, next(form, ActivityGallery.class));
		assertNotNull(Screens.findByText(gallery.getWindow().getDecorView(), "1/1"));
		((EditText) form.findViewById(R.id.editText)).setText("侦探猫的帽子好可爱");
		Screens.click(form.findViewById(R.id.iv_act));
		// On failure the message joins the latest toast and the latest alert dialog's message, to
		// show why the form did not finish.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()) + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(),
				Screens.runUntil(form::isFinishing, 10000));

		TopicResponse topics = new ApiClient().queryDiscussByUser(UserSession.getInstance().getUserInfo().getUserId(), 0, 50);
		ChatMessage posted = null;
		// No break, so the last matching topic wins; posted stays null if none matches.
		for (ChatMessage topic : topics.contents) {
			if ("侦探猫的帽子好可爱".equals(topic.text)) {
				posted = topic;
			}
		}
		assertEquals(1, posted.images.length);
		// Both album files must still exist after the post, the picked one included.
		assertTrue(files[0].exists() && files[1].exists());
	}

	@Test
	public void messagesListRepliesToMeAndMyTopics() throws Exception {
		Screens.logIn();
		// With no topic yet, 我的话题 says so.
		ActivityUserMessage none = Screens.open(ActivityUserMessage.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserMessage.class));
		((ViewPager) none.findViewById(R.id.view_pager)).setCurrentItem(2);
		// Page 2 of the pager is the my-topics page, which shows "暂无话题" while the user has no
		// topic.
		assertTrue(Screens.runUntil(() -> Screens.findByText(page(none, 2), "暂无话题") != null, 10000));
		ApiClient api = new ApiClient();
		assertEquals(0, api.postDiscuss(1001, 0, 0, 0, key(), "追更到最新一话了", null).code);
		// Another user replies to that comment.
		int mine = api.queryDiscussByUser(UserSession.getInstance().getUserInfo().getUserId(), 0, 50).contents[0].disId;
		// The reply goes out under a second account's token from loginBuka, so it counts as a
		// reply from someone else.
		assertEquals(0, api.postDiscuss(1001, mine, 0, 0, api.loginBuka("editor", "editor-pass").token, "编辑也在追", null).code);
		// A new messages screen is opened so that its pages load after the reply exists.
		ActivityUserMessage messages = Screens.open(ActivityUserMessage.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserMessage.class));
		// 回复我的 shows the reply with my comment under it.
		final View replies = page(messages, 0);
		assertTrue(Screens.runUntil(() -> Screens.findByText(replies, "编辑也在追") != null
				&& Screens.findByText(replies, "追更到最新一话了") != null, 10000));
		((ViewPager) messages.findViewById(R.id.view_pager)).setCurrentItem(2);
		final View topics = page(messages, 2);
		assertTrue(Screens.runUntil(() -> Screens.findByText(topics, "追更到最新一话了") != null, 10000));
		assertNull(Screens.findByText(topics, "暂无话题"));
	}

	/** The view of a page of the messages screen's pager. */
	private static View page(ActivityUserMessage messages, int position) {
		// The tag follows FragmentPagerAdapter's page tag format, android:switcher:<pager
		// id>:<position>; the page must already have been created, otherwise findFragmentByTag
		// returns null.
		return messages.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
	}

	@Test
	public void articleCentreShowsTheArticles() throws Exception {
		ActivityArticleCenter.start(host);
		final ActivityArticleCenter centre = Screens.open(ActivityArticleCenter.class, next(host, ActivityArticleCenter.class));
		assertNotNull(centre.getSupportFragmentManager().findFragmentById(R.id.fragment_discovery));
		assertTrue(centre.getSupportFragmentManager().findFragmentById(R.id.fragment_discovery) instanceof FragmentDiscovery);
		final View root = centre.getWindow().getDecorView();
		assertTrue(Screens.runUntil(() -> Screens.findByText(root, "十二月新作速览") != null, 10000));
		// The centre's other pages load too: the test ends once every load has been delivered.
		assertTrue(Screens.runUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void picturesArePreviewedFullScreenAndPicked() throws Exception {
		File[] files = placePictures("c.gif", "d.gif");
		// The picker reads both extras; select_count_max 3 leaves room to tick more than one
		// picture.
		final ActivitySelectPic pick = Screens.open(ActivitySelectPic.class, new Intent(RuntimeEnvironment.getApplication(), ActivitySelectPic.class)
				.putExtra("select_mode", 1).putExtra("select_count_max", 3));
		final RecyclerView grid = pick.findViewById(R.id.recyclerView);
		assertTrue(Screens.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2, 10000));
		layout(grid);
		// rl_item on the second cell opens the preview at that picture, so the preview shows
		// "2/2".
		Screens.click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_item));
		Intent previewIntent = next(pick, ActivitySelectPicPreview.class);
		final ActivitySelectPicPreview preview = Screens.open(ActivitySelectPicPreview.class, previewIntent);
		final View root = preview.getWindow().getDecorView();
		assertTrue(Screens.runUntil(() -> Screens.findByText(root, "2/2") != null, 10000));
		// The tick is made in the preview, and back returns the preview's selection as its result,
		// which is handed to the picker; done then returns only the second file's path.
		Screens.click(preview.findViewById(R.id.ll_select));
		preview.onBackPressed();
		shadowOf(pick).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		Screens.click(pick.findViewById(R.id.tv_done));
		assertEquals(Collections.singletonList(files[1].getPath()),
				shadowOf(pick).getResultIntent().getStringArrayListExtra("select_pic_item"));
	}

	@Test
	public void pickerRefusesPicturesPastItsLimit() throws Exception {
		placePictures("e.gif", "f.gif");
		final ActivitySelectPic pick = Screens.open(ActivitySelectPic.class, new Intent(RuntimeEnvironment.getApplication(), ActivitySelectPic.class)
				.putExtra("select_mode", 1).putExtra("select_count_max", 1));
		final RecyclerView grid = pick.findViewById(R.id.recyclerView);
		assertTrue(Screens.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2, 10000));
		layout(grid);
		Screens.click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_select));
		// The grid is laid out again after the first tick, before the second row's holder is
		// fetched.
		layout(grid);
		Screens.click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_select));
		// With select_count_max 1 the second tick is refused with a tip that carries the limit,
		// and only the first pick is returned.
		assertEquals(pick.getString(R.string.pic_select_tips, 1), ShadowToast.getTextOfLatestToast());
		Screens.click(pick.findViewById(R.id.tv_done));
		assertEquals(1, shadowOf(pick).getResultIntent().getStringArrayListExtra("select_pic_item").size());
	}

	/**
	 * Opens the editor as the article centre's write menu does. (The menu ignores a tap soon after
	 * the last one it took, so only one test goes through it.)
	 */
	private ActivityEditArticle openEditor() throws Exception {
		ActivityArticleCenter.start(host);
		ActivityArticleCenter centre = Screens.open(ActivityArticleCenter.class, next(host, ActivityArticleCenter.class));
		Screens.click(centre.findViewById(R.id.discovery_edit_iv));
		// The write menu is a support DialogFragment found by its tag, and its tv_edit entry leads
		// to the editor.
		android.support.v4.app.DialogFragment menu = (android.support.v4.app.DialogFragment)
				centre.getSupportFragmentManager().findFragmentByTag("edit_article_tag");
		Screens.click(menu.getView().findViewById(R.id.tv_edit));
		// The warning is a framework DialogFragment kept in the other fragment manager; it may not
		// be shown, so it is confirmed only when present.
		android.app.DialogFragment warning = (android.app.DialogFragment) centre.getFragmentManager().findFragmentByTag("warning");
		if (warning != null) {
			Screens.click(warning.getView().findViewById(R.id.confirm_bt));
		}
		ActivityEditArticle edit = Screens.open(ActivityEditArticle.class, next(centre, ActivityEditArticle.class));
		final FlowTagLayout types = (FlowTagLayout) edit.findViewById(R.id.flowTagLayout_type);
		// Waits until both type tags are shown, then picks the second one.
		assertTrue(Screens.runUntil(() -> types.getChildCount() == 2, 10000));
		Screens.click(types.getChildAt(1));
		return edit;
	}

	@Test
	public void articleIsPreviewedFromTheEditor() throws Exception {
		Screens.logIn();
		// Opened directly with the user's id as the uid extra rather than through openEditor,
		// since only one test goes through the write menu.
		ActivityEditArticle edit = Screens.open(ActivityEditArticle.class, new Intent(RuntimeEnvironment.getApplication(), ActivityEditArticle.class)
				.putExtra("uid", UserSession.getInstance().getUserInfo().getUserId()));
		((EditText) edit.findViewById(R.id.et_title)).setText("预览标题");
		((EditText) edit.findViewById(R.id.et_content)).setText("预览的正文 100% 好看");
		Screens.click(edit.findViewById(R.id.ll_preview_article));
		final ActivityArticlePreview preview = Screens.open(ActivityArticlePreview.class, next(edit, ActivityArticlePreview.class));
		final WebView web = preview.findViewById(R.id.preview_av);
		// The preview loads its HTML through loadDataWithBaseURL, and the shadow keeps the last
		// call; that data must hold the title and the body, % sign included.
		assertTrue(Screens.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("预览标题") && html.contains("预览的正文 100% 好看"));
	}

	@Test
	public void articleIsWrittenWithRecommendedMangaAndPublished() throws Exception {
		Screens.logIn();
		Application app = RuntimeEnvironment.getApplication();
		// The system binds the screens to the app's service.
		ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();
		Intent bind = new Intent(app, ServiceMain.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ServiceMain.class),
				service.get().onBind(bind));
		try {
			ActivityEditArticle edit = openEditor();
			((EditText) edit.findViewById(R.id.et_title)).setText("推荐两部好漫画");
			((EditText) edit.findViewById(R.id.et_content)).setText("最近读到的好作品。");
			Screens.click(edit.findViewById(R.id.tv_next));
			final ActivityAddArticleTag tags = Screens.open(ActivityAddArticleTag.class, next(edit, ActivityAddArticleTag.class));
			// The tag screen counts as loaded once downloadStatusBox is no longer visible.
			assertTrue(Screens.runUntil(() -> tags.findViewById(R.id.downloadStatusBox).getVisibility() != View.VISIBLE, 10000));
			((EditText) tags.findViewById(R.id.et_tag)).setText("推荐");
			// The tag is added with iv_add before tv_next moves on to the recommendation screen.
			Screens.click(tags.findViewById(R.id.iv_add));
			Screens.click(tags.findViewById(R.id.tv_next));
			ActivityEditArticleRecom recom = Screens.open(ActivityEditArticleRecom.class, next(tags, ActivityEditArticleRecom.class));
			RecyclerView slots = recom.findViewById(R.id.recyclerView);
			layout(slots);
			// Tapping the logo of slot 1 starts the search screen that adds a manga to that slot.
			Screens.click(slots.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.manga_logo));
			Intent addIntent = next(recom, ActivityAddArticleRecom.class);
			ActivityAddArticleRecom add = Screens.open(ActivityAddArticleRecom.class, addIntent);
			((EditText) add.findViewById(R.id.et_search)).setText("星河");
			Screens.click(add.findViewById(R.id.iv_search));
			final RecyclerView found = add.findViewById(R.id.recyclerView);
			assertTrue(Screens.runUntil(() -> found.getAdapter().getItemCount() > 0, 10000));
			layout(found);
			Screens.click(found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_item));
			Screens.click(add.findViewById(R.id.ll_bottom));
			assertTrue(add.isFinishing());
			// The add screen's result goes back to recom by hand, and the slots are laid out again
			// so the new row shows the manga's title.
			shadowOf(recom).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
			layout(slots);
			assertTrue(AppLauncher.texts(slots).toString(), AppLauncher.texts(slots).contains("星河剑客"));

			Screens.click(recom.findViewById(R.id.tv_next));
			// tv_next shows a dialog; publishing from it finishes recom at once, while the article
			// reaches the server later, so the article list is polled.
			Dialog dialog = ShadowDialog.getLatestDialog();
			Screens.click(dialog.findViewById(R.id.tv_publish));
			assertTrue(recom.isFinishing());
			final String key = key();
			assertTrue(Screens.runUntil(() -> new ApiClient().getArticleList(key, 0, 0, 10).contains("推荐两部好漫画"), 10000));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void systemMessagesAreReadAndCleared() throws Exception {
		SystemMessageService messages = new SystemMessageService();
		// Two unread messages are saved straight to the store, so the count is 2 before the screen
		// opens.
		messages.save(new SystemMessage(1, "维护通知", "今晚停机维护", new Date(1000L), "", 0, "", false, 0));
		messages.save(new SystemMessage(2, "新功能", "支持夜间模式", new Date(5000L), "", 0, "", false, 0));
		assertEquals(2, messages.countUnread());
		ActivitySystemMessage.start(host);
		// Built with a controller rather than Screens.open, so the screen can be paused, stopped
		// and destroyed; after that no message may remain unread.
		ActivityController<ActivitySystemMessage> read = Robolectric.buildActivity(ActivitySystemMessage.class,
				next(host, ActivitySystemMessage.class)).setup();
		final View root = read.get().getWindow().getDecorView();
		assertTrue(Screens.runUntil(() -> Screens.findByText(root, "支持夜间模式") != null, 5000));
		read.pause().stop().destroy();
		assertEquals(0, messages.countUnread());

		ActivitySystemMessage.start(host);
		ActivitySystemMessage screen = Screens.open(ActivitySystemMessage.class, next(host, ActivitySystemMessage.class));
		final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// The delete-all item can only be used once the toolbar menu holds it; confirming the
		// alert must empty both the store and the list.
		assertTrue(Screens.runUntil(() -> menu.findItem(R.id.delete_all) != null, 5000));
		assertTrue(menu.performIdentifierAction(R.id.delete_all, 0));
		Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(messages.loadAllSorted().isEmpty());
		assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
	}

	/** On a device the system's chooser answers a share. */
	private static void installChooser() {
		// A package manager entry for ACTION_CHOOSER with the platform chooser's package and
		// class, so a share chooser intent resolves to an activity.
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
	}

	/** Taps a target in the share dialog on screen. */
	private static void tapShareTarget(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Screens.click(Screens.findByText(dialog.getWindow().getDecorView(), name));
	}

	@Test
	public void articleIsSharedToQqAndTheSystemChooser() throws Exception {
		installChooser();
		final ActivityArticleDetail detail = Screens.open(ActivityArticleDetail.class, new Intent(RuntimeEnvironment.getApplication(),
				ActivityArticleDetail.class).putExtra("article_id", 1).putExtra("refer", 0).putExtra("refer_param", ""));
		assertTrue(Screens.runUntil(() -> detail.findViewById(R.id.share_ll).hasOnClickListeners(), 10000));
		Screens.click(detail.findViewById(R.id.share_ll));
		tapShareTarget(detail.getString(R.string.qq));
		// QQ is reported as not installed, so tapping it only shows that toast.
		assertEquals(detail.getString(R.string.qq_not_installed), ShadowToast.getTextOfLatestToast());
		// Clears the started intents so that the next one read is the chooser's.
		shadowOf(detail).clearNextStartedActivities();
		tapShareTarget(detail.getString(R.string.more));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text must contain the article path with id 1, matching the article_id extra.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("/article?id=1"));
	}

	@Test
	public void pageIsSharedThroughTheShareScreen() throws Exception {
		installChooser();
		// openShare gets a JSON object with way, title, text and url, and must start
		// ActivityShare, which shows the share dialog.
		LinkRouter.openShare(host,
				"{\"way\":32,\"title\":\"活动页\",\"text\":\"快来看\",\"url\":\"http://127.0.0.1/event\"}");
		ActivityShare share = Screens.open(ActivityShare.class, next(host, ActivityShare.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the system share is offered for way 32.
		assertEquals(null, Screens.findByText(dialog.getWindow().getDecorView(), share.getString(R.string.qq)));
		tapShareTarget(share.getString(R.string.more));
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// For this way value the shared text is exactly the url from the JSON.
		assertEquals("http://127.0.0.1/event", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Dismissing the dialog must make the share screen finish.
		dialog.dismiss();
		assertTrue(Screens.runUntil(share::isFinishing, 2000));
	}
}
