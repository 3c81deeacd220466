package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.common.widget.ViewSwitchPagerTabbar;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.ThirdPartyLogin;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserAccount;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.ui.hd.CommentListView;
import cn.elvetro.manga.ui.hd.HDActivityLogin;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.manga.ui.hd.HDActivityMangaDetail;
import cn.elvetro.manga.ui.hd.HDActivityRegister2;
import cn.elvetro.manga.ui.hd.HDActivityUserCenter;
import cn.elvetro.manga.ui.hd.HDViewMangaSubCommentList;
import cn.elvetro.manga.util.AccountValidator;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The tablet interface's comment and account jobs, each from the launcher with vertype 1, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class TabletAccountJobsTest {
	private LocalServer server;
	private Application app;
	private Activity main;

	@Before
	public void startAsTablet() throws Exception {
		server = LocalServer.startForApp();
		// A device with its storage mounted, where the app keeps its files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		main = AppLauncher.startTablet();
	}

	@After
	public void stopServer() {
		UserSession.getInstance().clearUser(app);
		server.stop();
	}

	/** An account registered on the server as the register screen does, signed in on the login screen. */
	private void logIn(String user, String password) throws Exception {
		assertEquals(0, new ApiClient().registerUser(1, user, AccountValidator.hashCredential(user, password), "").code);
		main.startActivity(new Intent(main, HDActivityLogin.class));
		Activity login = AppLauncher.openNext(main, HDActivityLogin.class);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		AppLauncher.idle(2000);
		keepFavourites();
		assertTrue(UserSession.getInstance().isLoggedIn());
	}

	/** The row of a list that shows the text, as the app binds it (views of the list's rows with id "layout"). */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View layout = list.getChildAt(i).findViewById(R.id.layout);
			if (layout != null && AppLauncher.texts(layout).contains(text)) {
				return layout;
			}
		}
		throw new AssertionError(text + " not in " + AppLauncher.texts(list));
	}

	private static List<String> discussTexts(TopicResponse response) {
		List<String> out = new ArrayList<String>();
		for (ChatMessage m : response.contents) {
			out.add(m.text);
		}
		return out;
	}

	/** Writes a text in the post form the screen shows in its container, and sends it. */
	private static void send(FragmentActivity screen, String text) throws Exception {
		View form = screen.findViewById(R.id.layout_container);
		((EditText) form.findViewById(R.id.editText)).setText(text);
		form.findViewById(R.id.send_comment).performClick();
		AppLauncher.idle(1500);
	}

	/** A manga's comments: posted from its detail screen, replied to, the reply deleted, another's comment reported. */
	@Test
	public void mangaCommentsPostedRepliedDeletedAndReported() throws Exception {
		ApiClient api = new ApiClient();
		String editorKey = api.loginBuka("editor", "editor-pass").token;
		assertEquals(0, api.postDiscuss(1003, 0, 0, 0, editorKey, "编辑推荐这部猫咪漫画", null).code);
		logIn("reader@example.com", "secret1");
		Intent intent = new Intent(main, HDActivityMangaDetail.class);
		intent.putExtra("mid", 1003);
		intent.putExtra("mname", "猫咪侦探社");
		main.startActivity(intent);
		FragmentActivity detail = (FragmentActivity) AppLauncher.openNext(main, HDActivityMangaDetail.class);
		ViewBukaViewPager pager = (ViewBukaViewPager) detail.findViewById(R.id.buka_viewPager);
		pager.setCurrentPage(1, false);
		AppLauncher.idle(1000);
		CommentListView comments = (CommentListView) pager.getCurrentPage().getView();

		detail.findViewById(R.id.manga_post_comment).performClick();
		AppLauncher.idle(300);
		send(detail, "会说话的猫太可爱了");
		assertTrue(discussTexts(api.queryDiscussByMid(1003, 0, 50)).contains("会说话的猫太可爱了"));

		// The comment's thread: a reply posted from it, then deleted from its menu.
		row(comments.getListView(), "会说话的猫太可爱了").performClick();
		AppLauncher.idle(1000);
		int disId = 0;
		int editors = 0;
		for (ChatMessage m : comments.getData()) {
			disId = "会说话的猫太可爱了".equals(m.text) ? m.disId : disId;
			editors = "编辑推荐这部猫咪漫画".equals(m.text) ? m.disId : editors;
		}
		View thread = detail.findViewById(R.id.layout_container);
		thread.findViewById(R.id.post_comment).performClick();
		AppLauncher.idle(300);
		send(detail, "同意，侦探猫最棒");
		assertTrue(discussTexts(api.queryDiscussByParent(disId, false, 0, 50)).contains("同意，侦探猫最棒"));
		HDViewMangaSubCommentList replies = (HDViewMangaSubCommentList) thread.findViewById(R.id.sub_comment_list);
		assertTrue(row(replies.getListView(), "同意，侦探猫最棒").performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppLauncher.idle(1000);
		assertFalse(discussTexts(api.queryDiscussByParent(disId, false, 0, 50)).contains("同意，侦探猫最棒"));

		// Back on the manga's comments, the editor's comment is reported.
		detail.onBackPressed();
		AppLauncher.idle(300);
		assertTrue(row(comments.getListView(), "编辑推荐这部猫咪漫画").performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppLauncher.idle(500);
		assertEquals(app.getString(R.string.mangaCommentTipoffTips), ShadowToast.getTextOfLatestToast());
		assertTrue(server.store.reported(editors));
	}

	/** Opens a manga's detail screen on its comments page, as the grids and routes do with its id and name. */
	private FragmentActivity openComments(int mid, String name) throws Exception {
		Intent intent = new Intent(main, HDActivityMangaDetail.class);
		intent.putExtra("mid", mid);
		intent.putExtra("mname", name);
		main.startActivity(intent);
		FragmentActivity detail = (FragmentActivity) AppLauncher.openNext(main, HDActivityMangaDetail.class);
		((ViewBukaViewPager) detail.findViewById(R.id.buka_viewPager)).setCurrentPage(1, false);
		AppLauncher.idle(1000);
		return detail;
	}

	/** Another user's profile, opened from the head of their comment, then their favourites and their comments. */
	@Test
	public void otherUsersProfileFavouritesAndComments() throws Exception {
		ApiClient api = new ApiClient();
		String editorKey = api.loginBuka("editor", "editor-pass").token;
		assertEquals(0, api.postDiscuss(1003, 0, 0, 0, editorKey, "编辑推荐这部猫咪漫画", null).code);
		JSONArray edit = new JSONArray().put(new JSONObject().put("mid", 1001).put("oper", 1));
		assertEquals(0, api.getFavoriteList(editorKey, edit, false).code);

		FragmentActivity detail = openComments(1003, "猫咪侦探社");
		CommentListView comments = (CommentListView) ((ViewBukaViewPager) detail.findViewById(R.id.buka_viewPager))
				.getCurrentPage().getView();
		row(comments.getListView(), "编辑推荐这部猫咪漫画").findViewById(R.id.headBtn).performClick();
		AppLauncher.idle(1000);
		View profile = detail.findViewById(R.id.layout_container);
		assertTrue(AppLauncher.texts(profile).toString(), AppLauncher.texts(profile).contains("官方编辑"));

		profile.findViewById(R.id.layout_favorite).performClick();
		AppLauncher.idle(1500);
		assertTrue(AppLauncher.texts(profile).toString(), AppLauncher.texts(profile).contains("星河剑客"));
		detail.onBackPressed();
		AppLauncher.idle(300);
		profile.findViewById(R.id.layout_comment).performClick();
		AppLauncher.idle(1500);
		assertTrue(AppLauncher.texts(profile).toString(), AppLauncher.texts(profile).contains("编辑推荐这部猫咪漫画"));
	}

	/** The page shown on top in the user centre's container. */
	private static View top(FragmentActivity center) {
		ViewGroup container = (ViewGroup) center.findViewById(R.id.container);
		return container.getChildAt(container.getChildCount() - 1);
	}

	/** Taps a view of the page on top of the user centre and lets what it opens load. */
	private static void tap(FragmentActivity center, int id) throws Exception {
		top(center).findViewById(id).performClick();
		AppLauncher.idle(1000);
	}

	/**
	 * My account, from the "my" page: the profile edited, a new avatar uploaded (bytes the picker
	 * leaves, never decoded), favourites made private, my comments and the replies to them, log out.
	 */
	@Test
	public void myAccountEditedAvatarPrivacyCommentsAndLogout() throws Exception {
		logIn("reader@example.com", "secret1");
		ApiClient api = new ApiClient();
		int uid = UserSession.getInstance().getUserInfo().getUserId();
		String myKey = UserSession.getInstance().getUserInfo().getToken();
		assertEquals(0, api.postDiscuss(1002, 0, 0, 0, myKey, "寄错的信也能有好结局", null).code);
		int disId = api.queryDiscussByMid(1002, 0, 50).contents[0].disId;
		String editorKey = api.loginBuka("editor", "editor-pass").token;
		assertEquals(0, api.postDiscuss(0, disId, 0, 0, editorKey, "编辑也这么觉得", null).code);

		((ViewBukaViewPager) main.findViewById(R.id.buka_viewPager)).setCurrentPage(3, false);
		AppLauncher.idle(500);
		main.findViewById(R.id.userInfoLayout).performClick();
		FragmentActivity center = (FragmentActivity) AppLauncher.openNext(main, HDActivityUserCenter.class);

		tap(center, R.id.edit_user_info);
		String name = api.getUserInfo(uid).name;
		EditText nick = (EditText) center.findViewById(R.id.layout_nick).findViewById(R.id.edit_text);
		nick.setText("");
		tap(center, R.id.user_finish_edit);
		assertEquals("昵称不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(name, api.getUserInfo(uid).name);
		nick.setText("侦探迷");
		((EditText) center.findViewById(R.id.layout_sign).findViewById(R.id.edit_text)).setText("喜欢推理漫画");
		tap(center, R.id.user_finish_edit);
		assertEquals("侦探迷", api.getUserInfo(uid).name);
		assertEquals("喜欢推理漫画", api.getUserInfo(uid).intro);

		tap(center, R.id.user_head);
		// The screens started before (recorded for the whole app) come first.
		Intent pick = shadowOf(center).getNextStartedActivityForResult().intent;
		while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
			pick = shadowOf(center).getNextStartedActivityForResult().intent;
		}
		File picked = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(picked.toPath(), "cropped head".getBytes("UTF-8"));
		shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		AppLauncher.idle(1500);
		String head = api.getUserInfo(uid).head;
		assertEquals(head, UserSession.getInstance().getUserInfo().getHeadUrl());
		assertTrue(head, head.contains("/uploads/"));
		center.onBackPressed();
		AppLauncher.idle(300);
		assertTrue(AppLauncher.texts(top(center)).toString(), AppLauncher.texts(top(center)).contains("侦探迷"));

		tap(center, R.id.user_privacy);
		tap(center, R.id.layout_show_favorite);
		assertEquals(1, api.getUserInfo(uid).mask);
		center.onBackPressed();
		AppLauncher.idle(300);

		tap(center, R.id.user_comment);
		View mine = top(center).findViewById(R.id.user_comment);
		assertTrue(AppLauncher.texts(mine).toString(), AppLauncher.texts(mine).contains("寄错的信也能有好结局"));
		((ViewSwitchPagerTabbar) top(center).findViewById(R.id.tabbar)).selectTab(1);
		AppLauncher.idle(1000);
		View replies = top(center).findViewById(R.id.user_comment_replies);
		assertTrue(AppLauncher.texts(replies).toString(), AppLauncher.texts(replies).containsAll(Arrays.asList("编辑也这么觉得", "寄错的信也能有好结局")));
		center.onBackPressed();
		AppLauncher.idle(300);

		tap(center, R.id.edit_user_info);
		tap(center, R.id.logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle(300);
		assertFalse(UserSession.getInstance().isLoggedIn());
		assertTrue(center.isFinishing());
	}

	/** The screen an activity started for a result last of its kind (the app's earlier ones come first), opened. */
	private static Intent startedForResult(Activity from, Class<?> expected) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		while (started != null && !expected.getName().equals(started.intent.getComponent().getClassName())) {
			started = shadowOf(from).getNextStartedActivityForResult();
		}
		assertNotNull(expected.getName() + " was not started", started);
		return started.intent;
	}

	/** Answers the question a login of a known account asks (keep the favourites of this device). */
	private static void keepFavourites() throws Exception {
		AlertDialog merge = ShadowAlertDialog.getLatestAlertDialog();
		if (merge != null && merge.isShowing()) {
			merge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppLauncher.idle(500);
		}
	}

	/** Registers a phone number from the login screen with the code the server sends it by SMS; the new account is signed in. */
	@Test
	public void registerWithSmsCode() throws Exception {
		main.startActivity(new Intent(main, HDActivityLogin.class));
		FragmentActivity login = (FragmentActivity) AppLauncher.openNext(main, HDActivityLogin.class);
		login.findViewById(R.id.regBtn).performClick();
		Intent registerIntent = startedForResult(login, HDActivityRegister2.class);
		Activity register = AppLauncher.open(registerIntent, 500);
		View form = register.findViewById(R.id.container);
		((EditText) form.findViewById(R.id.layout_username).findViewById(R.id.edit_text)).setText("13800138000");
		form.findViewById(R.id.getVercode).performClick();
		AppLauncher.idle(1000);
		String sms = server.store.lastSentTo("13800138000");
		assertNotNull("no code was sent", sms);
		((EditText) form.findViewById(R.id.layout_password).findViewById(R.id.edit_text)).setText("secret1");
		((EditText) form.findViewById(R.id.layout_repassword).findViewById(R.id.edit_text)).setText("secret1");
		((EditText) form.findViewById(R.id.layout_vercode).findViewById(R.id.edit_text)).setText(sms.replaceAll("\\D", ""));
		form.findViewById(R.id.register).performClick();
		AppLauncher.idle(1500);
		assertTrue(register.isFinishing());

		shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		AppLauncher.idle(1500);
		keepFavourites();
		int uid = new ApiClient().loginBuka("13800138000", AccountValidator.hashCredential("13800138000", "secret1")).uid;
		assertTrue(uid > 0);
		assertTrue(UserSession.getInstance().isLoggedIn());
		assertEquals(uid, UserSession.getInstance().getUserInfo().getUserId());
	}

	/** An account not activated yet: the login screen offers the activation mail, the link in it activates, and the login goes on. */
	@Test
	public void activationMailActivatesTheAccount() throws Exception {
		main.startActivity(new Intent(main, HDActivityLogin.class));
		FragmentActivity login = (FragmentActivity) AppLauncher.openNext(main, HDActivityLogin.class);
		((EditText) login.findViewById(R.id.username)).setText("newbie@example.com");
		((EditText) login.findViewById(R.id.password)).setText("newbie-pass");
		login.findViewById(R.id.loginBtn).performClick();
		AppLauncher.idle(1500);
		assertFalse(UserSession.getInstance().isLoggedIn());

		login.findViewById(R.id.retry).performClick();
		AppLauncher.idle(1000);
		String mail = server.store.lastSentTo("newbie@example.com");
		assertNotNull("no activation mail", mail);
		URL link = new URL(mail.substring(mail.indexOf("http")));
		// The owner opens the link from the mail.
		try (InputStream page = link.openStream()) {
			assertEquals("账号已激活", new Scanner(page, "UTF-8").useDelimiter("\\A").next());
		}
		login.findViewById(R.id.ok_activation).performClick();
		AppLauncher.idle(2000);
		keepFavourites();
		assertTrue(UserSession.getInstance().isLoggedIn());
		assertEquals(2, UserSession.getInstance().getUserInfo().getUserId());
	}

	/**
	 * A QQ sign-in the server has no account for: the attach page binds it to an existing account,
	 * signed in on the login screen opened for its token; the QQ account then signs in as that one.
	 */
	@Test
	public void qqSignInAttachedToExistingAccount() throws Exception {
		String user = "reader@example.com";
		int uid = new ApiClient().registerUser(1, user, AccountValidator.hashCredential(user, "secret1"), "").uid;
		main.startActivity(new Intent(main, HDActivityLogin.class));
		FragmentActivity login = (FragmentActivity) AppLauncher.openNext(main, HDActivityLogin.class);
		login.findViewById(R.id.login_qq).performClick();
		AppLauncher.idle(300);
		// The QQ SDK's answer (its stand-in signs no one in): the account it signed in.
		UserAccount qq = new UserAccount();
		qq.openId = "qq-open-id-7";
		qq.accessToken = "qq-access-token";
		qq.nickname = "QQ读者";
		((ThirdPartyLogin.LoginCallback) login).onResult(0, qq);
		AppLauncher.idle(1500);

		login.findViewById(R.id.attachOldBukaAccount).performClick();
		Intent tokenIntent = startedForResult(login, HDActivityLogin.class);
		assertTrue(tokenIntent.getBooleanExtra("key_buka_login_for_token", false));
		Activity tokenLogin = AppLauncher.open(tokenIntent, 300);
		((EditText) tokenLogin.findViewById(R.id.username)).setText(user);
		((EditText) tokenLogin.findViewById(R.id.password)).setText("secret1");
		tokenLogin.findViewById(R.id.loginBtn).performClick();
		AppLauncher.idle(1500);
		assertEquals(203, shadowOf(tokenLogin).getResultCode());

		shadowOf(login).receiveResult(tokenIntent, 203, shadowOf(tokenLogin).getResultIntent());
		AppLauncher.idle(1500);
		keepFavourites();
		assertTrue(UserSession.getInstance().isLoggedIn());
		assertEquals(uid, UserSession.getInstance().getUserInfo().getUserId());
		assertEquals(uid, new ApiClient().loginWithPlatform(3, "qq-access-token", "QQ读者", "", 0, "", "", 0, 0, "", "qq-open-id-7").userId);
	}
}
