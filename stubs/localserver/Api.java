package localserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the local stand-in for the app's servers: the request.php calls ("f": "func_...") and
 * the other endpoints, each answer computed from the request and the Store, in the fields the
 * app's parsers read.
 */
final class Api {
	private final Store s;
	private final LocalServer server;

	Api(Store store, LocalServer server) {
		this.s = store;
		this.server = server;
	}

	// ---- small helpers ----

	static Map<String, Object> ret(int code, String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ret", code);
		m.put("msg", msg);
		return m;
	}

	static Map<String, Object> ok() {
		return ret(0, "");
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A sum in fen as the app reads coin amounts: thousandths of a coin, at one yuan per coin. */
	static long thousandths(long fen) {
		return fen * 10;
	}

	static long num(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		if (o instanceof Number) return ((Number) o).longValue();
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		if (o instanceof String) {
			try {
				return (long) Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	static int i(Map<String, Object> m, String k) {
		return (int) num(m, k);
	}

	static String str(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		return o == null ? "" : String.valueOf(o);
	}

	@SuppressWarnings("unchecked")
	static List<Object> arr(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		if (o instanceof List) return (List<Object>) o;
		if (o instanceof String && ((String) o).startsWith("[")) {
			try {
				return (List<Object>) Json.parse((String) o);
			} catch (IllegalArgumentException e) {
				return new ArrayList<>();
			}
		}
		List<Object> out = new ArrayList<>();
		if (o instanceof String) {
			for (String part : ((String) o).split(",")) {
				String t = part.trim();
				if (t.isEmpty()) continue;
				out.add(t.matches("-?\\d+") ? (Object) Long.valueOf(t) : t);
			}
		}
		return out;
	}

	private static long asLong(Object o) {
		return num(map("v", o), "v");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String base() {
		return "http://" + server.host();
	}

	/** A page of a list: the items from start, at most count, and whether more follow. */
	private static <T> List<T> page(List<T> all, int start, int count) {
		if (count <= 0) count = 20;
		int from = Math.max(0, Math.min(start, all.size()));
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
	}

	private static int hasNext(List<?> all, int start, int count) {
		if (count <= 0) count = 20;
		return Math.max(0, start) + count < all.size() ? 1 : 0;
	}

	private Map<String, Object> needUser(Map<String, Object> req) {
		return s.session(req.get("userkey"));
	}

	// ---- dispatch ----

	Map<String, Object> call(Map<String, Object> q) {
		String f = str(q, "f");
		synchronized (s) {
			switch (f) {
				// catalogue
				case "func_getmangagroups": return mangaGroups();
				case "func_getcategory": return categories();
				case "func_get_categories_v2": return categoriesV2();
				case "func_getgroupitems": return groupItems(q);
				case "func_search": return search(q);
				case "func_searchtips": return searchTips(q);
				case "func_search_hot_keyword": return hotKeywords();
				case "func_manga_tag": return mangaTag(q);
				case "func_recom3": return recom3(q);
				case "func_recomhome3": return recomHome3(q);
				case "func_recomhome_v3":
				case "func_recomhome_v4": return recomHomeV3(q);
				case "func_recomhome_calendar": return recomCalendar();
				case "get_recom": return recomBySex(q);
				case "func_hd_top": return hdTop(q);
				case "func_hd_recom": return hdRecom();
				// reading
				case "func_getdetail": return detail(q);
				case "func_getdetail_outside": return outsideDetail(q);
				case "func_getsimpleinfo": return simpleInfo(q);
				case "func_getpaychapters":
				case "func_getpaymangainfo": return payChapters(q);
				case "func_getdownurl3": return downUrl(q);
				case "func_unlockables": return unlock(q);
				case "func_count": return count(q);
				case "func_mangarate": return rate(q);
				case "func_contributioninfo": return contribution(q);
				// account
				case "func_userregister": return register(q);
				case "func_bukauserlogin": return login(q);
				case "func_userlogin2": return platformLogin(q);
				case "func_usergetinfo": return userInfo(q);
				case "func_usergetinfo_ex": return userInfoEx(q);
				case "func_usersetinfo": return setUserInfo(q);
				case "func_usersetpassword": return setPassword(q);
				case "func_usersetvipinfo": return setVipInfo(q);
				case "func_getvcode": return vcode(q);
				case "func_getactivateurl": return activateUrl(q);
				case "func_web_oauth": return webOauth(q);
				case "func_user_following": return follows(q, true);
				case "func_user_followers": return follows(q, false);
				case "func_follow_user": return follow(q);
				case "func_userfavorlist2": return favorites(q);
				case "func_userfavorlistr": return favoritesOf(q);
				case "func_user_contributes": return contributes(q);
				// community
				case "func_userdiscussm": return discuss(q);
				case "func_discuss": return discussReplies(q);
				case "func_discuss_likes": return discussLike(q);
				case "func_usertipoff": return tipOff(q);
				case "func_article_list": return articleList(q);
				case "func_article_tag_items": return articleTagItems(q);
				case "func_user_articles": return userArticles(q);
				case "func_user_recom": return userRecom(q);
				case "func_article_detail": return articleDetail(q);
				case "func_article_publish": return articlePublish(q);
				case "func_article_publish_preview": return articlePreview(q);
				case "func_article_analyze": return articleAnalyze(q);
				case "func_article_classlist": return articleClasses();
				case "func_article_likes": return articleLike(q);
				case "func_article_delete": return articleDelete(q);
				// shop and pay
				case "func_getgoodslist": return goodsList(q);
				case "func_getgoodsdetail": return goodsDetail(q);
				case "func_getpaygoodsinfo": return payGoodsInfo(q);
				case "func_shop_placeorder": return placeOrder(q);
				case "func_shop_cancelorder": return cancelOrder(q);
				case "func_getuserorder": return userOrders(q);
				case "func_getuserticket": return userTickets(q);
				case "func_getplacedetail": return place(q);
				case "func_getplacearea": return placeArea(q);
				case "func_bkpay": return bkpay(q);
				case "func_pay_recharge":
				case "func_phone_charge_order":
				case "func_mmh5_pay_order": return recharge(q, f);
				case "func_pay_recharge_result": return rechargeResult(q);
				case "func_phone_charge_confirm": return phoneChargeConfirm(q);
				case "func_report_pay_result": return reportPay(q);
				case "func_recharge_types": return rechargeTypes(q);
				case "func_recharge_types2": return rechargeTypes2(q);
				case "func_get_vip_plans2": return vipPlans(q);
				case "func_user_wallet": return wallet(q);
				case "func_redeem": return redeem(q);
				case "func_get_manga_coupons": return coupons(q, "mid");
				case "func_get_goods_coupons": return coupons(q, "goodsid");
				case "func_get_monthly_tickets": return monthlyTickets(q);
				case "func_monthly_ticket": return monthlyTicket(q);
				case "func_get_missions": return missions(q);
				case "func_mission_complete": return missionComplete(q);
				case "func_mission_count": return missionCount(q);
				// apps
				case "func_getappinfo": return appInfo(q);
				case "func_hotgames": return appList("hot", 1, "热门游戏");
				case "func_getrecomapps": return appList(null, 0, "推荐应用");
				case "func_getappitems": return appList("clsid", i(q, "clsid"), "");
				case "func_getgamecenter": return gameCenter();
				case "func_getgift": return gift(q);
				case "func_getgiftinfo": return giftInfo(q);
				// notifications
				case "func_notify2": return notify2(q);
				case "func_notify": return notifySplash(q);
				case "func_user_feedback": return feedback(q);
				case "func_cs_test": return csTest();
				default: return ret(-1, "unknown function " + f);
			}
		}
	}

	// ---- catalogue ----

	private Map<String, Object> mangaItem(Map<String, Object> m) {
		return map("mid", m.get("mid"), "name", m.get("name"), "author", m.get("author"),
				"logo", "cover.jpg", "logodir", base() + "/pics/logo/" + m.get("mid") + "/",
				"lastup", m.get("lastup"), "lastuptime", m.get("lastup"), "finish", m.get("finish"),
				"rate", m.get("rate"), "type", 0, "popular", m.get("popular"));
	}

	private List<Object> mangaItems(List<Map<String, Object>> list) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : list) out.add(mangaItem(m));
		return out;
	}

	private Map<String, Object> mangaGroups() {
		Map<String, Object> r = ok();
		List<Object> groups = new ArrayList<>();
		for (Map<String, Object> g : s.list("groups")) {
			Map<String, Object> o = new LinkedHashMap<>(g);
			o.put("logo", base() + "/pics/logo/g" + g.get("gid") + ".png");
			o.put("locked", 0);
			groups.add(o);
		}
		r.put("groups", groups);
		return r;
	}

	private Map<String, Object> categories() {
		Map<String, Object> r = ok();
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> g : s.list("groups")) {
			Map<String, Object> o = new LinkedHashMap<>(g);
			o.put("logo2", base() + "/pics/logo/g" + g.get("gid") + ".png");
			items.add(o);
		}
		r.put("groups", Collections.singletonList(map("type", 2, "items", items)));
		return r;
	}

	private Map<String, Object> categoriesV2() {
		Map<String, Object> r = ok();
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> c : s.list("categories")) {
			items.add(map("title", c.get("name"), "ctrl_type", 1, "ctrl_param", String.valueOf(c.get("id"))));
		}
		r.put("main_categories", items);
		List<Object> functions = new ArrayList<>();
		for (Map<String, Object> g : s.list("groups")) {
			if (num(g, "func") != 1) functions.add(map("title", g.get("gname"), "logo", base() + "/pics/logo/g" + g.get("gid") + ".png", "ctrl_type", 2, "ctrl_param", String.valueOf(g.get("gid"))));
		}
		r.put("functions", functions);
		r.put("items", items);
		return r;
	}

	/** The manga of a group: func 1 = category id, 2 = finished, 3 = by popularity; sorted by sort; 102 = a recommend section's, in its order. */
	private List<Map<String, Object>> groupManga(int func, String param, int sort) {
		List<Map<String, Object>> out = new ArrayList<>();
		if (func == 102) {
			for (Object mid : arr(s.find("recommend", "sid", asLong(param)), "mids")) {
				Map<String, Object> m = s.manga((int) asLong(mid));
				if (m != null) out.add(m);
			}
			return out;
		}
		for (Map<String, Object> m : s.list("manga")) {
			if (func == 1) {
				if (!arr(m, "cate").contains((long) asLong(param))) continue;
			} else if (func == 2) {
				if (num(m, "finish") != 1) continue;
			}
			out.add(m);
		}
		if (func == 3) sort = 1;
		sortManga(out, sort);
		if (func == 108) out.sort(Comparator.comparing((Map<String, Object> m) -> num(m, "tickets")).reversed());
		return out;
	}

	private static void sortManga(List<Map<String, Object>> list, int sort) {
		String key = sort == 1 ? "popular" : sort == 2 ? "rate" : "lastup";
		if (key.equals("lastup")) list.sort(Comparator.comparing((Map<String, Object> m) -> str(m, key)).reversed());
		else list.sort(Comparator.comparing((Map<String, Object> m) -> num(m, key)).reversed());
	}

	private List<Object> sorts(int sel) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> so : s.list("sorts")) {
			Map<String, Object> o = new LinkedHashMap<>(so);
			o.put("sel", num(so, "val") == sel ? 1 : 0);
			out.add(o);
		}
		return out;
	}

	private Map<String, Object> groupItems(Map<String, Object> q) {
		int fn = i(q, "fn");
		Map<String, Object> group = null;
		// the tablet grid names a group by its func and param; other callers by its id
		for (Map<String, Object> g : s.list("groups")) {
			if (i(g, "func") == fn && str(g, "param").equals(str(q, "fp"))) group = g;
		}
		if (group == null) group = s.find("groups", "gid", fn);
		// fn 108 with no group of that id: the monthly ticket ranking; fn 102: the recommend section fp.
		int func = group != null ? i(group, "func") : fn == 108 || fn == 102 ? fn : 1;
		String param = group != null ? str(group, "param") : str(q, "fp");
		List<Map<String, Object>> all = groupManga(func, param, i(q, "sort"));
		int start = i(q, "start"), count = i(q, "count");
		Map<String, Object> r = ok();
		r.put("items", mangaItems(page(all, start, count)));
		r.put("hasnext", hasNext(all, start, count));
		if (i(q, "supportsort") == 1) r.put("sort", sorts(i(q, "sort")));
		return r;
	}

	private List<Map<String, Object>> searchManga(String text, int cate) {
		List<Map<String, Object>> out = new ArrayList<>();
		String t = text.trim().toLowerCase();
		for (Map<String, Object> m : s.list("manga")) {
			boolean match = t.isEmpty() || str(m, "name").toLowerCase().contains(t) || str(m, "author").toLowerCase().contains(t)
					|| arr(m, "tags").contains(text.trim());
			if (cate > 0 && !arr(m, "cate").contains((long) cate)) match = false;
			if (match) out.add(m);
		}
		return out;
	}

	private Map<String, Object> search(Map<String, Object> q) {
		List<Map<String, Object>> all = searchManga(str(q, "text"), i(q, "cate"));
		sortManga(all, i(q, "order"));
		int start = i(q, "start"), count = i(q, "count");
		Map<String, Object> r = ok();
		r.put("items", mangaItems(page(all, start, count)));
		r.put("hasnext", hasNext(all, start, count));
		r.put("recom", 0);
		return r;
	}

	private Map<String, Object> searchTips(Map<String, Object> q) {
		String key = str(q, "key");
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> m : searchManga(key, 0)) {
			items.add(java.util.Arrays.asList(str(m, "name"), str(m, "author")));
		}
		Map<String, Object> r = ok();
		r.put("tag", key);
		r.put("items", items);
		r.put("hasnext", 0);
		return r;
	}

	private Map<String, Object> hotKeywords() {
		Map<String, Object> r = ok();
		List<Object> items = new ArrayList<>();
		items.addAll((List<?>) s.data.get("hot_keywords"));
		r.put("items", items);
		Set<Object> tags = new HashSet<>();
		for (Map<String, Object> m : s.list("manga")) tags.addAll(arr(m, "tags"));
		List<Object> tagList = new ArrayList<>(tags);
		Collections.sort(tagList, Comparator.comparing(String::valueOf));
		r.put("tags", tagList);
		return r;
	}

	private Map<String, Object> mangaTag(Map<String, Object> q) {
		if ("add".equals(str(q, "act"))) {
			if (needUser(q) == null) return ret(1, "未登录");
			Map<String, Object> m = s.manga((int) asLong(q.get("mid")));
			if (m == null) return ret(1, "no such manga");
			@SuppressWarnings("unchecked")
			List<Object> tags = (List<Object>) m.get("tags");
			for (Object t : arr(q, "tags")) if (!tags.contains(t)) tags.add(t);
			return ok();
		}
		String tag = str(q, "tag");
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> m : s.list("manga")) if (arr(m, "tags").contains(tag)) all.add(m);
		int start = i(q, "start"), count = i(q, "count");
		Map<String, Object> r = ok();
		r.put("items", mangaItems(page(all, start, count)));
		r.put("hasnext", hasNext(all, start, count));
		return r;
	}

	/** Manga sharing a category with mid, the most popular first. */
	private List<Map<String, Object>> related(int mid) {
		Map<String, Object> m = s.manga(mid);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> o : s.list("manga")) {
			if (num(o, "mid") == mid) continue;
			boolean shared = m == null;
			for (Object c : arr(o, "cate")) if (m != null && arr(m, "cate").contains(c)) shared = true;
			if (shared) out.add(o);
		}
		sortManga(out, 1);
		return out;
	}

	private Map<String, Object> recom3(Map<String, Object> q) {
		Map<String, Object> r = ok();
		List<Object> mangas = new ArrayList<>();
		for (Map<String, Object> m : related(i(q, "mid"))) {
			Map<String, Object> o = mangaItem(m);
			o.put("mgid", m.get("mid"));
			o.put("logo", base() + "/pics/logo/" + m.get("mid") + ".png");
			mangas.add(o);
		}
		r.put("mangas", mangas);
		return r;
	}

	private Map<String, Object> sectionItem(Map<String, Object> m) {
		return map("id", m.get("mid"), "mid", m.get("mid"), "type", 1, "title", m.get("name"), "subtitle", m.get("author"),
				"summary", m.get("intro"), "ctrltype", 1, "ctrlparam", String.valueOf(m.get("mid")),
				"pic_url", base() + "/pics/logo/" + m.get("mid") + ".png", "pic_width", 8, "pic_height", 12,
				"tags", m.get("tags"));
	}

	private Map<String, Object> section(Map<String, Object> sec) {
		List<Object> items = new ArrayList<>();
		for (Object mid : arr(sec, "mids")) {
			Map<String, Object> m = s.manga((int) asLong(mid));
			if (m != null) items.add(sectionItem(m));
		}
		return map("id", sec.get("sid"), "type", sec.get("type"), "title", sec.get("title"), "gap", 0,
				"expand", map("text", "更多", "ctrltype", 16, "ctrlparam", String.valueOf(sec.get("sid"))), "items", items);
	}

	/** recomhome3: a panel (pid = section id, else the first), its first topcount manga as head, the rest paged as items. */
	private Map<String, Object> recomHome3(Map<String, Object> q) {
		Map<String, Object> sec = q.containsKey("pid") && num(q, "pid") != 0 ? s.find("recommend", "sid", num(q, "pid")) : s.list("recommend").get(0);
		if (sec == null) return ret(1, "no such panel");
		List<Object> all = new ArrayList<>();
		for (Object mid : arr(sec, "mids")) {
			Map<String, Object> m = s.manga((int) asLong(mid));
			if (m != null) all.add(map("title", m.get("name"), "text", m.get("intro"), "logo", base() + "/pics/logo/" + mid + ".png",
					"ctrltype", 1, "ctrlparam", String.valueOf(mid), "width", 8, "height", 12));
		}
		int top = Math.min(all.size(), Math.max(0, i(q, "topcount")));
		List<Object> rest = all.subList(top, all.size());
		Map<String, Object> r = ok();
		r.put("name", sec.get("title"));
		r.put("head", new ArrayList<>(all.subList(0, top)));
		r.put("items", page(rest, i(q, "start"), i(q, "count")));
		r.put("hasnext", hasNext(rest, i(q, "start"), i(q, "count")));
		return r;
	}

	/**
	 * recomhome_v3/v4: with sid, the one section's page (FeedSectionPage); else a page of
	 * sections ("section": {items, hasnext, batch_num}), or the sections holding the given mids.
	 */
	private Map<String, Object> recomHomeV3(Map<String, Object> q) {
		Map<String, Object> r = ok();
		if (q.containsKey("sid")) {
			Map<String, Object> sec = s.find("recommend", "sid", i(q, "sid"));
			if (sec == null) return ret(1, "no such section");
			Map<String, Object> one = section(sec);
			r.putAll(map("id", one.get("id"), "type", one.get("type"), "title", one.get("title"), "items", one.get("items"), "hasnext", 0));
			return r;
		}
		List<Map<String, Object>> secs = s.list("recommend");
		List<Object> wanted = arr(q, "mids");
		if (!wanted.isEmpty()) {
			List<Map<String, Object>> picked = new ArrayList<>();
			for (Map<String, Object> sec : secs) {
				for (Object mid : arr(sec, "mids")) if (wanted.contains(mid)) {
					picked.add(sec);
					break;
				}
			}
			secs = picked;
		}
		int pageNo = Math.max(0, i(q, "page") - 1); // the app counts pages from 1
		int per = 2;
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> sec : page(secs, pageNo * per, per)) items.add(section(sec));
		r.put("section", map("items", items, "hasnext", hasNext(secs, pageNo * per, per), "batch_num", i(q, "batch_num") + 1));
		return r;
	}

	private Map<String, Object> recomCalendar() {
		Map<String, Object> r = ok();
		List<Map<String, Object>> all = new ArrayList<>(s.list("manga"));
		sortManga(all, 0);
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> m : all) {
			items.add(map("mid", m.get("mid"), "title", m.get("name"), "pic", base() + "/pics/logo/" + m.get("mid") + ".png",
					"genre", String.valueOf(arr(m, "tags")), "summary", m.get("intro"), "lastup", m.get("lastup"),
					"day", Integer.parseInt(str(m, "lastup").substring(8, 10)), "pic_width", 8, "pic_height", 12));
		}
		r.put("items", items);
		return r;
	}

	private Map<String, Object> recomBySex(Map<String, Object> q) {
		Map<String, Object> r = ok();
		List<Object> picked = arr(q, "mids");
		List<Object> mids = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		for (Object p : picked) seen.add(asLong(p));
		for (Object p : picked) {
			for (Map<String, Object> m : related((int) asLong(p))) {
				if (seen.add(num(m, "mid"))) mids.add(java.util.Arrays.asList(m.get("mid"), m.get("popular")));
			}
		}
		r.put("mids", mids);
		return r;
	}

	private Map<String, Object> hdTop(Map<String, Object> q) {
		List<Map<String, Object>> all = new ArrayList<>(s.list("manga"));
		sortManga(all, 1);
		Map<String, Object> r = ok();
		r.put("items", mangaItems(page(all, i(q, "start"), i(q, "count"))));
		r.put("hasnext", hasNext(all, i(q, "start"), i(q, "count")));
		return r;
	}

	private Map<String, Object> hdRecom() {
		Map<String, Object> r = ok();
		List<Object> banners = new ArrayList<>();
		List<Object> groups = new ArrayList<>();
		for (Map<String, Object> sec : s.list("recommend")) {
			List<Object> mangas = new ArrayList<>();
			for (Object mid : arr(sec, "mids")) {
				Map<String, Object> m = s.manga((int) asLong(mid));
				if (m == null) continue;
				mangas.add(mangaItem(m));
				if (banners.isEmpty()) {
					banners.add(map("ctrltype", 1, "ctrlparam", String.valueOf(mid), "pic", base() + "/pics/logo/" + mid + ".png", "width", 8, "height", 12));
				}
			}
			groups.add(map("groupname", sec.get("title"), "expand", map("text", "更多", "ctrltype", 2, "ctrlparam", "102," + sec.get("sid")), "mangas", mangas));
		}
		r.put("banners", banners);
		r.put("groups", groups);
		return r;
	}

	// ---- reading ----

	private Set<String> purchases(Map<String, Object> user) {
		if (user == null) return new HashSet<>();
		@SuppressWarnings("unchecked")
		Set<String> p = (Set<String>) user.computeIfAbsent("_paid", k -> new HashSet<String>());
		return p;
	}

	private boolean canRead(Map<String, Object> user, int mid, Map<String, Object> chapter) {
		return num(chapter, "price") == 0 || purchases(user).contains(mid + ":" + num(chapter, "cid")) || vipActive(user);
	}

	private boolean vipActive(Map<String, Object> user) {
		return user != null && num(user, "_vip_until") > System.currentTimeMillis() / 1000;
	}

	private List<Object> paidChapters(Map<String, Object> user, int mid) {
		List<Object> out = new ArrayList<>();
		for (String p : purchases(user)) {
			if (p.startsWith(mid + ":")) out.add(Integer.parseInt(p.substring(p.indexOf(':') + 1)));
		}
		return out;
	}

	private Map<String, Object> detail(Map<String, Object> q) {
		int mid = i(q, "mid");
		Map<String, Object> m = s.manga(mid);
		if (m == null) return ret(1, "漫画不存在");
		Map<String, Object> user = needUser(q);
		Map<String, Object> r = ok();
		r.putAll(mangaItem(m));
		r.put("intro", m.get("intro"));
		r.put("populars", m.get("popular"));
		r.put("readmode3", 0);
		List<Map<String, Object>> chaps = Store.chapters(m);
		Map<String, Object> last = chaps.get(chaps.size() - 1);
		r.put("lastupcid", last.get("cid"));
		r.put("lastup", last.get("title"));
		r.put("lastuptime", m.get("lastup"));
		r.put("upno", chaps.size());
		r.put("balance", user == null ? 0 : num(user, "balance"));
		r.put("vip_status", vipActive(user) ? 1 : 0);
		r.put("paid_chapters", paidChapters(user, mid));
		List<Object> links = new ArrayList<>();
		List<Object> res = new ArrayList<>();
		int idx = 0;
		for (Map<String, Object> c : chaps) {
			links.add(map("cid", c.get("cid"), "idx", ++idx, "type", 0, "title", c.get("title"), "size", num(c, "pages") * 100,
					"ressupport", 1, "price", c.get("price"), "original_price", c.get("price"), "unlockable", 0));
			res.add(map("cid", c.get("cid"), "restype", 1, "csize", num(c, "pages") * 100));
		}
		// newest first, as the client reads them (cache/ChapterOrder, md ActivityMangaDetail)
		Collections.reverse(links);
		r.put("links", links);
		r.put("res", res);
		r.put("tags", map("items", m.get("tags"), "available", m.get("tags")));
		List<Object> articles = new ArrayList<>();
		for (Map<String, Object> a : s.articles) if (arr(a, "mids").contains((long) mid)) articles.add(articleSummary(a, user));
		r.put("articles", articles);
		r.put("recom_mangas", mangaItems(related(mid)));
		r.put("commentclosed", 0);
		return r;
	}

	private Map<String, Object> outsideDetail(Map<String, Object> q) {
		Map<String, Object> m = s.manga(i(q, "osmid"));
		if (m == null) return ret(1, "漫画不存在");
		List<Map<String, Object>> chaps = Store.chapters(m);
		Map<String, Object> r = ok();
		r.putAll(map("name", m.get("name"), "author", m.get("author"), "intro", m.get("intro"), "logo", base() + "/pics/logo/" + m.get("mid") + ".png",
				"lastup", chaps.get(chaps.size() - 1).get("title"), "lastupcid", chaps.get(chaps.size() - 1).get("cid"), "lastuptime", m.get("lastup"),
				"site", server.host(), "tip", ""));
		List<Object> links = new ArrayList<>();
		for (Map<String, Object> c : chaps) links.add(map("cid", c.get("cid"), "title", c.get("title"), "url", base() + "/reqmmh5.php?mid=" + m.get("mid") + "&cid=" + c.get("cid")));
		r.put("links", links);
		return r;
	}

	private Map<String, Object> simpleInfo(Map<String, Object> q) {
		List<Object> items = new ArrayList<>();
		for (Object id : arr(q, "ids")) {
			Map<String, Object> m = s.manga((int) asLong(id));
			if (m == null) {
				items.add(map("mid", id, "invalid", 1));
				continue;
			}
			Map<String, Object> o = mangaItem(m);
			List<Map<String, Object>> chaps = Store.chapters(m);
			o.put("lastchap", chaps.get(chaps.size() - 1).get("cid"));
			o.put("upno", chaps.size());
			o.put("readmode2", 0);
			items.add(o);
		}
		Map<String, Object> r = ok();
		r.put("canbedelete", 1);
		r.put("items", items);
		return r;
	}

	private Map<String, Object> payChapters(Map<String, Object> q) {
		int mid = i(q, "mid");
		Map<String, Object> m = s.manga(mid);
		if (m == null) return ret(1, "漫画不存在");
		Map<String, Object> user = needUser(q);
		List<Object> pay = new ArrayList<>();
		for (Map<String, Object> c : Store.chapters(m)) {
			// the chapter's price is in RMB cents, the coin price in thousandths of a coin
			if (num(c, "price") > 0) pay.add(map("cid", c.get("cid"), "price", thousandths(num(c, "price")), "original_price", thousandths(num(c, "price")),
					"reduced_price", c.get("price"), "original_reduced_price", c.get("price")));
		}
		Map<String, Object> r = ok();
		r.put("userid", user == null ? 0 : user.get("uid"));
		r.put("mid", mid);
		r.put("balance", user == null ? 0 : num(user, "balance"));
		r.put("vip_status", vipActive(user) ? 1 : 0);
		r.put("paychapters", pay);
		r.put("paid_chapters", paidChapters(user, mid));
		List<Object> cps = new ArrayList<>();
		for (Map<String, Object> c : s.list("coupons")) if (num(c, "type") == 1) cps.add(c);
		r.put("coupons", cps);
		return r;
	}

	private Map<String, Object> downUrl(Map<String, Object> q) {
		int mid = i(q, "mid"), cid = i(q, "cid");
		Map<String, Object> c = Store.chapter(s.manga(mid), cid);
		if (c == null) return ret(1, "章节不存在");
		if (!canRead(needUser(q), mid, c)) return ret(402, "章节需要购买");
		byte[] pack = bukaPack(mid, cid);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(pack);
		Map<String, Object> r = ok();
		r.put("down", Collections.singletonList(map("urltype", 0, "handle", 0,
				"url", base() + "/pics/" + mid + "/" + cid + ".buka", "fsize", pack.length, "fcrc", crc.getValue())));
		return r;
	}

	private Map<String, Object> unlock(Map<String, Object> q) {
		Map<String, Object> user = needUser(q);
		if (user == null) return ret(1, "未登录");
		int mid = i(q, "mid");
		Map<String, Object> m = s.manga(mid);
		Map<String, Object> c = Store.chapter(m, i(q, "cid"));
		if (c == null) return ret(1, "章节不存在");
		Map<String, Object> r = ok();
		r.put("days_remaining", -1);
		r.put("last_chap", Store.chapters(m).get(Store.chapters(m).size() - 1).get("cid"));
		if (num(c, "price") > 0 && !canRead(user, mid, c)) return ret(402, "章节需要购买");
		return r;
	}

	private Map<String, Object> count(Map<String, Object> q) {
		String key = i(q, "mid") + ":" + i(q, "cid");
		s.viewCounts.merge(key, 1, Integer::sum);
		Map<String, Object> r = ok();
		r.put("count", s.viewCounts.get(key));
		return r;
	}

	private Map<String, Object> rate(Map<String, Object> q) {
		Map<String, Object> m = s.manga(i(q, "mid"));
		if (m == null) return ret(1, "漫画不存在");
		long votes = num(m, "_votes"), sum = num(m, "_votesum");
		if (i(q, "oldrate") > 0) {
			sum -= i(q, "oldrate");
			votes--;
		}
		sum += i(q, "newrate");
		votes++;
		m.put("_votes", votes);
		m.put("_votesum", sum);
		if (votes > 0) m.put("rate", Math.round(sum * 20.0 / votes)); // stars 1-5, shown as rate / 20
		Map<String, Object> r = ok();
		r.put("rate", m.get("rate"));
		return r;
	}

	private Map<String, Object> contribution(Map<String, Object> q) {
		Map<String, Object> m = s.manga(i(q, "mid"));
		if (m == null) return ret(1, "漫画不存在");
		Map<String, Object> r = ok();
		r.put("contributioninfo", base() + "/contribute.php");
		r.put("contributiontext", "投稿翻译");
		r.put("items", new ArrayList<>());
		return r;
	}

	/** The index JSON of a chapter, as cache/ChapterIndex reads it. */
	private Map<String, Object> indexJson(int mid, int cid, Map<String, Object> user) {
		Map<String, Object> c = Store.chapter(s.manga(mid), cid);
		List<Object> pics = new ArrayList<>();
		for (int p = 1; p <= num(c, "pages"); p++) pics.add(p + ".png");
		return map("idxver", 1, "userid", user == null ? 0 : user.get("uid"), "pay", num(c, "price") > 0 ? 1 : 0,
				"donotuseresbk", 0, "resbklist", Collections.singletonList(server.host() + "/pics"), "pics", pics);
	}

	/**
	 * req2/req3/reqmm.php: the chapter's index, encoded as util.ZipDataLoader reads it, after four
	 * bytes that CacheReader skips; a chapter still to be bought gets the error JSON instead.
	 */
	byte[] chapterIndex(Map<String, String> query, boolean mm) {
		synchronized (s) {
			int mid = (int) asLong(query.get("mid")), cid = (int) asLong(query.get("cid"));
			Map<String, Object> m = s.manga(mid);
			Map<String, Object> c = Store.chapter(m, cid);
			if (c == null) return null;
			Map<String, Object> user = s.session(query.get("userkey"));
			if (!canRead(user, mid, c)) {
				Map<String, Object> err = map("mid", mid, "cid", cid, "err_code", 1, "price", c.get("price"),
						"original_price", c.get("price"), "reduced_price", thousandths(num(c, "price")),
						"balance", user == null ? 0 : num(user, "balance"), "vip_status", vipActive(user) ? 1 : 0);
				return Json.write(err).getBytes(StandardCharsets.UTF_8);
			}
			byte[] data = IndexCodec.encode(Json.write(indexJson(mid, cid, user)).getBytes(StandardCharsets.UTF_8), mid, cid);
			byte[] out = new byte[data.length + 4];
			System.arraycopy("bkix".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
			System.arraycopy(data, 0, out, 4, data.length);
			return out;
		}
	}

	String h5Page(Map<String, String> query) {
		synchronized (s) {
			int mid = (int) asLong(query.get("mid")), cid = (int) asLong(query.get("cid"));
			Map<String, Object> c = Store.chapter(s.manga(mid), cid);
			if (c == null) return "<html><body>章节不存在</body></html>";
			StringBuilder b = new StringBuilder("<html><body>");
			for (int p = 1; p <= num(c, "pages"); p++) b.append("<img src=\"/pics/").append(mid).append('/').append(cid).append('/').append(p).append(".png\"/>");
			return b.append("</body></html>").toString();
		}
	}

	/**
	 * The sign-in page. The web view names no user, so the page has the app sign in through
	 * buka://web_oauth, whose answer (func_web_oauth) loads /oauth?uid=...&signin; there the day's
	 * sign-in is recorded, as func_userlogin2 answers it (last_signin), and the app is told.
	 */
	String signIn(String uid) {
		synchronized (s) {
			Map<String, Object> u = uid == null ? null : s.user(asLong(uid));
			if (u == null) return "<html><body><a href=\"buka://web_oauth?signin\">签到</a>"
					+ "<script>location.href = 'buka://web_oauth?signin';</script></body></html>";
			u.put("_signin", System.currentTimeMillis() / 1000);
			return "<html><body>签到成功<script>app.onSignedIn(" + num(u, "_signin") * 1000 + ");</script></body></html>";
		}
	}

	/** /pics/logo/NAME.png, /pics/MID/CID/PAGE.png and /pics/MID/CID.buka (of a chapter the userkey may read). */
	byte[] picture(String path, Map<String, String> query) {
		synchronized (s) {
			String[] p = path.split("/");
			if (p.length >= 2 && p[0].equals("logo")) return Png.solid(8, 12, path.hashCode());
			if (p.length == 2 && p[1].endsWith(".buka")) {
				int mid = (int) asLong(p[0]), cid = (int) asLong(p[1].substring(0, p[1].length() - 5));
				Map<String, Object> c = Store.chapter(s.manga(mid), cid);
				return c == null || !canRead(s.session(query.get("userkey")), mid, c) ? null : bukaPack(mid, cid);
			}
			if (p.length != 3 || !p[2].endsWith(".png")) return null;
			int mid = (int) asLong(p[0]), cid = (int) asLong(p[1]);
			int page = (int) asLong(p[2].substring(0, p[2].length() - 4));
			Map<String, Object> c = Store.chapter(s.manga(mid), cid);
			if (c == null || page < 1 || page > num(c, "pages")) return null;
			return Png.solid(8, 12, mid * 131 + cid * 17 + page);
		}
	}

	/** A .buka pack as util.BukaPackReader reads it: "buka", header, index of entries, data. */
	private byte[] bukaPack(int mid, int cid) {
		Map<String, Object> c = Store.chapter(s.manga(mid), cid);
		List<String> names = new ArrayList<>();
		List<byte[]> blobs = new ArrayList<>();
		// Inside a pack, index2.dat is the encoded index alone (cache/ArchiveManager reads no prefix).
		byte[] idx = IndexCodec.encode(Json.write(indexJson(mid, cid, null)).getBytes(StandardCharsets.UTF_8), mid, cid);
		names.add("index2.dat");
		blobs.add(idx);
		for (int p = 1; p <= num(c, "pages"); p++) {
			names.add(p + ".png");
			blobs.add(Png.solid(8, 12, mid * 131 + cid * 17 + p));
		}
		// The header as util/PackHeader reads it: type 1, mid, cid (int32 LE each), then the title, 0-ended.
		java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
		le(head, 1);
		le(head, mid);
		le(head, cid);
		byte[] title = str(c, "title").getBytes(StandardCharsets.UTF_8);
		head.write(title, 0, title.length);
		head.write(0);
		byte[] header = head.toByteArray();
		int headerSize = 4 + header.length;
		int indexSize = 4;
		for (String n : names) indexSize += 8 + n.getBytes(StandardCharsets.UTF_8).length + 1;
		int offset = 4 + headerSize + indexSize;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write('b');
		out.write('u');
		out.write('k');
		out.write('a');
		le(out, headerSize);
		out.write(header, 0, header.length);
		le(out, indexSize);
		for (int k = 0; k < names.size(); k++) {
			le(out, offset);
			le(out, blobs.get(k).length);
			byte[] n = names.get(k).getBytes(StandardCharsets.UTF_8);
			out.write(n, 0, n.length);
			out.write(0);
			offset += blobs.get(k).length;
		}
		for (byte[] b : blobs) out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static void le(java.io.ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
		out.write((v >> 16) & 0xff);
		out.write((v >> 24) & 0xff);
	}

	/** /ext/NAME.ext: a script file shipped under stubs/localserver/ext/, encoded as ZipDataLoader reads it. */
	byte[] extScript(String name) {
		if (!name.matches("[A-Za-z0-9_]+\\.ext")) return null;
		String base = name.substring(0, name.length() - 4);
		java.io.InputStream in = Api.class.getResourceAsStream("/localserver/ext/" + base + ".lua");
		try {
			byte[] text;
			if (in != null) {
				text = LocalServer.readAll(in);
				in.close();
			} else {
				java.io.File f = new java.io.File("stubs/localserver/ext/" + base + ".lua");
				if (!f.isFile()) return null;
				text = java.nio.file.Files.readAllBytes(f.toPath());
			}
			return IndexCodec.encode(text, 0, 0);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	// ---- account ----

	private Map<String, Object> publicUser(Map<String, Object> u) {
		Map<String, Object> o = map("userid", u.get("uid"), "uid", u.get("uid"), "name", str(u, "name"),
				"head", str(u, "head"), "avatar", str(u, "head"), "gender", num(u, "gender"), "area", str(u, "area"),
				"birthday", str(u, "birthday"), "intro", str(u, "intro"), "mask", num(u, "mask"), "v", "",
				"banner", str(u, "banner"), "vip", map("status", vipActive(u) ? 1 : 0, "actor", str(u, "actor")));
		Set<Integer> following = s.follows.getOrDefault(i(u, "uid"), Collections.emptySet());
		int followers = 0;
		for (Set<Integer> f : s.follows.values()) if (f.contains(i(u, "uid"))) followers++;
		o.put("following", following.size());
		o.put("followers", followers);
		o.put("favorites", s.favorites.getOrDefault(i(u, "uid"), Collections.emptyMap()).size());
		o.put("favorcount", s.favorites.getOrDefault(i(u, "uid"), Collections.emptyMap()).size());
		int comments = 0, articles = 0;
		for (Map<String, Object> c : s.comments) if (num(c, "userid") == num(u, "uid")) comments++;
		for (Map<String, Object> a : s.articles) if (num(a, "uid") == num(u, "uid")) articles++;
		o.put("comments", comments);
		o.put("articles", articles);
		o.put("contributes", 0);
		// Pictures allowed in a topic and in a reply.
		o.put("topic_image_num", 3);
		o.put("reply_image_num", 3);
		return o;
	}

	private Map<String, Object> newUser(String username, String password, String name) {
		Map<String, Object> u = map("uid", s.newId(), "username", username, "password", password,
				"name", name, "gender", 0, "balance", 0, "firsttime", now());
		s.users.add(u);
		s.message(i(u, "uid"), "欢迎", "欢迎加入，" + name);
		return u;
	}

	private Map<String, Object> register(Map<String, Object> q) {
		String username = str(q, "username").trim(), password = str(q, "password");
		if (username.isEmpty() || password.isEmpty()) return ret(1, "用户名和密码不能为空");
		if (s.userByName(username) != null) return ret(2001, "用户名已存在");
		// a phone number registers with the code sent to it by func_getvcode
		if (i(q, "type") == 2 && (str(q, "vcode").isEmpty() || !str(q, "vcode").equals(s.vcodes.get(username)))) return ret(16, "验证码错误");
		s.vcodes.remove(username);
		Map<String, Object> u = newUser(username, password, username);
		Map<String, Object> r = ok();
		r.put("uid", u.get("uid"));
		r.put("username", username);
		r.put("token", s.newToken(u));
		return r;
	}

	private Map<String, Object> login(Map<String, Object> q) {
		Map<String, Object> u = s.userByName(str(q, "username"));
		if (u == null) return ret(105, "用户不存在");
		if (!str(u, "password").equals(str(q, "password"))) return ret(120, "密码错误");
		if (u.containsKey("activated") && num(u, "activated") == 0) return ret(109, "账号未激活，请点击激活邮件中的链接");
		Map<String, Object> r = ok();
		r.put("uid", u.get("uid"));
		r.put("username", u.get("username"));
		r.put("token", s.newToken(u));
		return r;
	}

	/**
	 * Sign-in with a token: plt 1 is the own account, the token from func_bukauserlogin or
	 * func_userregister. Another platform's account is linked to plt + open id (or token); one not
	 * linked yet answers 121 until the user attaches it (attach 1 a new account, 2 an existing one,
	 * whose token is e_token), and a failed attach 122.
	 */
	private Map<String, Object> platformLogin(Map<String, Object> q) {
		String link = str(q, "plt") + ":" + (str(q, "open_id").isEmpty() ? str(q, "token") : str(q, "open_id"));
		if (link.endsWith(":")) return ret(1, "缺少登录凭证");
		Map<String, Object> u = null;
		if (i(q, "plt") == 1) {
			u = s.session(str(q, "token"));
			if (u == null) return ret(1, "登录已失效，请重新登录");
		}
		for (Map<String, Object> x : s.users) if (u == null && link.equals(x.get("_link"))) u = x;
		boolean created = false;
		if (u == null && i(q, "attach") == 0) return ret(121, "请先绑定账号");
		if (u == null) {
			u = s.session(str(q, "e_token"));
			if (u == null) return ret(122, "绑定失败");
			u.put("_link", link);
			created = i(q, "attach") == 1;
		}
		Map<String, Object> info = publicUser(u);
		info.put("userkey", s.newToken(u));
		info.put("newuser", created ? 1 : 0);
		info.put("last_signin", num(u, "_signin"));
		Map<String, Object> r = ok();
		r.put("userinfo", info);
		return r;
	}

	private Map<String, Object> userInfo(Map<String, Object> q) {
		Map<String, Object> u = s.user(num(q, "userid"));
		if (u == null) return ret(1, "用户不存在");
		Map<String, Object> info = publicUser(u);
		Map<String, Object> me = needUser(q);
		if (me != null) info.put("followed", s.follows.getOrDefault(i(me, "uid"), Collections.emptySet()).contains(i(u, "uid")) ? 1 : 0);
		Map<String, Object> r = ok();
		r.put("info", info);
		return r;
	}

	private Map<String, Object> userInfoEx(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<String, Object> info = publicUser(u);
		info.put("balance", num(u, "balance"));
		info.put("firsttime", str(u, "firsttime"));
		info.put("lasttime", now());
		Map<String, Object> r = ok();
		r.put("info", info);
		return r;
	}

	private static final String[] EDITABLE = {"name", "area", "birthday", "gender", "intro", "mask", "head", "banner"};

	private Map<String, Object> setUserInfo(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		int changed = 0;
		for (String k : EDITABLE) {
			if (!q.containsKey(k)) continue;
			if (k.equals("name")) {
				if (str(q, "name").isEmpty()) return ret(1, "昵称不能为空");
				Map<String, Object> other = null;
				for (Map<String, Object> x : s.users) if (x != u && str(q, "name").equals(x.get("name"))) other = x;
				if (other != null) return ret(102, "昵称已被使用");
			}
			u.put(k, q.get(k));
			changed++;
		}
		return changed == 0 ? ret(1, "没有可修改的资料") : ok();
	}

	private Map<String, Object> setPassword(Map<String, Object> q) {
		Map<String, Object> u = s.userByName(str(q, "openid"));
		if (u == null) u = needUser(q);
		if (u == null || !str(u, "password").equals(str(q, "opw"))) return ret(1, "原密码错误");
		if (str(q, "npw").isEmpty()) return ret(1, "新密码不能为空");
		u.put("password", str(q, "npw"));
		return ok();
	}

	private Map<String, Object> setVipInfo(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		if (!vipActive(u)) return ret(1, "不是会员");
		u.put("actor", str(q, "actor"));
		return ok();
	}

	private Map<String, Object> vcode(Map<String, Object> q) {
		if (!str(q, "phone_num").matches("\\d{6,15}")) return ret(1, "手机号码错误");
		if (s.userByName(str(q, "phone_num")) != null) return ret(119, "该手机号已注册");
		String code = String.format("%04d", new java.util.Random().nextInt(10000));
		s.vcodes.put(str(q, "phone_num"), code);
		s.send(str(q, "phone_num"), "您的注册验证码是" + code);
		Map<String, Object> r = ok();
		r.put("retry_interval", 60);
		return r;
	}

	/** Mails the activation link to an account not activated yet. */
	private Map<String, Object> activateUrl(Map<String, Object> q) {
		if (!str(q, "email").matches("[^@\\s]+@[^@\\s]+")) return ret(1, "邮箱格式错误");
		Map<String, Object> u = s.userByName(str(q, "email"));
		if (u == null) return ret(1, "账号不存在");
		if (!u.containsKey("activated") || num(u, "activated") != 0) return ret(1, "账号已激活");
		String key = LocalServer.md5(u.get("uid") + ":" + System.nanoTime()).substring(0, 12);
		u.put("_activation", key);
		s.send(str(q, "email"), "请打开链接激活账号：" + base() + "/activate?uid=" + u.get("uid") + "&key=" + key);
		return ok();
	}

	/** The activation mail's link: activates the account whose key it carries. */
	String activate(Map<String, String> query) {
		synchronized (s) {
			Map<String, Object> u = s.user(Long.parseLong(query.getOrDefault("uid", "0")));
			if (u == null || !query.getOrDefault("key", "").equals(u.get("_activation"))) return "激活链接无效";
			u.put("activated", 1L);
			u.remove("_activation");
			return "账号已激活";
		}
	}

	private Map<String, Object> webOauth(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<String, Object> r = ok();
		r.put("redirect_url", base() + "/oauth?uid=" + u.get("uid") + "&" + str(q, "query"));
		return r;
	}

	private Map<String, Object> follows(Map<String, Object> q, boolean following) {
		int uid = i(q, "uid");
		List<Integer> ids = new ArrayList<>();
		if (following) ids.addAll(s.follows.getOrDefault(uid, Collections.emptySet()));
		else for (Map.Entry<Integer, Set<Integer>> e : s.follows.entrySet()) if (e.getValue().contains(uid)) ids.add(e.getKey());
		Collections.sort(ids);
		int start = i(q, "start"), count = i(q, "count");
		List<Object> items = new ArrayList<>();
		Map<String, Object> me = needUser(q);
		for (Integer id : page(ids, start, count)) {
			Map<String, Object> u = s.user(id);
			if (u == null) continue;
			Map<String, Object> o = publicUser(u);
			o.put("followed", me != null && s.follows.getOrDefault(i(me, "uid"), Collections.emptySet()).contains(id) ? 1 : 0);
			items.add(o);
		}
		Map<String, Object> r = ok();
		r.put("items", items);
		r.put("hasnext", hasNext(ids, start, count));
		return r;
	}

	private Map<String, Object> follow(Map<String, Object> q) {
		Map<String, Object> me = needUser(q);
		if (me == null) return ret(1, "未登录");
		int uid = i(q, "uid");
		if (s.user(uid) == null || uid == i(me, "uid")) return ret(1, "用户不存在");
		Set<Integer> f = s.follows.computeIfAbsent(i(me, "uid"), k -> new HashSet<>());
		if (i(q, "act") == 1) f.add(uid);
		else f.remove(uid);
		return ok();
	}

	/** userfavorlist2: applies editlist (oper 1 add/update, 2 remove) to the user's favourites, then lists them. */
	private Map<String, Object> favorites(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<Integer, Map<String, Object>> fav = s.favorites.computeIfAbsent(i(u, "uid"), k -> new LinkedHashMap<>());
		for (Object e : arr(q, "editlist")) {
			if (!(e instanceof Map)) continue;
			@SuppressWarnings("unchecked")
			Map<String, Object> ed = (Map<String, Object>) e;
			int mid = i(ed, "mid");
			if (s.manga(mid) == null) continue;
			if (num(ed, "oper") == 2) {
				fav.remove(mid);
			} else {
				long time = System.currentTimeMillis() / 1000 - num(ed, "delay");
				fav.put(mid, map("mid", mid, "cid", num(ed, "cid"), "pic", num(ed, "pic"), "opertime", time));
			}
		}
		Map<String, Object> r = ok();
		r.put("canbedelete", 1);
		if (i(q, "showlist") != 0 || !q.containsKey("showlist")) {
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> f : fav.values()) {
				Map<String, Object> m = s.manga(i(f, "mid"));
				Map<String, Object> o = mangaItem(m);
				o.putAll(f);
				o.put("opertime", String.valueOf(f.get("opertime")));
				Map<String, Object> c = Store.chapter(m, i(f, "cid"));
				o.put("pname", c == null ? "" : c.get("title"));
				items.add(o);
			}
			r.put("items", items);
		}
		return r;
	}

	private Map<String, Object> favoritesOf(Map<String, Object> q) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> f : s.favorites.getOrDefault(i(q, "uid"), Collections.emptyMap()).values()) all.add(s.manga(i(f, "mid")));
		int start = i(q, "start"), count = i(q, "count");
		Map<String, Object> r = ok();
		r.put("items", mangaItems(page(all, start, count)));
		r.put("hasnext", hasNext(all, start, count));
		return r;
	}

	private Map<String, Object> contributes(Map<String, Object> q) {
		Map<String, Object> r = ok();
		r.put("items", new ArrayList<>());
		r.put("hasnext", 0);
		return s.user(i(q, "uid")) == null ? ret(1, "用户不存在") : r;
	}

	// ---- community ----

	private Map<String, Object> commentJson(Map<String, Object> c) {
		Map<String, Object> u = s.user(num(c, "userid"));
		Map<String, Object> o = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : c.entrySet()) if (!e.getKey().startsWith("_")) o.put(e.getKey(), e.getValue());
		o.put("name", u == null ? "" : str(u, "name"));
		o.put("head", u == null ? "" : str(u, "head"));
		o.put("gender", u == null ? 0 : num(u, "gender"));
		o.put("vip_status", vipActive(u) ? 1 : 0);
		o.put("actor", u == null ? "" : str(u, "actor"));
		int replies = 0;
		for (Map<String, Object> x : s.comments) if (num(x, "parent") == num(c, "disid")) replies++;
		o.put("rc", replies);
		@SuppressWarnings("unchecked")
		Set<Integer> likes = (Set<Integer>) c.get("_likes");
		o.put("lc", likes.size());
		o.put("timeintext", str(c, "t"));
		Map<String, Object> m = s.manga(i(c, "mid"));
		o.put("mname", m == null ? "" : m.get("name"));
		return o;
	}

	private Map<String, Object> discuss(Map<String, Object> q) {
		String handle = str(q, "handle");
		if (handle.equals("record")) {
			Map<String, Object> u = needUser(q);
			if (u == null) return ret(1, "未登录");
			String text = str(q, "text").trim();
			if (text.isEmpty()) return ret(1, "内容不能为空");
			int parent = i(q, "parent"), mid = i(q, "mid");
			// an article's comments go under its id + 6000000 (ActivityArticleDetail's query id)
			boolean article = false;
			for (Map<String, Object> a : s.articles) if (num(a, "id") + 6000000 == mid) article = true;
			if (parent == 0 && s.manga(mid) == null && !article) return ret(1, "漫画不存在");
			Map<String, Object> c = map("disid", s.newId(), "parent", parent, "mid", mid, "userid", u.get("uid"),
					"r_disid", i(q, "r_disid"), "r_userid", i(q, "r_userid"), "text", text, "t", now(), "s", 0, "ver", 2);
			List<Object> images = new ArrayList<>();
			for (Object img : arr(q, "images")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> im = img instanceof Map ? (Map<String, Object>) img : map();
				String id = "u" + str(im, "pid");
				if (s.uploads.containsKey(id)) images.add(map("pid", id, "url", base() + "/uploads/" + id, "webp", 0));
			}
			c.put("images", images);
			c.put("_likes", new HashSet<Integer>());
			// Floors count the comments of the same thread; r_floor is the floor of the one answered.
			long floor = 1, replyFloor = 0;
			for (Map<String, Object> x : s.comments) {
				if (num(x, "parent") == parent && (parent != 0 || num(x, "mid") == mid)) floor++;
				if (num(x, "disid") == i(q, "r_disid")) replyFloor = num(x, "floor");
			}
			c.put("floor", floor);
			c.put("r_floor", replyFloor);
			s.comments.add(c);
			int replyTo = i(q, "r_userid");
			if (replyTo == 0 && parent != 0) {
				for (Map<String, Object> x : s.comments) if (num(x, "disid") == parent) replyTo = i(x, "userid");
			}
			if (replyTo != 0 && replyTo != i(u, "uid")) s.user(replyTo).merge("_reply_unread", 1L, (a, b) -> (long) a + (long) b);
			Map<String, Object> r = ok();
			r.put("disid", c.get("disid"));
			return r;
		}
		if (handle.equals("delete")) {
			Map<String, Object> u = needUser(q);
			if (u == null) return ret(1, "未登录");
			long id = q.containsKey("disid") ? num(q, "disid") : num(q, "cid");
			Map<String, Object> c = null;
			for (Map<String, Object> x : s.comments) if (num(x, "disid") == id) c = x;
			if (c == null) return ret(1, "评论不存在");
			if (num(c, "userid") != num(u, "uid")) return ret(1, "只能删除自己的评论");
			final long gone = id;
			s.comments.removeIf(x -> num(x, "disid") == gone || num(x, "parent") == gone);
			return ok();
		}
		// query
		List<Map<String, Object>> all = new ArrayList<>();
		if (q.containsKey("disid") && !q.containsKey("start")) {
			for (Map<String, Object> x : s.comments) if (num(x, "disid") == num(q, "disid")) all.add(x);
		} else if (i(q, "reply") == 1) {
			Set<Long> mine = new HashSet<>();
			for (Map<String, Object> x : s.comments) if (num(x, "userid") == num(q, "uid")) mine.add(num(x, "disid"));
			for (Map<String, Object> x : s.comments) {
				if (num(x, "userid") != num(q, "uid") && (num(x, "r_userid") == num(q, "uid") || mine.contains(num(x, "parent")))) all.add(x);
			}
			Map<String, Object> u = s.user(num(q, "uid"));
			if (u != null) u.put("_reply_unread", 0L);
		} else if (q.containsKey("parent")) {
			for (Map<String, Object> x : s.comments) if (num(x, "parent") == num(q, "parent")) all.add(x);
		} else if (q.containsKey("uid")) {
			for (Map<String, Object> x : s.comments) if (num(x, "userid") == num(q, "uid")) all.add(x);
		} else {
			for (Map<String, Object> x : s.comments) if (num(x, "mid") == num(q, "mid") && num(x, "parent") == 0) all.add(x);
		}
		if (i(q, "reverse") == 0) Collections.reverse(all);
		// A comment's replies come after the comment itself, which the reply screen shows on top.
		if (q.containsKey("parent") && !q.containsKey("disid") && i(q, "reply") != 1) {
			for (Map<String, Object> x : s.comments) if (num(x, "disid") == num(q, "parent")) all.add(0, x);
		}
		int start = q.containsKey("start") ? i(q, "start") : i(q, "from"), count = i(q, "count");
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> c : page(all, start, count)) items.add(commentJson(c));
		Map<String, Object> r = ok();
		if (i(q, "reply") == 1) {
			// Replies to the user come with what they answer ("discuss"): r_disid is the comment
			// replied to (the thread's first comment when none is named), parent the thread.
			List<Object> originals = new ArrayList<>();
			for (Object o : items) {
				@SuppressWarnings("unchecked")
				Map<String, Object> reply = (Map<String, Object>) o;
				long to = num(reply, "r_disid") != 0 ? num(reply, "r_disid") : num(reply, "parent");
				reply.put("r_disid", to);
				for (Map<String, Object> x : s.comments) {
					if (num(x, "disid") == to) originals.add(map("parent", reply.get("parent"), "disid", to, "text", x.get("text"),
							"mname", commentJson(x).get("mname"), "t", x.get("t")));
				}
			}
			r.put("discuss", originals);
		}
		r.put("ctt", items);
		r.put("items", items);
		r.put("hasnext", hasNext(all, start, count));
		r.put("postrestrict", 0);
		r.put("locked", 0);
		r.put("allowimage", 1);
		return r;
	}

	/** func_discuss getreplyme / getmyreply: replies to the user's comments, or the user's own replies, with the comment replied to. */
	private Map<String, Object> discussReplies(Map<String, Object> q) {
		int uid = i(q, "uid");
		boolean mine = str(q, "handle").equals("getmyreply");
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> x : s.comments) {
			if (num(x, "parent") == 0) continue;
			Map<String, Object> topic = null;
			for (Map<String, Object> t : s.comments) if (num(t, "disid") == num(x, "parent")) topic = t;
			if (topic == null) continue;
			if (mine ? num(x, "userid") == uid : (num(topic, "userid") == uid && num(x, "userid") != uid)) all.add(x);
		}
		Collections.reverse(all);
		int start = i(q, "start"), count = i(q, "count");
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> x : page(all, start, count)) {
			Map<String, Object> o = commentJson(x);
			for (Map<String, Object> t : s.comments) if (num(t, "disid") == num(x, "parent")) o.put("topic", commentJson(t));
			items.add(o);
		}
		Map<String, Object> r = ok();
		r.put("items", items);
		r.put("hasnext", hasNext(all, start, count));
		return r;
	}

	private Map<String, Object> discussLike(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		if (!LocalServer.md5(num(q, "disid") + "" + num(q, "author") + "likes").equalsIgnoreCase(str(q, "chk"))) return ret(1, "校验失败");
		for (Map<String, Object> c : s.comments) {
			if (num(c, "disid") != num(q, "disid")) continue;
			@SuppressWarnings("unchecked")
			Set<Integer> likes = (Set<Integer>) c.get("_likes");
			if (!likes.add(i(u, "uid"))) return ret(1, "已经赞过了");
			Map<String, Object> author = s.user(num(c, "userid"));
			if (author != null) author.merge("_likes_unread", 1L, (a, b) -> (long) a + (long) b);
			return ok();
		}
		return ret(1, "评论不存在");
	}

	private Map<String, Object> tipOff(Map<String, Object> q) {
		s.feedback.add(map("type", "tipoff", "kind", q.get("type"), "parent", q.get("parent"), "cid", q.get("cid"), "cause", q.get("cause"), "time", now()));
		return ok();
	}

	private Map<String, Object> articleSummary(Map<String, Object> a, Map<String, Object> viewer) {
		@SuppressWarnings("unchecked")
		List<Object> likers = (List<Object>) a.get("likers");
		int comments = 0;
		for (Map<String, Object> c : s.comments) if (num(c, "mid") == num(a, "id") + 6000000) comments++;
		Map<String, Object> u = s.user(num(a, "uid"));
		String content = str(a, "content");
		String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(num(a, "time") * 1000));
		Map<String, Object> o = map("id", a.get("id"), "title", a.get("title"), "summary", content.length() > 40 ? content.substring(0, 40) : content,
				"time", time, "time_text", time, "likes", likers.size(), "comments", comments,
				"hits_text", "0", "thumbnails", new ArrayList<>(), "top", 0,
				"liked", viewer != null && likers.contains((long) num(viewer, "uid")) ? 1 : 0);
		o.put("userinfo", map("uid", u == null ? 0 : u.get("uid"), "avatar", u == null ? "" : str(u, "head"), "name", u == null ? "" : str(u, "name"),
				"v", "", "mask", 0, "gender", u == null ? 0 : num(u, "gender")));
		return o;
	}

	private Map<String, Object> articlePage(List<Map<String, Object>> all, int start, int count, Map<String, Object> viewer) {
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> a : page(all, start, count)) items.add(articleSummary(a, viewer));
		Map<String, Object> r = ok();
		r.put("items", items);
		r.put("hasnext", hasNext(all, start, count));
		return r;
	}

	private List<Map<String, Object>> newestArticles() {
		List<Map<String, Object>> all = new ArrayList<>(s.articles);
		all.sort(Comparator.comparing((Map<String, Object> a) -> num(a, "id")).reversed());
		return all;
	}

	/** type 1: from the people the user follows; otherwise all. "id" pages by cursor (articles older than it). */
	private Map<String, Object> articleList(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> a : newestArticles()) {
			if (i(q, "type") == 1 && (u == null || !s.follows.getOrDefault(i(u, "uid"), Collections.emptySet()).contains(i(a, "uid")))) continue;
			if (q.containsKey("id") && num(q, "id") > 0 && num(a, "id") >= num(q, "id")) continue;
			all.add(a);
		}
		return articlePage(all, q.containsKey("id") ? 0 : i(q, "start"), i(q, "count"), u);
	}

	private Map<String, Object> articleTagItems(Map<String, Object> q) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> a : newestArticles()) if (arr(a, "tags").contains(str(q, "tag"))) all.add(a);
		return articlePage(all, i(q, "start"), i(q, "count"), null);
	}

	private Map<String, Object> userArticles(Map<String, Object> q) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> a : newestArticles()) if (num(a, "uid") == num(q, "uid")) all.add(a);
		return articlePage(all, i(q, "start"), i(q, "count"), null);
	}

	/**
	 * The preview of the manga asked for (id): its name, intro, first chapter and info, and the
	 * page of that chapter the sheet shows.
	 */
	private Map<String, Object> userRecom(Map<String, Object> q) {
		Map<String, Object> m = s.manga(i(q, "id"));
		if (m == null) return ret(1, "漫画不存在");
		List<Map<String, Object>> chaps = Store.chapters(m);
		Map<String, Object> info = mangaItem(m);
		info.put("lastupcid", chaps.get(chaps.size() - 1).get("cid"));
		info.put("lastuptimeex", m.get("lastup"));
		Map<String, Object> r = ok();
		r.putAll(map("id", m.get("mid"), "title", m.get("name"), "subtitle", str(m, "intro"), "mid", m.get("mid"),
				"cid", chaps.get(0).get("cid"), "mangainfo", info,
				"preview", base() + "/reqmmh5.php?mid=" + m.get("mid") + "&cid=" + chaps.get(0).get("cid")));
		return r;
	}

	private Map<String, Object> articleDetail(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		for (Map<String, Object> a : s.articles) {
			if (num(a, "id") != num(q, "id")) continue;
			Map<String, Object> r = ok();
			r.putAll(articleSummary(a, u));
			r.put("content", a.get("content"));
			r.put("url", base() + "/article?id=" + a.get("id"));
			r.put("share", base() + "/article?id=" + a.get("id"));
			r.put("tags", a.get("tags"));
			List<Object> mangas = new ArrayList<>();
			for (Object mid : arr(a, "mids")) {
				Map<String, Object> m = s.manga((int) asLong(mid));
				if (m != null) mangas.add(mangaItem(m));
			}
			r.put("mangas", mangas);
			@SuppressWarnings("unchecked")
			Map<String, Object> ui = (Map<String, Object>) r.get("userinfo");
			ui.put("followed", u != null && s.follows.getOrDefault(i(u, "uid"), Collections.emptySet()).contains((int) num(a, "uid")) ? 1 : 0);
			return r;
		}
		return ret(1, "文章不存在");
	}

	private Map<String, Object> articlePublish(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		if (str(q, "title").trim().isEmpty() || str(q, "content").trim().isEmpty()) return ret(1, "标题和内容不能为空");
		Map<String, Object> a = map("id", s.newId(), "uid", u.get("uid"), "title", str(q, "title").trim(), "content", str(q, "content"),
				"tags", arr(q, "tags"), "mids", arr(q, "mids"), "pics", arr(q, "pics"), "original", num(q, "original"),
				"source", str(q, "source"), "source_url", str(q, "source_url"), "time", System.currentTimeMillis() / 1000,
				"likers", new ArrayList<Object>());
		s.articles.add(a);
		Map<String, Object> r = ok();
		r.put("id", a.get("id"));
		return r;
	}

	private Map<String, Object> articlePreview(Map<String, Object> q) {
		Map<String, Object> r = ok();
		String page = "<h1>" + html(str(q, "title")) + "</h1><p>" + html(str(q, "content")).replace("\n", "</p><p>") + "</p>";
		// The client URL-decodes the page.
		try {
			r.put("content", java.net.URLEncoder.encode(page, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return r;
	}

	private static String html(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The tags and manga an article's text names. */
	private Map<String, Object> articleAnalyze(Map<String, Object> q) {
		if (needUser(q) == null) return ret(1, "未登录");
		String text = str(q, "title") + "\n" + str(q, "content");
		Set<Object> tags = new java.util.LinkedHashSet<>(), available = new java.util.LinkedHashSet<>();
		List<Object> mangas = new ArrayList<>();
		for (Map<String, Object> m : s.list("manga")) {
			if (text.contains(str(m, "name"))) mangas.add(mangaItem(m));
			for (Object t : arr(m, "tags")) if (text.contains(String.valueOf(t))) tags.add(t);
			available.addAll(arr(m, "tags"));
		}
		Map<String, Object> r = ok();
		// The tags the text names, and every tag the writer may pick from.
		r.put("tags", map("items", new ArrayList<>(tags), "available", new ArrayList<>(available)));
		r.put("mangas", mangas);
		return r;
	}

	private Map<String, Object> articleClasses() {
		Map<String, Object> r = ok();
		r.put("items", s.list("article_classes"));
		return r;
	}

	private Map<String, Object> articleLike(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		for (Map<String, Object> a : s.articles) {
			if (num(a, "id") != num(q, "id")) continue;
			@SuppressWarnings("unchecked")
			List<Object> likers = (List<Object>) a.get("likers");
			Long uid = num(u, "uid");
			if (i(q, "act") == 1) {
				if (likers.contains(uid)) return ret(1, "已经赞过了");
				likers.add(uid);
			} else if (!likers.remove(uid)) {
				return ret(1, "还没有赞过");
			}
			return ok();
		}
		return ret(1, "文章不存在");
	}

	private Map<String, Object> articleDelete(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		for (Map<String, Object> a : s.articles) {
			if (num(a, "id") != num(q, "id")) continue;
			if (num(a, "uid") != num(u, "uid")) return ret(1, "只能删除自己的文章");
			s.articles.remove(a);
			return ok();
		}
		return ret(1, "文章不存在");
	}

	// ---- shop and pay ----

	private Map<String, Object> goodsJson(Map<String, Object> g) {
		return map("id", g.get("goodsid"), "clsid", g.get("clsid"), "goodsid", g.get("goodsid"), "name", g.get("name"),
				"logo", base() + "/pics/logo/goods" + g.get("goodsid") + ".png", "pic", base() + "/pics/logo/goods" + g.get("goodsid") + ".png",
				"text", g.get("text"), "price", g.get("price"), "str_price", String.format("%.2f", num(g, "price") / 100.0),
				"original_price", String.format("%.2f", num(g, "price") / 100.0), "sold_out", num(g, "stock") <= 0 ? 1 : 0,
				"goodsstatus", num(g, "stock") <= 0 ? 1 : 0, "status", 0, "stock", g.get("stock"), "extratype", num(g, "extratype"));
	}

	private Map<String, Object> goods(Map<String, Object> q) {
		for (Map<String, Object> g : s.list("goods")) {
			if (num(g, "goodsid") == num(q, "goodsid") && (!q.containsKey("clsid") || num(q, "clsid") == 0 || num(g, "clsid") == num(q, "clsid"))) return g;
		}
		return null;
	}

	private Map<String, Object> goodsList(Map<String, Object> q) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> g : s.list("goods")) if (i(q, "clsid") == 0 || num(g, "clsid") == num(q, "clsid")) all.add(g);
		int start = i(q, "start"), count = i(q, "count");
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> g : page(all, start, count)) items.add(goodsJson(g));
		Map<String, Object> r = ok();
		r.put("items", items);
		r.put("hasnext", hasNext(all, start, count));
		return r;
	}

	private Map<String, Object> goodsDetail(Map<String, Object> q) {
		Map<String, Object> g = goods(q);
		if (g == null) return ret(1, "商品不存在");
		Map<String, Object> r = ok();
		r.put("goodsinfo", goodsJson(g));
		r.put("exhibitioninfo", map("id", g.get("goodsid"), "goodsid", g.get("goodsid"), "name", g.get("name"), "intro", g.get("text"),
				"logo", base() + "/pics/logo/goods" + g.get("goodsid") + ".png", "pic", base() + "/pics/logo/goods" + g.get("goodsid") + ".png",
				"address", "", "starttime", "", "endtime", "", "mid", 0, "commentclosed", 0));
		r.put("detailinfo", map("intro", g.get("text"), "contact_info", "", "extrainfo_title", "", "dis_mid", 0));
		return r;
	}

	private Map<String, Object> payGoodsInfo(Map<String, Object> q) {
		Map<String, Object> g = goods(q);
		if (g == null) return ret(1, "商品不存在");
		Map<String, Object> r = ok();
		List<Object> cps = new ArrayList<>();
		for (Map<String, Object> c : s.list("coupons")) if (num(c, "type") == 2) cps.add(c);
		r.put("coupons", cps);
		r.put("extrainfo", Collections.singletonList(goodsJson(g)));
		return r;
	}

	/** The ways to pay a price in fen; reduced_price is in thousandths of a coin. */
	private List<Object> payWays(Map<String, Object> u, long price) {
		long reduced = thousandths(price);
		return java.util.Arrays.asList(
				map("plt", 0, "name", "余额", "summary", "余额 " + num(u, "balance"), "balance", num(u, "balance"), "reduced_price", reduced),
				map("plt", 1, "name", "支付宝", "summary", "", "balance", 0, "reduced_price", reduced),
				map("plt", 2, "name", "微信支付", "summary", "", "balance", 0, "reduced_price", reduced));
	}

	/** Chapters (goodsid 30 with extra [{mid, cid}]), a VIP plan (goodsid 297) or goods; the price sent must match; the order waits unpaid. */
	private Map<String, Object> placeOrder(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		int number = Math.max(1, i(q, "number"));
		long unit;
		List<Object> chapters = new ArrayList<>();
		String name;
		if (i(q, "goodsid") == 30) {
			unit = 0;
			for (Object e : arr(q, "extra")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> ex = e instanceof Map ? (Map<String, Object>) e : map();
				int mid = i(ex, "mid"), cid = i(ex, "cid");
				Map<String, Object> c = Store.chapter(s.manga(mid), cid);
				if (c == null) return ret(1, "章节不存在");
				if (purchases(u).contains(mid + ":" + cid)) return ret(221, "已经购买");
				unit += num(c, "price");
				chapters.add(mid + ":" + cid);
			}
			if (chapters.isEmpty()) return ret(1, "没有要购买的章节");
			number = 1;
			name = "章节";
		} else if (i(q, "goodsid") == 297) {
			// a VIP plan: extra is {"id": plan id, "value": days, "plt": 1}
			Map<String, Object> plan = s.find("vip_plans", "id", num(Json.obj(str(q, "extra")), "id"));
			if (plan == null) return ret(1, "套餐不存在");
			unit = num(plan, "price");
			name = str(plan, "name");
		} else {
			Map<String, Object> g = goods(q);
			if (g == null) return ret(1, "商品不存在");
			if (num(g, "stock") < number) return ret(1, "库存不足");
			unit = num(g, "price");
			name = str(g, "name");
		}
		long total = unit * number;
		long coupon = num(q, "couponid");
		if (coupon != 0) {
			Map<String, Object> c = s.find("coupons", "cid", coupon);
			if (c == null) return ret(1, "优惠券不存在");
			if (purchases(u).contains("coupon:" + coupon)) return ret(228, "优惠券已使用");
			// type 1 takes the fraction "value" off, type 2 the sum "value" (as the app's Coupon reckons)
			total = num(c, "type") == 1 ? (long) Math.floor(total * (1 - ((Number) c.get("value")).doubleValue()))
					: Math.max(0, total - num(c, "value"));
		}
		// the unit price, or for a single item the price the coupon leaves (a chapter is ordered so);
		// a show's seats (extra {"placeid", "areaid", "seatids"}) are ordered at the sum of their prices
		boolean seats = str(q, "extra").startsWith("{") && Json.obj(str(q, "extra")).containsKey("seatids");
		if (num(q, "price") != unit && !((number == 1 || seats) && num(q, "price") == total)) return ret(204, "价格已更改");
		Map<String, Object> order = map("orderid", s.newId(), "uid", u.get("uid"), "goodsid", i(q, "goodsid"), "name", name,
				"number", number, "price", unit, "totalprice", total, "couponid", coupon, "consignee", str(q, "consignee"),
				"telephone", str(q, "telephone"), "address", str(q, "address"), "status", 0, "time", now(), "_chapters", chapters);
		s.orders.add(order);
		Map<String, Object> r = ok();
		r.put("orderid", order.get("orderid"));
		r.put("payway_config", map("display", 1, "ways", payWays(u, total)));
		r.put("timeout", 900);
		return r;
	}

	private Map<String, Object> order(Map<String, Object> u, long id) {
		for (Map<String, Object> o : s.orders) if (num(o, "orderid") == id && num(o, "uid") == num(u, "uid")) return o;
		return null;
	}

	private Map<String, Object> cancelOrder(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<String, Object> o = order(u, num(q, "orderid"));
		if (o == null) return ret(403, "订单不存在");
		if (num(o, "status") != 0) return ret(1, "订单不能取消");
		o.put("status", 2);
		s.message(i(u, "uid"), "订单已取消", "订单 " + o.get("orderid") + " 已取消");
		return ok();
	}

	private Map<String, Object> userOrders(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> o : s.orders) if (num(o, "uid") == num(u, "uid")) all.add(o);
		Collections.reverse(all);
		int start = i(q, "start"), count = i(q, "count");
		List<Object> orders = new ArrayList<>();
		for (Map<String, Object> o : page(all, start, count)) {
			Map<String, Object> x = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : o.entrySet()) if (!e.getKey().startsWith("_")) x.put(e.getKey(), e.getValue());
			x.put("state", o.get("status"));
			x.put("title", o.get("name"));
			x.put("goodsname", o.get("name"));
			x.put("totalpricetext", String.format("%.2f", num(o, "totalprice") / 100.0));
			Map<String, Object> g = goods(map("goodsid", o.get("goodsid")));
			if (g != null) {
				x.put("clsid", g.get("clsid"));
				x.put("logo", base() + "/pics/logo/goods" + g.get("goodsid") + ".png");
			}
			orders.add(x);
		}
		Map<String, Object> r = ok();
		r.put("orders", orders);
		r.put("hasnext", hasNext(all, start, count));
		return r;
	}

	private Map<String, Object> userTickets(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		List<Object> tickets = new ArrayList<>();
		for (Map<String, Object> o : s.orders) {
			if (num(o, "uid") != num(u, "uid") || num(o, "status") != 1 || num(o, "goodsid") == 30) continue;
			tickets.add(map("ticketid", o.get("orderid"), "ticketcode", "T" + o.get("orderid"), "userid", u.get("uid"), "orderid", o.get("orderid"),
					"dealtime", o.get("time"), "paystatus", 1, "ticketstatus", 0, "name", o.get("name")));
			Map<String, Object> g = goods(map("goodsid", o.get("goodsid")));
			if (g != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> t = (Map<String, Object>) tickets.get(tickets.size() - 1);
				t.putAll(map("exhibitionid", g.get("goodsid"), "logo", base() + "/pics/logo/goods" + g.get("goodsid") + ".png",
						"starttime", str(g, "starttime"), "endtime", str(g, "endtime"), "address", str(g, "address")));
			}
		}
		Map<String, Object> r = ok();
		r.put("tickets", tickets);
		return r;
	}

	/** The venue of a goods item: one area per 4 seats of its stock. */
	private Map<String, Object> place(Map<String, Object> q) {
		Map<String, Object> g = goods(q);
		if (g == null) return ret(1, "商品不存在");
		Map<String, Object> r = ok();
		r.putAll(map("placeid", g.get("goodsid"), "name", g.get("name"), "pic", base() + "/pics/logo/place" + g.get("goodsid") + ".png", "width", 8, "height", 12));
		List<Object> areas = new ArrayList<>();
		for (int a = 0; a * 4 < num(g, "stock"); a++) areas.add(map("id", num(g, "goodsid") * 100 + a + 1, "name", (char) ('A' + a) + "区"));
		r.put("areas", areas);
		return r;
	}

	/** An area's seats (areaid = goodsid * 100 + n): a row of 4, sold ones marked. */
	private Map<String, Object> placeArea(Map<String, Object> q) {
		long areaId = num(q, "areaid");
		Map<String, Object> g = goods(map("goodsid", areaId / 100));
		if (g == null || areaId % 100 < 1 || (areaId % 100 - 1) * 4 >= num(g, "stock")) return ret(1, "区域不存在");
		long sold = 0;
		for (Map<String, Object> o : s.orders) if (num(o, "goodsid") == num(g, "goodsid") && num(o, "status") == 1) sold += num(o, "number");
		Map<String, Object> r = ok();
		r.putAll(map("areaid", areaId, "name", (char) ('A' + areaId % 100 - 1) + "区", "x", 4, "y", 1, "max_num", 4));
		List<Object> seats = new ArrayList<>();
		for (int k = 0; k < 4; k++) {
			long seatNo = (areaId % 100 - 1) * 4 + k;
			seats.add(map("id", areaId * 10 + k + 1, "name", "1排" + (k + 1) + "座", "price", g.get("price"), "x", k + 1, "y", 1,
					"row", "1", "col", String.valueOf(k + 1), "status", seatNo < sold ? 1 : 0));
		}
		r.put("seats", seats);
		return r;
	}

	/**
	 * Pays an order from the balance, named by the payment that func_pay_recharge made for it (act
	 * ORDER, args ending in the order id): 402 when the balance is too low, 403 for an unknown or
	 * settled order.
	 */
	private Map<String, Object> bkpay(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<String, Object> p = s.payments.get(str(q, "payid"));
		String args = p != null && "ORDER".equals(p.get("act")) ? str(p, "args") : "";
		Map<String, Object> o = order(u, asLong(args.substring(args.lastIndexOf(',') + 1)));
		if (o == null || num(o, "status") != 0) return ret(403, "订单错误");
		long total = thousandths(num(o, "totalprice"));
		if (num(u, "balance") < total) return ret(402, "余额不足");
		if (num(o, "couponid") != 0) {
			if (!purchases(u).add("coupon:" + num(o, "couponid"))) return ret(228, "优惠券已使用");
		}
		u.put("balance", num(u, "balance") - total);
		o.put("status", 1);
		for (Object c : (List<?>) o.get("_chapters")) purchases(u).add(String.valueOf(c));
		if (num(o, "goodsid") != 30) {
			Map<String, Object> g = goods(map("goodsid", o.get("goodsid")));
			if (g != null) g.put("stock", num(g, "stock") - num(o, "number"));
		}
		s.message(i(u, "uid"), "支付成功", "订单 " + o.get("orderid") + " 已用余额支付");
		Map<String, Object> r = ok();
		r.put("balance", u.get("balance"));
		return r;
	}

	/** A recharge or phone/MM order: recorded and left unpaid (no payment provider here). */
	private Map<String, Object> recharge(Map<String, Object> q, String f) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		long sum = num(q, "sum");
		if (sum <= 0) return ret(1, "金额错误");
		String payId = "P" + s.newId();
		s.payments.put(payId, map("payid", payId, "uid", u.get("uid"), "sum", sum, "plt", str(q, "plt"), "act", str(q, "act"),
				"args", str(q, "args"), "paid", 0, "kind", "recharge", "f", f));
		Map<String, Object> r = ok();
		r.put("payid", payId);
		r.put("info", f.equals("func_mmh5_pay_order") ? map("order_url", base() + "/pay?payid=" + payId)
				: Json.write(map("orderid", payId, "sum", sum)));
		return r;
	}

	private Map<String, Object> rechargeResult(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		Map<String, Object> p = s.payments.get(str(q, "payid"));
		if (u == null || p == null || num(p, "uid") != num(u, "uid")) return ret(403, "订单错误");
		return num(p, "paid") == 1 ? ok() : ret(1, "未支付");
	}

	private Map<String, Object> phoneChargeConfirm(Map<String, Object> q) {
		Map<String, Object> p = s.payments.get(str(q, "payid"));
		if (p == null || needUser(q) == null) return ret(403, "订单错误");
		return ret(1, "未支付");
	}

	private Map<String, Object> reportPay(Map<String, Object> q) {
		Map<String, Object> p = s.payments.get(str(q, "payid"));
		if (p == null) return ret(403, "订单错误");
		p.put("client_result", str(q, "resultCode"));
		return ok();
	}

	private List<Object> rechargeItems(int custom) {
		List<Object> types = new ArrayList<>();
		long[] values = custom > 0 ? new long[] {600, 3000, 9800, custom} : new long[] {600, 3000, 9800};
		for (long v : values) types.add(map("id", v, "value", thousandths(v), "price", v, "original_price", v, "name", v / 100 + "漫币", "price_text", String.format("%.2f元", v / 100.0)));
		return types;
	}

	/** recharge_types: the first payment group, with a custom sum added when asked. */
	private Map<String, Object> rechargeTypes(Map<String, Object> q) {
		Map<String, Object> t = s.list("recharge_types").get(0);
		Map<String, Object> r = ok();
		r.putAll(map("name", t.get("name"), "way_group", t.get("group"), "tips", "", "types", rechargeItems(i(q, "custom")),
				"payway_config", map("display", 1, "ways", Collections.singletonList(map("plt", t.get("plt"), "name", t.get("name"))))));
		return r;
	}

	private Map<String, Object> rechargeTypes2(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		List<Object> groups = new ArrayList<>();
		for (Map<String, Object> t : s.list("recharge_types")) {
			groups.add(map("name", t.get("name"), "way_group", t.get("group"), "tips", "", "types", rechargeItems(0),
					"payway_config", map("display", 1, "ways", Collections.singletonList(map("plt", t.get("plt"), "name", t.get("name"))))));
		}
		Map<String, Object> r = ok();
		r.put("data", map("balance", u == null ? 0 : num(u, "balance"), "selected_group", 1, "group", groups));
		return r;
	}

	private Map<String, Object> vipPlans(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> p : s.list("vip_plans")) {
			items.add(map("id", p.get("id"), "value", p.get("days"), "price", p.get("price"), "original_price", p.get("price"),
					"name", p.get("name"), "way_group", 1, "price_text", String.format("%.2f元", num(p, "price") / 100.0)));
		}
		Map<String, Object> r = ok();
		r.put("balance", u == null ? 0 : num(u, "balance"));
		r.put("items", items);
		r.put("vip", map("status", vipActive(u) ? 1 : 0, "start", "", "end", vipActive(u) ? String.valueOf(num(u, "_vip_until")) : ""));
		r.put("selected_group", 1);
		return r;
	}

	private Map<String, Object> wallet(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<String, Object> r = ok();
		r.put("balance", num(u, "balance"));
		r.put("monthly_ticket", num(u, "_tickets"));
		int used = 0;
		for (String p : purchases(u)) if (p.startsWith("coupon:")) used++;
		r.put("manga_coupon", Math.max(0, countCoupons(1) - used));
		r.put("ticket_coupon", countCoupons(2));
		return r;
	}

	private int countCoupons(int type) {
		int n = 0;
		for (Map<String, Object> c : s.list("coupons")) if (num(c, "type") == type) n++;
		return n;
	}

	private Map<String, Object> redeem(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		String code = str(q, "code").trim().toUpperCase();
		Map<String, Object> found = null;
		for (Map<String, Object> c : s.list("redeem_codes")) if (str(c, "code").equals(code)) found = c;
		if (found == null) return ret(1, "兑换码无效");
		if (!s.redeemed.add(code)) return ret(1, "兑换码已被使用");
		u.put("balance", num(u, "balance") + num(found, "coins") * 1000); // coins to thousandths of a coin
		Map<String, Object> r = ok();
		r.put("info", "已兑换 " + num(found, "coins") + " 漫币，余额 " + String.format("%.2f", num(u, "balance") / 1000.0) + " 漫币");
		return r;
	}

	private Map<String, Object> coupons(Map<String, Object> q, String target) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		List<Object> items = new ArrayList<>();
		int type = target.equals("mid") ? 1 : 2;
		for (Map<String, Object> c : s.list("coupons")) {
			if (num(c, "type") != type) continue;
			Map<String, Object> o = new LinkedHashMap<>(c);
			o.put("status", purchases(u).contains("coupon:" + num(c, "cid")) ? 1 : 0);
			items.add(o);
		}
		Map<String, Object> r = ok();
		r.put("items", items);
		return r;
	}

	private Map<String, Object> monthlyTickets(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		List<Object> items = new ArrayList<>();
		if (i(q, "type") == 1) items.addAll(arr(u, "_used_tickets"));
		else for (int k = 0; k < num(u, "_tickets"); k++) items.add(map("tid", k + 1, "name", "月票", "start", "", "end", "", "mid", 0));
		Map<String, Object> r = ok();
		r.put("items", items);
		return r;
	}

	/** act 0: the user's tickets; act 1: gives tickets (tids) to a manga. */
	private Map<String, Object> monthlyTicket(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		if (i(q, "act") == 1) {
			Map<String, Object> m = s.manga(i(q, "mid"));
			if (m == null) return ret(1, "漫画不存在");
			int n = arr(q, "tids").size();
			if (n == 0 || n > num(u, "_tickets")) return ret(1, "月票不足");
			u.put("_tickets", num(u, "_tickets") - n);
			m.put("tickets", num(m, "tickets") + n);
			List<Object> used = arr(u, "_used_tickets");
			for (Object tid : arr(q, "tids")) used.add(map("tid", tid, "mid", m.get("mid"), "name", m.get("name"), "usedate", now().substring(0, 10)));
			u.put("_used_tickets", used);
			return ok();
		}
		List<Object> tids = new ArrayList<>();
		for (int k = 0; k < num(u, "_tickets"); k++) tids.add(k + 1);
		Map<String, Object> r = ok();
		r.put("tids", tids);
		r.put("vip_status", vipActive(u) ? 1 : 0);
		return r;
	}

	private Map<String, Object> missions(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		List<Object> items = new ArrayList<>();
		int done = 0;
		for (Map<String, Object> m : s.list("missions")) {
			boolean d = purchases(u).contains("mission:" + num(m, "id"));
			if (d) done++;
			// a task names the app to install and play for playtime seconds
			Map<String, Object> a = s.find("apps", "appid", num(m, "appid"));
			Map<String, Object> app = a == null ? map("name", m.get("title")) : appJson(a);
			app.put("text", m.get("text"));
			items.add(map("id", m.get("id"), "completed", d ? 1 : 0, "playtime", num(m, "playtime"),
					"gift", map("vip", num(m, "vip"), "m_ticket", num(m, "reward")), "app", app));
		}
		Map<String, Object> r = ok();
		r.put("items", items);
		r.put("completed_num", String.valueOf(done));
		return r;
	}

	/** Completing a mission once gives its reward as monthly tickets and its VIP days. */
	private Map<String, Object> missionComplete(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		Map<String, Object> m = s.find("missions", "id", num(q, "itemid"));
		if (m == null) return ret(1, "任务不存在");
		if (!purchases(u).add("mission:" + num(m, "id"))) return ret(1, "任务已完成");
		u.put("_tickets", num(u, "_tickets") + num(m, "reward"));
		u.put("_vip_until", Math.max(num(u, "_vip_until"), System.currentTimeMillis() / 1000) + num(m, "vip") * 86400);
		return ok();
	}

	private Map<String, Object> missionCount(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		if (u == null) return ret(1, "未登录");
		return purchases(u).contains("mission:" + num(q, "itemid")) ? ok() : ret(1, "任务未完成");
	}

	// ---- apps ----

	private Map<String, Object> appJson(Map<String, Object> a) {
		return map("appid", a.get("appid"), "title", a.get("title"), "name", a.get("name"), "size", a.get("size"),
				"logo", base() + "/pics/logo/app" + a.get("appid") + ".png", "downurl", base() + "/android/app" + a.get("appid") + ".apk",
				"bootparam", a.get("package"), "summary", a.get("intro"));
	}

	private Map<String, Object> appInfo(Map<String, Object> q) {
		Map<String, Object> a = s.find("apps", "appid", num(q, "appid"));
		if (a == null) return ret(1, "应用不存在");
		Map<String, Object> info = appJson(a);
		info.put("dev", a.get("dev"));
		info.put("intro", a.get("intro"));
		info.put("vercode", a.get("vercode"));
		info.put("pics", Collections.singletonList(map("thumb", base() + "/pics/logo/app" + a.get("appid") + "t.png", "pic", base() + "/pics/logo/app" + a.get("appid") + "s.png")));
		Map<String, Object> r = ok();
		r.put("info", info);
		return r;
	}

	private Map<String, Object> appList(String key, long value, String title) {
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> a : s.list("apps")) if (key == null || num(a, key) == value) items.add(appJson(a));
		Map<String, Object> r = ok();
		r.put("title", title);
		r.put("items", items);
		return r;
	}

	private Map<String, Object> gameCenter() {
		List<Object> banner = new ArrayList<>();
		List<Object> hot = new ArrayList<>();
		List<Object> rank = new ArrayList<>();
		for (Map<String, Object> a : s.list("apps")) {
			if (num(a, "hot") == 1) {
				banner.add(map("itemid", a.get("appid"), "itemtype", 1, "ctrltype", 1, "ctrlparam", String.valueOf(a.get("appid")),
						"title", a.get("title"), "text", a.get("intro"), "logourl", base() + "/pics/logo/app" + a.get("appid") + ".png"));
				hot.add(banner.get(banner.size() - 1));
			}
			rank.add(appJson(a));
		}
		Map<String, Object> r = ok();
		r.put("last", s.list("apps").size());
		r.put("banner", banner);
		r.put("hot", map("title", "热门", "items", hot));
		r.put("rank", map("title", "排行", "items", rank));
		return r;
	}

	/** One code per user and gift, taken from the gift's stock of codes. */
	private Map<String, Object> gift(Map<String, Object> q) {
		Map<String, Object> g = s.find("gifts", "giftid", num(q, "giftid"));
		if (g == null) return ret(1, "礼包不存在");
		Map<String, Object> u = needUser(q);
		int uid = u != null ? i(u, "uid") : i(q, "userid");
		if (uid == 0 || s.user(uid) == null) return ret(1, "未登录");
		Map<Integer, String> given = s.giftCodes.computeIfAbsent(i(g, "giftid"), k -> new LinkedHashMap<>());
		String code = given.get(uid);
		if (code == null) {
			List<Object> codes = arr(g, "codes");
			if (given.size() >= codes.size()) return ret(1, "礼包已领完");
			code = String.valueOf(codes.get(given.size()));
			given.put(uid, code);
		}
		Map<String, Object> r = ok();
		r.put("giftid", g.get("giftid"));
		r.put("giftcode", code);
		r.put("userid", uid);
		return r;
	}

	private Map<String, Object> giftInfo(Map<String, Object> q) {
		Map<String, Object> g = s.find("gifts", "giftid", num(q, "giftid"));
		if (g == null) return ret(1, "礼包不存在");
		Map<String, Object> a = s.find("apps", "appid", num(g, "appid"));
		int left = arr(g, "codes").size() - s.giftCodes.getOrDefault(i(g, "giftid"), Collections.emptyMap()).size();
		Map<String, Object> r = ok();
		r.put("giftinfo", map("id", g.get("giftid"), "num", left, "title", g.get("title"), "info", g.get("info"),
				"starttime", g.get("starttime"), "endtime", g.get("endtime"), "status", left > 0 ? 0 : 1,
				"appid", g.get("appid"), "appname", a == null ? "" : a.get("name"), "bootparam", a == null ? "" : a.get("package"),
				"servertime", now()));
		return r;
	}

	// ---- notifications ----

	/**
	 * The poll: unread replies and likes, new followers, gc/gl versions, and the system messages
	 * after the id sys_msg as notices (type "notice", the message in "custom").
	 */
	private Map<String, Object> notify2(Map<String, Object> q) {
		Map<String, Object> u = needUser(q);
		Map<String, Object> r = ok();
		r.put("interval", 300);
		long gc = s.list("apps").size(), gl = s.list("goods").size();
		r.put("gc_v", gc);
		r.put("gc_new", num(q, "gc_v") < gc ? 1 : 0);
		r.put("gl_v", gl);
		r.put("gl_new", num(q, "gl_v") < gl ? 1 : 0);
		List<Object> sys = new ArrayList<>();
		for (Map<String, Object> m : s.messages) {
			if (num(m, "id") <= num(q, "sys_msg")) continue;
			if (num(m, "uid") != 0 && (u == null || num(m, "uid") != num(u, "uid"))) continue;
			sys.add(map("type", "notice", "notification_id", m.get("id"), "ticker", m.get("title"), "title", m.get("title"), "text", m.get("text"),
					"custom", map("id", m.get("id"), "timestamp", m.get("time"), "uid", m.get("uid"), "flag", 1, "title", m.get("title"),
							"contents", m.get("text"), "ctrl_type", 0, "ctrl_text", "", "ctrl_param", "")));
		}
		r.put("sys_msg", sys);
		if (u != null) {
			r.put("reply_unread", num(u, "_reply_unread"));
			r.put("likes_unread", num(u, "_likes_unread"));
			int followers = 0;
			for (Set<Integer> f : s.follows.values()) if (f.contains(i(u, "uid"))) followers++;
			r.put("follower_count", followers);
			r.put("ticket_num", num(u, "_tickets"));
			long until = num(u, "_vip_until") - System.currentTimeMillis() / 1000;
			r.put("vip_days", until > 0 ? (until + 86399) / 86400 : 0);
		}
		return r;
	}

	/**
	 * func_notify (the api host): the splash for the device fields attached in "data": the newest
	 * recommended manga's cover, skippable; ad_type must be one the client asked for.
	 */
	private Map<String, Object> notifySplash(Map<String, Object> q) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = q.get("_data") instanceof Map ? (Map<String, Object>) q.get("_data") : map();
		if (data.isEmpty()) return ret(1, "缺少设备信息");
		List<Object> mids = arr(s.list("recommend").get(0), "mids");
		Object mid = mids.get(0);
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> r = ok();
		r.putAll(map("platform", 0, "ad_type", num(data, "ad_type"), "is_ad", 0, "ctrl_type", 1, "ctrl_param", String.valueOf(mid),
				"timestamp", now, "expiration_time", now + 86400, "user_agent", str(data, "dev_ua")));
		r.put("splash", map("pic_url", base() + "/pics/logo/" + mid + "/splash.jpg", "pic_width", 8, "pic_height", 12,
				"unskipable", 0, "min_duration", 2));
		return r;
	}

	private Map<String, Object> feedback(Map<String, Object> q) {
		String msg = str(q, "msg").trim();
		String who = needUser(q) != null ? str(needUser(q), "uid") : str(q, "deviceid");
		if (!msg.isEmpty()) {
			s.feedback.add(map("id", s.newId(), "who", who, "msg", msg, "msg_type", 0, "feedback_type", num(q, "type"),
					"contact", str(q, "contact"), "time", now()));
		}
		List<Object> sessions = new ArrayList<>();
		for (Map<String, Object> f : s.feedback) {
			if (who.equals(f.get("who"))) sessions.add(map("id", f.get("id"), "msg", f.get("msg"), "msg_type", 0, "feedback_type", f.get("feedback_type"), "time", f.get("time")));
		}
		// an empty message asks for the list, which a new user has empty
		Map<String, Object> r = ok();
		r.put("sessions", sessions);
		return r;
	}

	private Map<String, Object> csTest() {
		Map<String, Object> m = s.list("manga").get(0);
		Map<String, Object> r = ok();
		r.put("test_index_mid", m.get("mid"));
		r.put("test_index_cid", Store.chapters(m).get(0).get("cid"));
		r.put("test_img", base() + "/pics/" + m.get("mid") + "/" + Store.chapters(m).get(0).get("cid") + "/1.png");
		return r;
	}

	// ---- other endpoints ----

	/**
	 * Upload endpoints: checks the session, c = md5(userkey + md5) and the file's md5 (the head
	 * upload's c is salted differently by its two callers, so only its session is checked), stores
	 * the file and answers its URL (null when a text endpoint refuses).
	 */
	String upload(String path, Multipart parts) {
		synchronized (s) {
			String userKey = parts.fields.getOrDefault("userkey", "");
			Map<String, Object> u = s.session(userKey);
			boolean head = path.endsWith("/user_uploadhead.php");
			boolean text = head || path.endsWith("/upload_banner.php");
			if (u == null) return fail(text, "未登录");
			String expect = LocalServer.md5(userKey.toLowerCase() + parts.fields.getOrDefault("md5", ""));
			if (!head && !expect.equalsIgnoreCase(parts.fields.getOrDefault("c", ""))) return fail(text, "校验失败");
			if (path.endsWith("/get_discuss_pic.php")) {
				String md5 = parts.fields.getOrDefault("md5", "");
				for (Map.Entry<String, Store.Upload> e : s.uploads.entrySet()) {
					if (LocalServer.md5(e.getValue().data).equalsIgnoreCase(md5)) return Json.write(picReply(e.getKey(), md5));
				}
				return Json.write(ret(1, "图片不存在"));
			}
			byte[] file = parts.files.get("file");
			if (file == null || file.length == 0) return fail(text, "没有文件");
			String md5 = LocalServer.md5(file);
			if (!head && !md5.equalsIgnoreCase(parts.fields.getOrDefault("md5", ""))) return fail(text, "文件不完整");
			String id = "u" + s.newId();
			s.uploads.put(id, new Store.Upload(parts.fileTypes.getOrDefault("file", "application/octet-stream"), file, i(u, "uid")));
			String url = base() + "/uploads/" + id;
			if (head) {
				u.put("head", url);
				return url;
			}
			if (path.endsWith("/upload_banner.php")) {
				u.put("banner", url);
				return url;
			}
			return Json.write(picReply(id, md5));
		}
	}

	/** The text endpoints (head, banner) answer a URL, so a failure is a null (HTTP 403). */
	private static String fail(boolean text, String msg) {
		return text ? null : Json.write(ret(1, msg));
	}

	private Map<String, Object> picReply(String id, String md5) {
		Map<String, Object> r = ok();
		r.put("pid", Integer.parseInt(id.substring(1)));
		r.put("pic", base() + "/uploads/" + id);
		r.put("pic_thumb", base() + "/uploads/" + id);
		r.put("md5", md5);
		r.put("webp", 0);
		return r;
	}

	/** ver.php: the newest version from data.json, "update" 1 when it is newer than the client's ver. */
	String versionCheck(Map<String, String> query) {
		@SuppressWarnings("unchecked")
		Map<String, Object> v = (Map<String, Object>) s.data.get("version");
		byte[] apk = apk("app.apk");
		Map<String, Object> r = ok();
		r.put("update", num(v, "vercode") > asLong(query.get("ver")) ? 1 : 0);
		r.put("info", map("ver", v.get("vercode"), "vername", v.get("vername"), "size", apk.length, "md5", LocalServer.md5(apk),
				"url", base() + "/android/app.apk", "changelog", Collections.singletonList(v.get("info"))));
		r.put("defaults", map("value", 0));
		return Json.write(r);
	}

	/** The placeholder packages: /android/app.apk (the app, for ver.php) and /android/appID.apk (the listed apps). */
	byte[] apk(String name) {
		synchronized (s) {
			@SuppressWarnings("unchecked")
			Map<String, Object> v = (Map<String, Object>) s.data.get("version");
			if (name.equals("app.apk")) return ("placeholder package " + v.get("vername")).getBytes(StandardCharsets.UTF_8);
			if (!name.matches("app\\d+\\.apk")) return null;
			Map<String, Object> a = s.find("apps", "appid", asLong(name.substring(3, name.length() - 4)));
			return a == null ? null : ("placeholder package " + a.get("package") + " " + a.get("vercode")).getBytes(StandardCharsets.UTF_8);
		}
	}

	/** s4.php: a JSON array of events; stored, and the count answered. */
	String stats(byte[] body) {
		synchronized (s) {
			Object events;
			try {
				events = Json.parse(new String(body, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				return Json.write(ret(1, "bad data"));
			}
			List<?> list = events instanceof List ? (List<?>) events : Collections.singletonList(events);
			for (Object e : list) if (e instanceof Map) s.stats.add(map("event", e));
			Map<String, Object> r = ok();
			r.put("count", list.size());
			return Json.write(r);
		}
	}

	String bugReport(Map<String, String> form) {
		synchronized (s) {
			if (!form.containsKey("stack") && !form.containsKey("cause")) return Json.write(ret(1, "empty report"));
			s.crashes.add(new LinkedHashMap<>(form));
			Map<String, Object> r = ok();
			r.put("count", s.crashes.size());
			return Json.write(r);
		}
	}
}
