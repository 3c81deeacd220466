/*
 * Runs every group of server calls through one ApiClient against a LocalServer started before each
 * test and stopped after it. The tests check status codes and returned fields, including the
 * numeric codes expected when an order, payment or second attempt is refused. Helpers register
 * users whose passwords come from their names, pay an order from the balance in two calls, and
 * flatten comic lists to id arrays for array comparison. Several tests chain calls, so later
 * assertions depend on the state that earlier calls left on the server.
 */
package cn.elvetro.manga.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.elvetro.manga.cache.CacheReader;
import cn.elvetro.manga.cache.ChapterPages;
import cn.elvetro.manga.md.model.AccountBalanceResult;
import cn.elvetro.manga.md.model.PayResult;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.manga.md.model.d.RecommendResponse;
import cn.elvetro.manga.md.model.i.FeedbackList;
import cn.elvetro.manga.md.model.k.b.FeedSectionPage;
import cn.elvetro.manga.util.HttpDownloader;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each group of server calls through ApiClient itself, against the server replacement started
 * in-process (by the test application, before the app starts), with the app's hosts pointed at it
 * (AppPaths.onLocal).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest {
	/**
	 * Receives the downloaded index, picture and paid-chapter files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LocalServer server;
	/**
	 * JUnit builds a new test instance per test, so each test gets its own client.
	 */
	private final ApiClient api = new ApiClient();

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The password is the name plus "-pw", which the login test repeats. A failed registration
	 * stops the calling test at once.
	 */
	private LoginResponse register(String name) {
		LoginResponse r = api.registerUser(0, name, name + "-pw", "");
		assertEquals(0, r.code);
		return r;
	}

	/** Pays an order from the balance as BukaPayment does: a pay id for it, then func_bkpay with that id. */
	private int payFromBalance(LoginResponse u, int orderId) {
		// payRecharge with type ORDER and "1,<orderId>" yields a pay id, and func_bkpay then
		// settles it; only the status code comes back, so callers can compare refusal codes.
		return api.payByBuka(u.uid, u.token, api.payRecharge(u.token, 1, 0, "ORDER", "1," + orderId, "订单", "").payId).code;
	}

	private static int[] ids(cn.elvetro.manga.md.model.d.ComicItem[] items) {
		int[] out = new int[items.length];
		for (int i = 0; i < items.length; i++) out[i] = items[i].id;
		return out;
	}

	@Test
	public void catalogueGroupsSortedGroupItemsSearchAndSections() {
		GroupsResponse groups = api.getMangaGroups();
		assertEquals(0, groups.code);
		// The fourth group in the list is checked by name.
		assertEquals("悬疑", groups.groups.get(3).groupName);

		ComicSortedListResponse byPopularity = api.getGroupItemsList(4, "4", 0, 10, 1, 1);
		assertArrayEquals(new int[] {1004, 1003}, ids(byPopularity.comics));
		// With 1 in place of 10 as the fourth argument, a single comic comes back and hasNext
		// tells that more remain.
		ComicSortedListResponse firstPage = api.getGroupItemsList(4, "4", 0, 1, 1, 1);
		assertTrue(firstPage.hasNext);
		assertEquals(1, firstPage.comics.length);

		RecommendResponse found = api.searchMangaItems("侦探", 0, 0, "", 0, 10, false, 0);
		assertArrayEquals(new int[] {1003}, ids(found.comics));
		// An unmatched keyword yields an empty array, not null, since its length is read directly.
		assertEquals(0, api.searchMangaItems("没有这部", 0, 0, "", 0, 10, false, 0).comics.length);

		FeedSectionPage section = api.getRecomHomeV3BySid(2, 0);
		assertEquals("完结佳作", section.title);
		// Section 2 has its title and two items.
		assertEquals(2, section.items.length);
	}

	@Test
	public void readingDetailIndexPicturesAndDownloadUrl() throws Exception {
		MangaDetail detail = api.getMangaDetail(1001, 0, "", "", null);
		assertEquals("星河剑客", detail.name);
		assertEquals(4, detail.links.length);
		// The second link, 65539, costs 30; the shop test buys this chapter.
		assertEquals(65539, detail.links[1].chapterId);
		assertEquals(30, detail.links[1].price);

		// the chapter index, fetched and read as the reader does
		String url = String.format(AppPaths.getServerUrlFormat(), 1001, 65537, "", "", -1, 1, 1);
		File index = new File(tmp.getRoot(), "index2.dat");
		assertEquals(0, HttpDownloader.downloadWithHeaders(url, index.getPath(), false, null));
		// The fetched index parses into four pages, the same count as the detail's links.
		ChapterPages pages = CacheReader.load(1001, 65537, index.getPath());
		assertNotNull(pages);
		assertEquals(4, pages.pages.length);

		File page = new File(tmp.getRoot(), "1.png");
		assertEquals(0, HttpDownloader.downloadWithHeaders(AppPaths.getPicUrl(pages.urls[0], 1001, 65537, "1.png"), page.getPath(), false, null));
		byte[] png = Files.readAllBytes(page.toPath());
		// Index 1 of the PNG signature is 'P', so real picture bytes were saved, not an error
		// page.
		assertEquals('P', png[1]);

		// a chapter still to be bought has no readable index
		String paid = String.format(AppPaths.getServerUrlFormat(), 1001, 65539, "", "", -1, 1, 1);
		File paidIndex = new File(tmp.getRoot(), "paid.dat");
		HttpDownloader.downloadWithHeaders(paid, paidIndex.getPath(), false, null);
		// The download's status is not checked; only the outcome counts, and whatever came back
		// must not parse as an index.
		assertNull(CacheReader.load(1001, 65539, paidIndex.getPath()));

		DownloadResult down = api.getDownUrl(1001, 65538, 1);
		assertEquals(0, down.code);
		assertTrue(down.items[0].url.endsWith("/1001/65538.buka"));
		// The pack URL ends in /<comic>/<chapter>.buka and has a positive size.
		assertTrue(down.items[0].size > 0);
	}

	@Test
	public void accountRegisterLoginProfileAndFavourites() throws Exception {
		LoginResponse reg = register("reader1");
		// A second registration under the same name fails.
		assertNotEquals(0, api.registerUser(0, "reader1", "other", "").code);
		LoginResponse login = api.loginBuka("reader1", "reader1-pw");
		assertEquals(0, login.code);
		assertEquals(reg.uid, login.uid);

		assertEquals(0, api.setUserInfoField(login.token, "intro", "爱看推理").code);
		assertEquals("爱看推理", api.getUserInfo(reg.uid).intro);
		// The intro set through the token is read back both by uid and by token.
		assertEquals("爱看推理", api.getUserInfoEx(login.token).intro);
		assertNotEquals(0, api.getUserInfoEx("not-a-session").code);

		JSONArray edits = new JSONArray("[{\"mid\":1002,\"cid\":1,\"pic\":2,\"oper\":1,\"delay\":0},"
				+ "{\"mid\":1005,\"cid\":2,\"pic\":0,\"oper\":1,\"delay\":0}]");
		assertEquals(0, api.getFavoriteList(login.token, edits, false).code);
		api.getFavoriteList(login.token, new JSONArray("[{\"mid\":1005,\"oper\":2}]"), false);
		assertArrayEquals(new int[] {1002}, ids(api.getUserCollectionItems(reg.uid, 0, 10).comics));
	}

	@Test
	public void communityCommentsLikesRepliesAndArticles() {
		LoginResponse a = register("writer");
		LoginResponse b = register("fan");

		// Parent 0 makes a top-level comment on comic 1003.
		assertEquals(0, api.postDiscuss(1003, 0, 0, 0, a.token, "猫咪太可爱了", null).code);
		TopicResponse topics = api.queryDiscussByMid(1003, 0, 10);
		assertEquals(1, topics.contents.length);
		ChatMessage topic = topics.contents[0];
		assertEquals("猫咪太可爱了", topic.text);
		assertEquals(a.uid, topic.userId);

		// Passing the comment's disId as the parent makes this a reply.
		assertEquals(0, api.postDiscuss(1003, topic.disId, 0, 0, b.token, "同意", null).code);
		// The comment itself comes first, as the reply screen shows it on top, then its replies.
		TopicResponse thread = api.queryDiscussByParent(topic.disId, false, 0, 10);
		assertEquals("猫咪太可爱了", thread.contents[0].text);
		assertEquals("同意", thread.contents[1].text);

		assertEquals(0, api.reportAction(topic.disId, a.uid, b.uid, b.token).code);
		// A second report by the same user is refused, and the like count stays at 1.
		assertNotEquals(0, api.reportAction(topic.disId, a.uid, b.uid, b.token).code);
		assertEquals(1, api.queryDiscussByMid(1003, 0, 10).contents[0].likeCount);

		// The replier cannot delete the writer's comment; the author can, after which the comic
		// lists none.
		assertNotEquals(0, api.deleteComment(b.token, topic.disId).code);
		assertEquals(0, api.deleteComment(a.token, topic.disId).code);
		assertEquals(0, api.queryDiscussByMid(1003, 0, 10).contents.length);

		assertEquals(0, api.publishArticle(a.token, "猫咪侦探社读后感", "推理很精彩", "", "推理", "1003", 1, "", "").code);
		// An empty token is refused; articles are counted per author, so the fan has none.
		assertNotEquals(0, api.publishArticle("", "无名", "内容", "", "", "", 1, "", "").code);
		assertEquals(1, api.getUserArticles(a.uid, 0, 10).items.size());
		assertEquals(0, api.getUserArticles(b.uid, 0, 10).items.size());
	}

	@Test
	public void shopAndPayBalanceOrdersAndUnpaidRecharge() {
		LoginResponse u = register("buyer");
		String chapter = "[{\"mid\":1001,\"cid\":65539}]";

		// Amounts of 10 for the chapter priced 30 give 204; the matching 30 order succeeds, but
		// paying it gives 402 while the balance is still 0.
		assertEquals(204, api.placeOrder(u.uid, 30, u.token, 1, 10, 10, chapter, "", "", "", 0).code);
		PayWayResult order = api.placeOrder(u.uid, 30, u.token, 1, 30, 30, chapter, "", "", "", 0);
		assertEquals(0, order.code);
		assertEquals(402, payFromBalance(u, order.orderId));

		// recharge is left unpaid: no balance comes from it
		PayResult charge = api.createPhoneChargeOrder(u.token, 600, "recharge", "", "点券", "13800000000");
		assertEquals(0, charge.code);
		// The recharge is never paid, so querying its result fails and the wallet stays at 0.
		assertNotEquals(0, api.payRechargeResult(u.token, charge.payId).code);
		assertEquals(0, api.getUserWallet(u.uid, u.token).balance);

		assertEquals(0, api.redeemCode(u.token, "WELCOME100").code);
		// A code can be redeemed only once.
		assertNotEquals(0, api.redeemCode(u.token, "WELCOME100").code);
		assertEquals(0, payFromBalance(u, order.orderId));
		AccountBalanceResult wallet = api.getUserWallet(u.uid, u.token);
		// After the redeem, the paid order leaves 100000 - 300, the chapter appears among the paid
		// ones, and ordering it again gives 221.
		assertEquals(100000 - 300, wallet.balance);
		assertTrue(api.getPaidChapters(0, u.token, 1001).paidChapters.contains(65539));
		assertEquals(221, api.placeOrder(u.uid, 30, u.token, 1, 30, 30, chapter, "", "", "", 0).code);

		PayWayResult goods = api.placeOrder(u.uid, 2, u.token, 1, 2500, 2500, "", "收件人", "13800000000", "地址", 0);
		assertEquals(0, goods.code);
		// A cancelled goods order cannot be paid afterwards: 403.
		assertEquals(0, api.cancelShopOrder(u.uid, u.token, goods.orderId).code);
		assertEquals(403, payFromBalance(u, goods.orderId));
		assertEquals(2, api.getGoodsList(2, 0, 10).goods.length);
	}

	@Test
	public void appsListsDetailAndGiftCodes() {
		LoginResponse u = register("gamer");
		LoginResponse v = register("gamer2");
		AppListResponse hot = api.getHotGames();
		// Exactly one hot game, app 11.
		assertEquals(1, hot.items.length);
		assertEquals(11, hot.items[0].appId);
		assertEquals(2, api.getAppItems(1).items.length);
		assertEquals("单词卡片", api.getAppInfo(13).title);

		String code = api.getGift(21, u.uid, u.token).giftCode.code;
		// The same user asking twice gets the same gift code, and another user gets a different
		// one.
		assertEquals(code, api.getGift(21, u.uid, u.token).giftCode.code);
		assertNotEquals(code, api.getGift(21, v.uid, v.token).giftCode.code);
		assertEquals(1, api.getGiftInfo(21).gift.quantity);
	}

	@Test
	public void notificationsCountRepliesMessagesAndFeedback() {
		LoginResponse a = register("poster");
		LoginResponse b = register("replier");
		api.postDiscuss(1004, 0, 0, 0, a.token, "谁是凶手", null);
		int disid = api.queryDiscussByMid(1004, 0, 10).contents[0].disId;
		api.postDiscuss(1004, disid, 0, 0, b.token, "船长", null);

		// The writer's poll counts the one reply and one notification; the replier's own poll
		// shows no reply unread.
		UnreadStatusResponse poll = api.pollNotifications(1, a.token, 0, 0, 0, 0, 0);
		assertEquals(0, poll.code);
		assertEquals(1, poll.replyUnread);
		assertEquals(1, poll.notifications.length());
		assertEquals(0, api.pollNotifications(1, b.token, 0, 0, 0, 0, 0).replyUnread);

		FeedbackList fb = api.sendFeedback(a.token, "device", "push", "页面打不开", 1, "", "");
		assertEquals(0, fb.code);
		// The feedback message comes back as the first session's text.
		assertEquals("页面打不开", fb.sessions.get(0).msg);
	}
}
