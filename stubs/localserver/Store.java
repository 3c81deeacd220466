package localserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the local stand-in for the app's servers: the catalogue read from data.json and the
 * state the calls build up in memory (users and sessions, favourites, comments, articles, orders,
 * payments, uploads, messages, stats).
 */
public final class Store {
	final Map<String, Object> data;
	final List<Map<String, Object>> users = new ArrayList<>();
	final Map<String, Map<String, Object>> tokens = new HashMap<>();
	/** uid -> mid -> {mid, cid, pic, opertime} */
	final Map<Integer, Map<Integer, Map<String, Object>>> favorites = new HashMap<>();
	final List<Map<String, Object>> comments = new ArrayList<>();
	final List<Map<String, Object>> articles = new ArrayList<>();
	final List<Map<String, Object>> orders = new ArrayList<>();
	/** payid -> {payid, uid, sum, plt, paid, act, args} */
	final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
	final Map<Integer, Set<Integer>> follows = new HashMap<>();
	final Map<Integer, Map<Integer, String>> giftCodes = new HashMap<>();
	final Set<String> redeemed = ConcurrentHashMap.newKeySet();
	final List<Map<String, Object>> messages = new ArrayList<>();
	final List<Map<String, Object>> feedback = new ArrayList<>();
	/** SMS codes sent to phone numbers, until they register with them. */
	final Map<String, String> vcodes = new ConcurrentHashMap<>();
	/** Texts and mails the server sends (SMS codes, activation mails): address and text. */
	final List<String[]> outbox = new ArrayList<>();
	final List<Map<String, Object>> stats = new ArrayList<>();
	final List<Map<String, String>> crashes = new ArrayList<>();
	final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	final Map<String, Integer> viewCounts = new HashMap<>();
	int nextId = 100;

	static final class Upload {
		final String type;
		final byte[] data;
		final int uid;

		Upload(String type, byte[] data, int uid) {
			this.type = type;
			this.data = data;
			this.uid = uid;
		}
	}

	@SuppressWarnings("unchecked")
	private Store(Map<String, Object> data) {
		this.data = data;
		for (Object u : list("users")) users.add(new LinkedHashMap<>((Map<String, Object>) u));
		for (Object a : list("articles")) {
			Map<String, Object> art = new LinkedHashMap<>((Map<String, Object>) a);
			art.put("time", System.currentTimeMillis() / 1000);
			art.put("likers", new ArrayList<Object>());
			articles.add(art);
		}
	}

	/**
	 * Reads data.json: from the path in the system property elvetro.server.data, else from the
	 * class path (localserver/data.json), else from stubs/localserver/data.json under the working
	 * folder.
	 */
	static Store load() throws IOException {
		String text;
		String path = System.getProperty("elvetro.server.data");
		InputStream in = path == null ? Store.class.getResourceAsStream("/localserver/data.json") : null;
		if (in != null) {
			try {
				text = new String(LocalServer.readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} else {
			File f = new File(path != null ? path : "stubs/localserver/data.json");
			text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		return new Store(Json.obj(text));
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> list(String key) {
		Object o = data.get(key);
		return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
	}

	synchronized int newId() {
		return ++nextId;
	}

	Map<String, Object> manga(int mid) {
		for (Map<String, Object> m : list("manga")) {
			if (Api.num(m, "mid") == mid) return m;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> chapters(Map<String, Object> manga) {
		return (List<Map<String, Object>>) manga.get("chapters");
	}

	static Map<String, Object> chapter(Map<String, Object> manga, int cid) {
		if (manga == null) return null;
		for (Map<String, Object> c : chapters(manga)) {
			if (Api.num(c, "cid") == cid) return c;
		}
		return null;
	}

	Map<String, Object> find(String listKey, String idKey, long id) {
		for (Map<String, Object> m : list(listKey)) {
			if (Api.num(m, idKey) == id) return m;
		}
		return null;
	}

	synchronized Map<String, Object> user(long uid) {
		for (Map<String, Object> u : users) {
			if (Api.num(u, "uid") == uid) return u;
		}
		return null;
	}

	synchronized Map<String, Object> userByName(String name) {
		for (Map<String, Object> u : users) {
			if (name.equals(u.get("username"))) return u;
		}
		return null;
	}

	/** The user whose session token is this userkey, or null. */
	synchronized Map<String, Object> session(Object userKey) {
		return userKey == null ? null : tokens.get(String.valueOf(userKey));
	}

	synchronized String newToken(Map<String, Object> user) {
		String token = LocalServer.md5(user.get("uid") + ":" + System.nanoTime() + ":" + Math.random());
		tokens.put(token, user);
		return token;
	}

	synchronized void message(int uid, String title, String text) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", newId());
		m.put("uid", uid);
		m.put("title", title);
		m.put("text", text);
		m.put("time", System.currentTimeMillis() / 1000);
		messages.add(m);
	}

	/** For a test's own use only: a newer build of the app is published, as ver.php then offers it. */
	public synchronized void publishVersion(int vercode, String vername, String info) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("vercode", (long) vercode);
		v.put("vername", vername);
		v.put("info", info);
		data.put("version", v);
	}

	synchronized void send(String address, String text) {
		outbox.add(new String[] {address, text});
	}

	/** For a test's own use only: whether a comment was reported (func_usertipoff). */
	public synchronized boolean reported(long disId) {
		for (Map<String, Object> f : feedback) {
			if ("tipoff".equals(f.get("type")) && Api.num(f, "cid") == disId) return true;
		}
		return false;
	}

	/** For a test's own use only: the last text the server sent to a phone or mail address (what its owner receives), or null. */
	public synchronized String lastSentTo(String address) {
		for (int k = outbox.size() - 1; k >= 0; k--) {
			if (outbox.get(k)[0].equals(address)) return outbox.get(k)[1];
		}
		return null;
	}

	/** For a test's own use only: marks a payment paid, as a payment provider's callback would. */
	public synchronized boolean markPaid(String payId) {
		Map<String, Object> p = payments.get(payId);
		if (p == null) return false;
		p.put("paid", 1);
		Map<String, Object> u = user(Api.num(p, "uid"));
		if (u != null && "recharge".equals(p.get("kind"))) {
			u.put("balance", Api.num(u, "balance") + Api.thousandths(Api.num(p, "sum")));
		}
		return true;
	}
}
