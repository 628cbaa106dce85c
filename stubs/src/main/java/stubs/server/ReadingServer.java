// Stand-in replacement of the reading service (mobile.readingapp.example, REST API under /api/v2,
// over HTTPS on port 443)
// and of the other hosts the app calls: the book store pages (mobile.bookstore.example), UpYun
// uploads (v0.api.upyun.com), the image hosts that serve uploads back and the tracking pixel.
// One JDK-only program with in-memory state; its starting content comes from a JSON data file.
// Not the real service: it serves only what the app calls, in the shapes the app parses.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReadingServer {

	static final String API_HOST = "mobile.readingapp.example";
	static final String STORE_HOST = "mobile.bookstore.example";
	static final String UPYUN_HOST = "v0.api.upyun.com";
	static final Set<String> IMAGE_HOSTS = new HashSet<String>(java.util.Arrays.asList(
			"images.example", "news-images.example", "news-images-prod.b0.upaiyun.com"));
	static final Set<String> TRACK_HOSTS = new HashSet<String>(java.util.Arrays.asList(
			"track.example", "track.readingapp.example"));
	/** Uploaded avatars and banners are served back from here. */
	static final String IMAGE_BASE = "http://images.example";
	static final String API = "/api/v2";
	static final char[] KEY_PASSWORD = "stand-in".toCharArray();
	static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

	private final HttpServer server;
	/** The API over TLS on port 443, with the key in the keystore named by -Dstubs.keystore. */
	private final HttpsServer tls;
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1000;

	// content from the data file
	private final List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> articles = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> rss = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
	private final Map<String, String> moduleNames = new LinkedHashMap<String, String>();
	private final Map<String, String> categoryNames = new LinkedHashMap<String, String>();
	private final Map<String, String> feedNames = new LinkedHashMap<String, String>();
	// state kept while running
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final List<Object> cards = new ArrayList<Object>();
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private final Map<String, Set<Long>> favourites = new HashMap<String, Set<Long>>();
	private final List<Map<String, Object>> reads = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> progress = new HashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> spamReports = new ArrayList<Map<String, Object>>();
	private final Map<String, byte[]> blobs = new HashMap<String, byte[]>();

	private ReadingServer(Map<String, Object> data, int port) throws IOException {
		load(data);
		// Listens where the app's host names point (the hosts file given with -Djdk.net.hosts.file).
		server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName(API_HOST), port), 50);
		tls = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName(API_HOST), 443), 50);
		tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("stubs.keystore", "stubs/target/stand-in.p12"))));
		com.sun.net.httpserver.HttpHandler handler = new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(ex, 500, "application/json", json(msg("server error: " + e)).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		};
		server.createContext("/", handler);
		tls.createContext("/", handler);
		server.start();
		tls.start();
	}

	/** The key the build made with keytool (stubs/pom.xml); password "stand-in". */
	private static SSLContext sslContext(String keystore) throws IOException {
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, KEY_PASSWORD);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, KEY_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Loads the data file and starts serving on port, at the address API_HOST resolves to. */
	@SuppressWarnings("unchecked")
	public static ReadingServer start(String dataFile, int port) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		return new ReadingServer((Map<String, Object>) new Json(text).value(), port);
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
	}

	/** The spam reports kept (uid, news_item_id, reason, created_at), in order. */
	public synchronized List<Map<String, Object>> getSpamReports() {
		return new ArrayList<Map<String, Object>>(spamReports);
	}

	/** The reads recorded with POST /articles/:id/read (uid, type, id, date), in order. */
	public synchronized List<Map<String, Object>> getReads() {
		return new ArrayList<Map<String, Object>>(reads);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: ReadingServer <data.json> [port]");
			return;
		}
		start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("reading service stand-in listening on " + java.net.InetAddress.getByName(API_HOST).getHostAddress()
				+ ":" + (args.length > 1 ? args[1] : "80") + " and :443 (TLS)");
	}

	// ---------------------------------------------------------------- data file

	@SuppressWarnings("unchecked")
	private void load(Map<String, Object> data) {
		for (Object o : list(data.get("news_modules"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			moduleNames.put(str(m.get("code")), str(m.get("name")));
		}
		for (Object o : list(data.get("categories"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			categoryNames.put(str(m.get("code")), str(m.get("name")));
		}
		for (Object o : list(data.get("feeds"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			feedNames.put(str(m.get("code")), str(m.get("name")));
		}
		for (Object o : list(data.get("news"))) {
			news.add(withId((Map<String, Object>) o));
		}
		for (Object o : list(data.get("articles"))) {
			articles.add(withId((Map<String, Object>) o));
		}
		for (Object o : list(data.get("rss_articles"))) {
			rss.add(withId((Map<String, Object>) o));
		}
		for (Object o : list(data.get("books"))) {
			books.add(withId((Map<String, Object>) o));
		}
		Map<String, Object> images = (Map<String, Object>) data.get("images");
		if (images != null) {
			for (Map.Entry<String, Object> e : images.entrySet()) {
				blobs.put(e.getKey(), Base64.getDecoder().decode(str(e.getValue())));
			}
		}
		cards.addAll(list(data.get("cards")));
		for (Object o : list(data.get("users"))) {
			Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			String password = str(m.remove("password"));
			String uid = String.valueOf(newId());
			m.put("uid", uid);
			users.put(uid, m);
			passwords.put(uid, password);
		}
	}

	private Map<String, Object> withId(Map<String, Object> m) {
		Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
		if (copy.get("id") == null) {
			copy.put("id", newId());
		}
		nextId = Math.max(nextId, num(copy.get("id")) + 1);
		return copy;
	}

	private long newId() {
		return nextId++;
	}

	// ---------------------------------------------------------------- dispatch

	private synchronized void dispatch(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		Req r = new Req(ex);
		// the API only over TLS, as passwords and tokens go through it
		if (host.equals(API_HOST) && r.path.startsWith(API + "/") && ex instanceof HttpsExchange) {
			r.path = r.path.substring(API.length());
			api(r);
		} else if (host.equals(STORE_HOST)) {
			store(r);
		} else if (host.equals(UPYUN_HOST) && r.method.equals("PUT")) {
			// PUT /<bucket>/<path>: kept under /<path>, served back on the image hosts
			int slash = r.path.indexOf('/', 1);
			if (slash < 0) {
				r.error(404, "no such bucket path");
				return;
			}
			// Any PUT is kept: the request signature that UpYun's REST API checks before storing a
			// file is not read here.
			blobs.put(r.path.substring(slash), r.body);
			send(ex, 200, "text/plain", new byte[0]);
		} else if (IMAGE_HOSTS.contains(host) && r.method.equals("GET")) {
			// "<name>-small.<ext>" and "<name>.<ext>-medium" (UpYun's versions) are served from "<name>.<ext>"
			byte[] b = blobs.containsKey(r.path) ? blobs.get(r.path) : blobs.get(r.path.replace("-small.", ".").replaceFirst("-medium$", ""));
			if (b == null) {
				r.error(404, "no such image");
			} else {
				send(ex, 200, imageType(r.path), b);
			}
		} else if (TRACK_HOSTS.contains(host) && r.path.equals("/t.gif")) {
			send(ex, 200, "image/gif", GIF);
		} else {
			r.error(404, "not served here: " + host + r.path);
		}
	}

	private static String imageType(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : "image/jpeg";
	}

	// ---------------------------------------------------------------- store pages

	private void store(Req r) throws IOException {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>书城</title>"
				+ "<script>function idDownloaded(f){var e=document.getElementById('state');"
				+ "if(e&&f=='y'){e.innerHTML='已下载';}}</script></head><body>");
		if (r.path.equals(API + "/bookstore")) {
			sb.append("<h1>书城</h1><ul>");
			for (Map<String, Object> b : books) {
				sb.append("<li><a href=\"http://").append(STORE_HOST).append(API).append("/books/")
						.append(num(b.get("id"))).append("\">");
				if (b.get("cover") != null) {
					sb.append("<img src=\"").append(html(str(b.get("cover")))).append("\" width=\"60\">");
				}
				sb.append(html(str(b.get("title")))).append("</a> <a href=\"").append(html(bookLink(b)))
						.append("\">下载</a></li>");
			}
			sb.append("</ul>");
		} else if (r.path.startsWith(API + "/books/")) {
			Map<String, Object> b = find(books, r.path.substring((API + "/books/").length()));
			if (b == null) {
				r.error(404, "no such book");
				return;
			}
			sb.append("<h1>").append(html(str(b.get("title")))).append("</h1>");
			if (b.get("cover") != null) {
				sb.append("<img src=\"").append(html(str(b.get("cover")))).append("\" width=\"120\">");
			}
			sb.append("<p>").append(html(str(b.get("author")))).append("</p><p>")
					.append(html(str(b.get("summary")))).append("</p><p><a href=\"").append(html(bookLink(b)))
					.append("\">下载</a> <span id=\"state\"></span></p>");
		} else {
			r.error(404, "no such page");
			return;
		}
		sb.append("</body></html>");
		send(r.ex, 200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** bluelion://books/<id>?cover=..&title=.. as BookStoreActivity reads it. */
	private static String bookLink(Map<String, Object> b) {
		return "bluelion://books/" + num(b.get("id")) + "?cover=" + enc(str(b.get("cover"))) + "&title="
				+ enc(str(b.get("title")));
	}

	// ---------------------------------------------------------------- book zips

	/**
	 * The zip BookDownloaderService unpacks and Book.parse reads: "manifest" ({"content": [entries
	 * {id, title, target, children}]}), one JSON file per section ({"content": [paragraphs]}) and the
	 * book's images under their relative paths.
	 */
	@SuppressWarnings("unchecked")
	private byte[] bookZip(Map<String, Object> book) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// the folder's own entry first, as zip tools write it
		entry(zip, "sections/", new byte[0]);
		List<Object> manifest = new ArrayList<Object>();
		int[] n = { 0 };
		for (Object o : list(book.get("sections"))) {
			manifest.add(section((Map<String, Object>) o, zip, n));
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("content", manifest);
		entry(zip, "manifest", json(m).getBytes(StandardCharsets.UTF_8));
		Map<String, Object> images = (Map<String, Object>) book.get("images");
		if (images != null) {
			for (Map.Entry<String, Object> e : images.entrySet()) {
				entry(zip, e.getKey(), Base64.getDecoder().decode(str(e.getValue())));
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> section(Map<String, Object> s, ZipOutputStream zip, int[] n) throws IOException {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("id", ++n[0]);
		e.put("title", s.get("title"));
		if (s.get("paragraphs") != null) {
			String target = "sections/" + n[0] + ".json";
			e.put("target", target);
			Map<String, Object> content = new LinkedHashMap<String, Object>();
			content.put("content", s.get("paragraphs"));
			entry(zip, target, json(content).getBytes(StandardCharsets.UTF_8));
		}
		if (s.get("children") != null) {
			List<Object> children = new ArrayList<Object>();
			for (Object c : list(s.get("children"))) {
				children.add(section((Map<String, Object>) c, zip, n));
			}
			e.put("children", children);
		}
		return e;
	}

	private static void entry(ZipOutputStream zip, String name, byte[] b) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(b);
		zip.closeEntry();
	}

	// ---------------------------------------------------------------- API

	/** Comment kinds by the path word of their target and of the comment itself. */
	private static final Map<String, String> KINDS = new HashMap<String, String>();
	static {
		KINDS.put("articles", "article");
		KINDS.put("news_items", "news");
		KINDS.put("rss_articles", "rss_news");
		KINDS.put("tweets", "tweet");
		KINDS.put("article_comments", "article");
		KINDS.put("news_comments", "news");
		KINDS.put("rss_article_comments", "rss_news");
		KINDS.put("tweet_comments", "tweet");
	}

	private void api(Req r) throws IOException {
		String uid = r.user();
		String[] g;
		// ---- users
		if ((g = r.on("POST", "/users/(login|register|register_no_card)")) != null) {
			account(r, g[0]);
		} else if ((g = r.on("POST", "/users/(update_profile|change_password)")) != null) {
			if (r.need(uid)) {
				profile(r, uid, g[0].equals("change_password"));
			}
		} else if ((g = r.on("POST|DELETE", "/users/(profile_image|background_image)")) != null) {
			if (r.need(uid)) {
				image(r, users.get(uid), g[0].equals("profile_image") ? "avatar_url" : "background_image");
			}
			// ---- news and tweets
		} else if ((g = r.on("GET", "/news_items/tops|/news_modules/([^/]+)/tops")) != null) {
			r.ok(newsList(r, g[0], Boolean.TRUE, null));
		} else if ((g = r.on("GET", "/news_items/feeds/without_tops|/news_modules/([^/]+)/feeds/without_tops")) != null) {
			r.ok(newsList(r, g[0], Boolean.FALSE, null));
		} else if ((g = r.on("GET", "/news_modules/([^/]+)")) != null) {
			r.ok(newsList(r, g[0], null, null));
		} else if ((g = r.on("GET", "/tweets/mine")) != null) {
			if (r.need(uid)) {
				r.ok(newsList(r, null, null, uid));
			}
		} else if ((g = r.on("GET", "/(news_items|tweets|articles|rss_articles)/(\\d+)\\.html")) != null) {
			Map<String, Object> item = target(KINDS.get(g[0]), g[1]);
			if (item == null) {
				r.error(404, "内容不存在或已删除");
			} else {
				r.ok(content(KINDS.get(g[0]), item, uid));
			}
		} else if ((g = r.on("GET", "/news_items/(\\d+)/form")) != null) {
			Map<String, Object> item = target("news", g[0]);
			if (item == null) {
				r.error(404, "内容不存在或已删除");
			} else {
				send(r.ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
						+ html(str(item.get("title"))) + "</title></head><body><h2>" + html(str(item.get("title")))
						+ "</h2><p>" + html(str(item.get("created_at"))) + "</p>" + str(item.get("content"))
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			}
		} else if ((g = r.on("POST", "/tweets")) != null) {
			if (r.need(uid)) {
				tweet(r, uid);
			}
		} else if ((g = r.on("DELETE", "/tweets/(\\d+)")) != null) {
			Map<String, Object> item = target("tweet", g[0]);
			if (!r.need(uid)) {
				return;
			} else if (item == null || !uid.equals(item.get("uid"))) {
				r.error(404, "只能删除自己发布的内容");
			} else {
				news.remove(item);
				Map<String, Object> m = msg("删除成功");
				m.put("success", true);
				m.put("id", item.get("id"));
				r.ok(m);
			}
		} else if ((g = r.on("POST", "/news_items/(\\d+)/spam_reports")) != null) {
			if (!r.need(uid)) {
				return;
			} else if (find(news, g[0]) == null) {
				r.error(404, "举报的内容不存在");
			} else {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("uid", uid);
				m.put("news_item_id", num(g[0]));
				m.put("reason", r.get("reason"));
				m.put("created_at", formatDate(new Date()));
				spamReports.add(m);
				r.ok(new LinkedHashMap<String, Object>());
			}
			// ---- comments
		} else if ((g = r.on("GET", "/(news_items|tweets|articles|rss_articles)/(\\d+)/comments_count")) != null) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("comments_count", count(KINDS.get(g[0]), num(g[1])));
			r.ok(m);
		} else if ((g = r.on("GET|POST", "/(news_items|tweets|articles|rss_articles)/(\\d+)/comments")) != null) {
			comments(r, uid, KINDS.get(g[0]), g[1]);
		} else if ((g = r.on("POST|DELETE", "/(news|tweet|article|rss_article)_comments/(\\d+)(/like)?")) != null) {
			if (r.need(uid)) {
				comment(r, uid, KINDS.get(g[0] + "_comments"), num(g[1]), g[2] != null);
			}
			// ---- articles and feeds
		} else if ((g = r.on("GET", "/articles/search")) != null) {
			String q = r.get("query") == null ? "" : r.get("query").toLowerCase();
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : articles) {
				for (String k : new String[] { "title", "summary", "content" }) {
					if (!q.isEmpty() && a.get(k) != null && str(a.get(k)).toLowerCase().contains(q)) {
						found.add(a);
						break;
					}
				}
			}
			r.ok(articleList(r, found));
		} else if ((g = r.on("GET", "/users/favorite_articles")) != null) {
			if (r.need(uid)) {
				List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
				for (Long id : favourites.getOrDefault(uid, Collections.<Long>emptySet())) {
					found.add(find(articles, String.valueOf(id)));
				}
				r.ok(articleList(r, found));
			}
		} else if ((g = r.on("POST|DELETE", "/articles/(\\d+)/favorites")) != null) {
			if (!r.need(uid)) {
				return;
			} else if (target("article", g[0]) == null) {
				r.error(404, "文章不存在或已删除");
			} else {
				Set<Long> favs = favourites.computeIfAbsent(uid, x -> new java.util.LinkedHashSet<Long>());
				if (r.method.equals("POST")) {
					favs.add(num(g[0]));
				} else {
					favs.remove(num(g[0]));
				}
				r.ok(new LinkedHashMap<String, Object>());
			}
		} else if ((g = r.on("POST", "/articles/(\\d+)/read")) != null) {
			if (!r.need(uid)) {
				return;
			} else if (!KINDS.containsValue(r.get("type")) || parseDate(r.get("date")) == null) {
				r.error(422, "阅读记录的类型或日期有误");
			} else {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("uid", uid);
				m.put("type", r.get("type"));
				m.put("id", num(g[0]));
				m.put("date", r.get("date"));
				reads.add(m);
				r.ok(new LinkedHashMap<String, Object>());
			}
		} else if ((g = r.on("GET", "/feed/([^/]+)")) != null) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> item : window(r, rss, "created_at", "feed_code", g[0])) {
				// lists carry no content: the detail screen fetches it and fills its template
				Map<String, Object> m = rssView(item);
				m.remove("content");
				out.add(m);
			}
			r.ok(out);
			// ---- books
		} else if ((g = r.on("GET", "/books/(\\d+)/download")) != null) {
			Map<String, Object> book = find(books, g[0]);
			if (book == null) {
				r.error(404, "书籍不存在");
			} else {
				send(r.ex, 200, "application/zip", bookZip(book));
			}
		} else if ((g = r.on("GET|POST", "/books/(\\d+)/progress")) != null) {
			if (!r.need(uid)) {
				return;
			} else if (r.method.equals("POST")) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "section_index", "start_paragraph", "paragraph_offset", "device" }) {
					m.put(k, num(r.get(k)));
				}
				m.put("date", r.get("date"));
				progress.put(uid + "/" + g[0], m);
				r.ok(new LinkedHashMap<String, Object>());
			} else if (progress.get(uid + "/" + g[0]) == null) {
				r.error(404, "没有这本书的阅读进度");
			} else {
				r.ok(progress.get(uid + "/" + g[0]));
			}
		} else {
			r.error(404, "no such call: " + r.method + " " + r.path);
		}
	}

	// ---------------------------------------------------------------- users

	private void account(Req r, String call) throws IOException {
		String login = r.get("login");
		String password = r.get("password");
		if (login == null || login.trim().isEmpty() || password == null || password.isEmpty()) {
			r.error(422, "用户名和密码不能为空");
			return;
		}
		String uid = null;
		for (Map.Entry<String, Map<String, Object>> e : users.entrySet()) {
			if (login.equals(e.getValue().get("login"))) {
				uid = e.getKey();
			}
		}
		if (call.equals("login")) {
			if (uid == null || !passwords.get(uid).equals(password)) {
				r.error(403, "用户名或密码错误");
				return;
			}
		} else if (uid != null) {
			r.error(409, "该用户名已被注册");
			return;
		} else {
			if (call.equals("register")) {
				Map<String, Object> card = null;
				for (Object o : cards) {
					@SuppressWarnings("unchecked")
					Map<String, Object> c = (Map<String, Object>) o;
					if (str(c.get("card_no")).equals(r.get("card_no")) && str(c.get("card_password")).equals(r.get("card_password"))) {
						card = c;
					}
				}
				if (card == null || card.get("used_by") != null) {
					r.error(403, card == null ? "卡号或密码错误" : "该卡已被使用");
					return;
				}
				card.put("used_by", login);
			}
			uid = String.valueOf(newId());
			Map<String, Object> u = new LinkedHashMap<String, Object>();
			u.put("uid", uid);
			u.put("login", login);
			users.put(uid, u);
			passwords.put(uid, password);
		}
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, uid);
		r.ok(userView(uid, token));
	}

	private void profile(Req r, String uid, boolean password) throws IOException {
		Map<String, Object> u = users.get(uid);
		if (password) {
			if (r.get("login") != null && !r.get("login").equals(u.get("login"))) {
				r.error(403, "只能修改自己的密码");
				return;
			} else if (r.get("password") == null || r.get("password").isEmpty()) {
				r.error(422, "新密码不能为空");
				return;
			}
			passwords.put(uid, r.get("password"));
		} else {
			for (String k : new String[] { "realname", "nickname", "email", "mobile", "location" }) {
				String v = r.get(k);
				if (v != null && !v.trim().isEmpty()) {
					u.put(k.equals("location") ? "city" : k, v.trim());
				}
			}
		}
		r.ok(userView(uid, r.header("ACCESSTOKEN")));
	}

	/** Avatar or banner: POST keeps the uploaded file and serves it on the image host; DELETE drops it. */
	private void image(Req r, Map<String, Object> u, String key) throws IOException {
		if (u.get(key) != null) {
			blobs.remove(str(u.get(key)).substring(IMAGE_BASE.length()));
			u.remove(key);
		}
		if (r.method.equals("DELETE")) {
			r.ok(new LinkedHashMap<String, Object>());
			return;
		}
		if (r.files.isEmpty()) {
			r.error(422, "没有收到图片");
			return;
		}
		byte[] b = r.files.values().iterator().next();
		String ext = b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' ? ".png" : b.length > 3 && b[0] == 'G' && b[1] == 'I' ? ".gif" : ".jpg";
		String path = (key.equals("avatar_url") ? "/avatars/" : "/banners/") + u.get("uid") + "-" + newId() + ext;
		blobs.put(path, b);
		u.put(key, IMAGE_BASE + path);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", true);
		m.put("url", IMAGE_BASE + path);
		r.ok(m);
	}

	private Map<String, Object> userView(String uid, String token) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(users.get(uid));
		if (token != null) {
			m.put("access_token", token);
		}
		return m;
	}

	private String displayName(String uid) {
		Map<String, Object> u = users.get(uid);
		if (u == null) {
			return "";
		}
		for (String k : new String[] { "nickname", "realname", "login" }) {
			if (u.get(k) != null && !str(u.get(k)).isEmpty()) {
				return str(u.get(k));
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- news, tweets, articles, feeds

	/** News of a module ("all" or none = every module), featured or not (null = both), or one user's tweets. */
	private List<Object> newsList(Req r, String module, Boolean top, String owner) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> n : news) {
			boolean isTop = Boolean.TRUE.equals(n.get("top_flag"));
			if ((module == null || module.equals("all") || module.equals(n.get("news_module_code")))
					&& (top == null || top == isTop) && (owner == null || owner.equals(n.get("uid")))) {
				found.add(n);
			}
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> n : window(r, found, "created_at", null, null)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>(n);
			m.keySet().removeAll(java.util.Arrays.asList("content", "imgs", "uid", "mentions"));
			m.put("news_module_name", moduleNames.get(str(n.get("news_module_code"))));
			m.put("comments_count", count("tweet".equals(n.get("news_type")) ? "tweet" : "news", num(n.get("id"))));
			out.add(m);
		}
		return out;
	}

	private void tweet(Req r, String uid) throws IOException {
		String content = r.get("content");
		if (content == null || content.trim().isEmpty()) {
			r.error(422, "内容不能为空");
			return;
		}
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		long id = newId();
		t.put("id", id);
		t.put("title", r.get("title") == null ? "" : r.get("title"));
		t.put("summary", content.length() > 60 ? content.substring(0, 60) : content);
		t.put("content", content);
		t.put("created_at", formatDate(new Date()));
		t.put("top_flag", false);
		t.put("news_type", "tweet");
		t.put("news_module_code", r.get("news_module_code"));
		String thumb = r.get("thumbnail");
		if (thumb != null && !thumb.isEmpty()) {
			int dot = thumb.lastIndexOf('.');
			t.put("thumbnail", "http://images.example/tweet/image/" + (dot < 0 ? thumb + "-small" : thumb.substring(0, dot) + "-small" + thumb.substring(dot)));
			Map<String, Object> img = imageInfo("/tweet/image/" + thumb);
			if (img != null) {
				t.put("imgs", java.util.Arrays.asList(img));
			}
		}
		Map<String, Object> author = new LinkedHashMap<String, Object>();
		author.put("name", displayName(uid));
		t.put("author", author);
		t.put("uid", uid);
		t.put("mentions", r.params.getOrDefault("mentions", new ArrayList<String>()));
		news.add(t);
		Map<String, Object> m = msg("发布成功");
		m.put("success", true);
		m.put("id", id);
		r.ok(m);
	}

	/** {src, width, height, desc} of an uploaded image, read from its bytes; null if there is none. */
	private Map<String, Object> imageInfo(String path) {
		byte[] b = blobs.get(path);
		try {
			java.awt.image.BufferedImage image = b == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(b));
			if (image == null) {
				return null;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("src", IMAGE_BASE + path);
			m.put("width", image.getWidth());
			m.put("height", image.getHeight());
			m.put("desc", "");
			return m;
		} catch (IOException e) {
			return null;
		}
	}

	private List<Object> articleList(Req r, List<Map<String, Object>> found) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : window(r, found, "published_at", null, null)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (String k : new String[] { "id", "title", "summary", "published_at" }) {
				m.put(k, a.get(k));
			}
			m.put("top_category_code", a.get("category"));
			m.put("top_category_name", categoryNames.get(str(a.get("category"))));
			@SuppressWarnings("unchecked")
			Map<String, Object> img = list(a.get("imgs")).isEmpty() ? null : (Map<String, Object>) list(a.get("imgs")).get(0);
			m.put("original_image_url", img == null ? null : img.get("src"));
			m.put("medium_image_url", img == null ? null : img.get("src"));
			m.put("comments_count", count("article", num(a.get("id"))));
			out.add(m);
		}
		return out;
	}

	private Map<String, Object> rssView(Map<String, Object> item) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(item);
		m.put("source", feedNames.get(str(item.get("feed_code"))));
		m.put("comments_count", count("rss_news", num(item.get("id"))));
		return m;
	}

	/** The content object BaseArticleActivity fills its template with. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> content(String kind, Map<String, Object> item, String uid) {
		Map<String, Object> m = kind.equals("rss_news") ? rssView(item) : new LinkedHashMap<String, Object>();
		m.put("id", item.get("id"));
		m.put("title", item.get("title"));
		m.put("content", item.get("content"));
		m.put("published_date", item.get(kind.equals("article") ? "published_at" : "created_at"));
		Object author = item.get("author");
		m.put("author_names", kind.equals("article") ? item.get("author_names")
				: author instanceof Map ? ((Map<String, Object>) author).get("name") : m.get("source"));
		m.put("comments_count", count(kind, num(item.get("id"))));
		if (item.get("book_title") != null) {
			m.put("book_title", item.get("book_title"));
		}
		if (item.get("imgs") != null) {
			m.put("imgs", item.get("imgs"));
		}
		if (kind.equals("article")) {
			m.put("favorite", uid != null && favourites.getOrDefault(uid, Collections.<Long>emptySet()).contains(num(item.get("id"))));
		}
		return m;
	}

	/** The item a comment of this kind belongs to, or null. */
	private Map<String, Object> target(String kind, String id) {
		Map<String, Object> item = find(kind.equals("article") ? articles : kind.equals("rss_news") ? rss : news, id);
		if (item != null && kind.equals("tweet") != "tweet".equals(item.get("news_type"))) {
			return null;
		}
		return item;
	}

	/**
	 * Newest first by dateKey (then by id), only those whose key equals value (when given), then
	 * the before/after date window and the page/page_size page (at most 20 items by default).
	 */
	private List<Map<String, Object>> window(Req r, List<Map<String, Object>> items, final String dateKey, String key, String value) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();
		Date before = parseDate(r.get("before"));
		Date after = parseDate(r.get("after"));
		for (Map<String, Object> m : items) {
			Date d = parseDate(m.get(dateKey));
			if ((key == null || value.equals(m.get(key))) && (before == null || d != null && d.before(before))
					&& (after == null || d != null && d.after(after))) {
				sorted.add(m);
			}
		}
		sorted.sort((a, b) -> {
			Date da = parseDate(a.get(dateKey));
			Date db = parseDate(b.get(dateKey));
			int c = da == null || db == null ? 0 : db.compareTo(da);
			return c != 0 ? c : Long.compare(num(b.get("id")), num(a.get("id")));
		});
		long page = r.get("page") == null ? 1 : Math.max(1, num(r.get("page")));
		long size = r.get("page_size") == null ? 20 : Math.max(1, num(r.get("page_size")));
		int from = (int) Math.min(sorted.size(), (page - 1) * size);
		return sorted.subList(from, (int) Math.min(sorted.size(), from + size));
	}

	// ---------------------------------------------------------------- comments

	private int count(String kind, long id) {
		int n = 0;
		for (Map<String, Object> c : comments) {
			if (kind.equals(c.get("kind")) && num(c.get("target")) == id) {
				n++;
			}
		}
		return n;
	}

	/** GET: one page of an item's comments, newest first. POST: a new comment or reply. */
	private void comments(Req r, String uid, String kind, String id) throws IOException {
		if (r.method.equals("GET")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : comments) {
				if (kind.equals(c.get("kind")) && num(c.get("target")) == num(id)) {
					found.add(c);
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> c : window(r, found, "created_at", null, null)) {
				out.add(commentView(c, uid));
			}
			r.ok(out);
			return;
		}
		if (!r.need(uid)) {
			return;
		}
		String reply = r.get("reply_to_id");
		Map<String, Object> replied = reply == null ? null : find(comments, reply);
		if (target(kind, id) == null || reply != null && (replied == null || !kind.equals(replied.get("kind")))) {
			r.error(404, "评论的内容已被删除");
			return;
		}
		if (r.get("content") == null || r.get("content").trim().isEmpty()) {
			r.error(422, "评论内容不能为空");
			return;
		}
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", newId());
		c.put("kind", kind);
		c.put("target", num(id));
		c.put("uid", uid);
		c.put("content", r.get("content"));
		c.put("created_at", formatDate(new Date()));
		c.put("reply_to_id", replied == null ? null : replied.get("id"));
		c.put("likes", new HashSet<String>());
		comments.add(c);
		r.ok(commentView(c, uid));
	}

	/** Like (POST .../like), unlike (DELETE .../like) or delete your own comment (DELETE). */
	@SuppressWarnings("unchecked")
	private void comment(Req r, String uid, String kind, long id, boolean like) throws IOException {
		Map<String, Object> c = find(comments, String.valueOf(id));
		if (c == null || !kind.equals(c.get("kind"))) {
			r.error(404, "评论不存在或已删除");
		} else if (like) {
			Set<String> likes = (Set<String>) c.get("likes");
			if (r.method.equals("POST")) {
				likes.add(uid);
			} else {
				likes.remove(uid);
			}
			r.ok(new LinkedHashMap<String, Object>());
		} else if (r.method.equals("POST")) {
			r.error(405, "不支持的操作");
		} else if (!uid.equals(c.get("uid"))) {
			r.error(403, "只能删除自己的评论");
		} else {
			comments.remove(c);
			r.ok(new LinkedHashMap<String, Object>());
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> commentView(Map<String, Object> c, String uid) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		String author = str(c.get("uid"));
		Map<String, Object> u = users.getOrDefault(author, Collections.<String, Object>emptyMap());
		m.put("id", c.get("id"));
		m.put("uid", author);
		m.put("content", c.get("content"));
		m.put("login", u.get("login"));
		m.put("nickname", u.get("nickname"));
		m.put("realname", u.get("realname"));
		m.put("avatar_url", u.get("avatar_url"));
		m.put("created_at", c.get("created_at"));
		Set<String> likes = (Set<String>) c.get("likes");
		m.put("like", likes.contains(uid));
		m.put("like_count", likes.size());
		if (c.get("reply_to_id") != null) {
			m.put("reply_to_id", c.get("reply_to_id"));
			Map<String, Object> replied = find(comments, str(c.get("reply_to_id")));
			Map<String, Object> ru = replied == null ? null : users.get(str(replied.get("uid")));
			if (ru != null) {
				Map<String, Object> to = new LinkedHashMap<String, Object>();
				to.put("uid", ru.get("uid"));
				to.put("nickname", ru.get("nickname"));
				to.put("realname", ru.get("realname"));
				m.put("reply_to_user", to);
			}
		}
		return m;
	}

	// ---------------------------------------------------------------- helpers

	@SuppressWarnings("unchecked")
	private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
		for (Map<String, Object> m : items) {
			if (String.valueOf(num(m.get("id"))).equals(id)) {
				return m;
			}
		}
		return null;
	}

	private static Map<String, Object> msg(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("message", message);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? Collections.emptyList() : (List<Object>) o;
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static long num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return o == null ? -1 : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String enc(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String formatDate(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
	}

	static Date parseDate(Object s) {
		if (s == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s.toString());
		} catch (ParseException e) {
			return null;
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** One request: method, path, query and form (or multipart) parameters, uploaded files. */
	final class Req {
		final HttpExchange ex;
		final String method;
		String path;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			path = ex.getRequestURI().getRawPath();
			parseForm(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			body = in.readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (method.equals("POST") && type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1));
			} else if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			}
		}

		String get(String name) {
			List<String> v = params.get(name);
			return v == null ? null : v.get(0);
		}

		/** [groups] when the method and the whole path match, else null. */
		String[] on(String methods, String regex) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(path);
			if (!method.matches(methods) || !m.matches()) {
				return null;
			}
			String[] g = new String[m.groupCount()];
			for (int i = 0; i < g.length; i++) {
				g[i] = m.group(i + 1);
			}
			return g;
		}

		/** The uid of the ACCESSTOKEN header, or null. */
		String user() {
			return header("ACCESSTOKEN") == null ? null : tokens.get(header("ACCESSTOKEN"));
		}

		/** False (and a 401 sent) when the call has no known access token. */
		boolean need(String uid) throws IOException {
			if (uid == null) {
				error(401, "请先登录");
			}
			return uid != null;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		void error(int status, String message) throws IOException {
			send(ex, status, "application/json; charset=utf-8", json(msg(message)).getBytes(StandardCharsets.UTF_8));
		}

		void ok(Object result) throws IOException {
			send(ex, 200, "application/json; charset=utf-8", json(result).getBytes(StandardCharsets.UTF_8));
		}

		private void parseForm(String raw) {
			if (raw == null || raw.isEmpty()) {
				return;
			}
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = decode(eq < 0 ? pair : pair.substring(0, eq));
				String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
			}
		}

		/** Percent-decodes as UTF-8, '+' as space; raw non-ASCII characters pass through. */
		private String decode(String s) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '+') {
					out.write(' ');
				} else if (c == '%' && s.substring(i + 1, Math.min(i + 3, s.length())).matches("[0-9a-fA-F]{2}")) {
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
					out.write(b, 0, b.length);
				}
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		private void parseMultipart(String boundary) {
			byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, sep, 0);
			while (pos >= 0) {
				int start = pos + sep.length + 2; // past CRLF
				int next = indexOf(body, sep, start);
				if (next < 0 || start >= body.length) {
					break;
				}
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
				if (head.contains("filename=")) {
					files.put(name, content);
				} else {
					params.computeIfAbsent(name, x -> new ArrayList<String>()).add(new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private int indexOf(byte[] a, byte[] b, int from) {
			outer: for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) {
					if (a[i + j] != b[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	// ---------------------------------------------------------------- JSON

	/** JSON text for maps, lists, strings, numbers, booleans and null. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(o, sb);
		return sb.toString();
	}

	private static void write(Object o, StringBuilder sb) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object v : (Iterable<?>) o) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(v, sb);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	/** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					skip();
					String k = (String) value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') {
					throw new IllegalArgumentException("bad JSON object at " + i);
				}
				return m;
			} else if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') {
					throw new IllegalArgumentException("bad JSON array at " + i);
				}
				return l;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c == '\\') {
						c = s.charAt(i++);
						switch (c) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: sb.append(c);
						}
					} else {
						sb.append(c);
					}
				}
				return sb.toString();
			} else if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			if (n.isEmpty()) {
				throw new IllegalArgumentException("bad JSON at " + start);
			}
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
			}
		}
	}
}
