package com.dranerix.stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the server stand-in answers, by host and path. Every reply is computed from the
 * {@link Store}; the formats are the ones the app's callers parse (see the notes at each path).
 */
final class Routes {

	static final String MAIN = "203.0.113.16";
	static final String SECOND = "203.0.113.10";
	static final String CHARTS = "charts.example";
	static final String BASE = "http://" + MAIN + "/genshu/";
	/** Chart categories (type1_id 1..10: the left menu's entries before "update"). */
	static final int TYPES = 10;
	/** Book100DayActivity has eight image slots (img1..img8). */
	static final int DAY_SLOTS = 8;

	static final String TEXT = "text/html; charset=utf-8";
	static final String PNG = "image/png";
	static final String ZIP = "application/zip";

	static final String[] CHART_COLS = { "chart_id", "type1_id", "type2_id", "create_time", "chart_name",
			"chart_desc", "chart_score", "chart_zan", "chart_file" };
	static final String[] NOTE_COLS = { "note_id", "chart_id", "note_left", "note_top", "note_width", "note_height",
			"note_desc_file" };
	static final String[] BOOK_COLS = { "bookname", "imgname", "imageurl", "openurl" };
	static final Set<String> NUMERIC = new LinkedHashSet<>(Arrays.asList("chart_id", "type1_id", "type2_id",
			"chart_score", "chart_zan", "note_id", "note_left", "note_top", "note_width", "note_height"));

	/** One HTTP request as the routes see it. */
	static final class Request {
		final String method, host, path, query;
		/** Query parameters, then form parameters of the body (the body's win), decoded. */
		final Map<String, String> params;
		final Map<String, String> form;

		Request(String method, String host, String path, String query, Map<String, String> form) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.form = form;
			this.params = Make.form(query, new LinkedHashMap<>());
			this.params.putAll(form);
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** HEAD only looks: it gets the same headers as GET but changes nothing. */
		boolean changes() {
			return !"HEAD".equals(method);
		}
	}

	/** A reply: status, type, body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(String s) {
			return new Reply(200, TEXT, Make.utf8(s));
		}

		static Reply notFound(String what) {
			return new Reply(404, TEXT, Make.utf8("404 Not Found: " + what + "\n"));
		}
	}

	private final Store db;

	Routes(Store db) {
		this.db = db;
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	Reply handle(Request r) {
		String host = r.host.toLowerCase(Locale.ROOT);
		if (host.equals(MAIN) || host.equals(SECOND)) {
			if (!r.path.startsWith("/genshu/")) return Reply.notFound(r.path);
			return genshu(r, r.path.substring("/genshu/".length()));
		}
		if (host.equals(CHARTS)) return charts(r);
		return Reply.notFound("no site " + r.host);
	}

	// ================================================================ 203.0.113.16 / .10 /genshu/

	private Reply genshu(Request r, String p) {
		switch (p) {
		case "zg_num.php": return zgNum(r);
		case "msg_num.php": return msgNum(r);
		case "notice_android.php": return notice(r);
		case "update_app.php": return updateApp(r);
		case "count_zan.php": return countZan(r);
		case "yt_down.php": return ytDown(r);
		case "yt_update_num.php": return ytUpdateNum();
		case "yt_update_all.php": return ytUpdateAll();
		case "ytdata.zip": return chartZip("ytdata", null, false);
		case "cjg_list.php": return cjgList();
		case "cjg_day.php": return cjgDay(r);
		case "ask_submit.php": return askSubmit(r);
		case "fb_submit.php": return fbSubmit(r);
		case "zhg_list.php": return advicePage(r, false);
		case "zhg_list_focus.php": return advicePage(r, true);
		case "dxpz_list.php": return configPage(r);
		case "ml_list.php": return commandPage(r);
		case "rzh_query.php": return logPage(r);
		case "msg_list.php": return letterPage(r);
		case "shopping.php": return shopPage(r);
		case "ml_list_sc.php": return favPage(r, "ml");
		case "zhg_list_sc.php": return favPage(r, "zhg");
		default:
			break;
		}
		Matcher m;
		if ((m = Pattern.compile("fad/(\\d+)\\.png").matcher(p)).matches()) return banner(m.group(1));
		if (p.startsWith("chart/")) return chartImage(p.substring(6));
		if (p.startsWith("cjg/img/")) return cover(p.substring(8));
		if (p.startsWith("cjg/content/")) return bookZip(p.substring(12));
		if (p.startsWith("upload/dxpz/")) return configFile(p.substring(12));
		return Reply.notFound("/genshu/" + p);
	}

	private boolean validUser(String un, String pwd) {
		return !un.isEmpty() && db.first("user", "name", un, "pwd", pwd) != null;
	}

	// ---------------------------------------------------------------- numbers and notices

	/** MainActivity parses the whole reply with Integer.parseInt: digits only, no white space. */
	private Reply zgNum(Request r) {
		return Reply.text(String.valueOf(db.count("notice", "user", r.p("un"))));
	}

	private Reply msgNum(Request r) {
		return Reply.text(String.valueOf(db.count("letter", "user", r.p("un"), "unread", "1")));
	}

	/** GenshuNotificationService shows the whole reply when it differs from the last one; "" = none. */
	private Reply notice(Request r) {
		List<Map<String, String>> rows = db.where("notice", "user", r.p("un"));
		return Reply.text(rows.isEmpty() ? "" : rows.get(rows.size() - 1).get("text"));
	}

	/** AboutActivity: "OK-<url>" when a newer version exists (it strips "OK-"), else "OK"; an error with no release on record. */
	private Reply updateApp(Request r) {
		int have;
		try {
			have = Integer.parseInt(r.p("version").trim());
		} catch (NumberFormatException e) {
			return Reply.text("ERROR: bad version");
		}
		int latest = Store.parseInt(db.setting("latest_version_code", "0"), 0);
		if (latest <= 0) return Reply.text("ERROR: no release on record");
		return Reply.text(latest > have ? "OK-" + db.setting("latest_version_url", "") : "OK");
	}

	// ---------------------------------------------------------------- charts

	private Map<String, String> chart(String chartId) {
		return db.first("chart", "chart_id", chartId.trim());
	}

	private int likes(String chartId) {
		return db.count("zan", "chart_id", chartId);
	}

	/** CloudInfoActivity counts any reply holding "OK" as success. */
	private Reply countZan(Request r) {
		String id = r.p("chart_id").trim();
		if (chart(id) == null) return Reply.text("ERROR: no such chart");
		if (r.p("un").trim().isEmpty()) return Reply.text("ERROR: not signed in");
		if (r.changes()) db.insert("zan", "chart_id", id, "un", r.p("un"), "time", now());
		return Reply.text("OK");
	}

	static String small(String chartFile) {
		return chartFile.replace(".png", "-SMALL.png");
	}

	/** The chart's image, its thumbnail, then its notes' images, without repeats. */
	private List<String> images(Map<String, String> chart) {
		Set<String> names = new LinkedHashSet<>();
		names.add(chart.get("chart_file"));
		names.add(small(chart.get("chart_file")));
		for (Map<String, String> n : notes(chart.get("chart_id"))) {
			if (!n.getOrDefault("note_image", "").isEmpty()) names.add(n.get("note_image"));
		}
		return new ArrayList<>(names);
	}

	private List<Map<String, String>> notes(String chartId) {
		List<Map<String, String>> rows = db.where("note", "chart_id", chartId);
		rows.sort(Comparator.comparingInt(n -> Store.parseInt(n.get("note_id"), 0)));
		return rows;
	}

	/**
	 * CloudActivity/CloudSearchActivity: "a.png,b.png,c.png[{...},{...}]": the names are what comes
	 * before the first '[', each fetched from chart/<name> (every one must exist, or the download
	 * never finishes), the rest is the notes' JSON array. An unknown chart gets an empty reply (the
	 * app ignores those; anything else without '[' would throw in its substring).
	 */
	private Reply ytDown(Request r) {
		Map<String, String> c = chart(r.p("chart_id"));
		if (c == null) return Reply.text("");
		return Reply.text(String.join(",", images(c)) + Make.array(notes(c.get("chart_id")), NOTE_COLS, NUMERIC));
	}

	/** chart/<file>: a chart image, a thumbnail or a note image, drawn from the data. */
	private Reply chartImage(String file) {
		for (Map<String, String> c : db.where("chart")) {
			String id = c.get("chart_id");
			if (file.equals(c.get("chart_file"))) {
				List<int[]> boxes = new ArrayList<>();
				for (Map<String, String> n : notes(id)) {
					boxes.add(new int[] { Store.parseInt(n.get("note_left"), 0), Store.parseInt(n.get("note_top"), 0),
							Store.parseInt(n.get("note_width"), 0), Store.parseInt(n.get("note_height"), 0) });
				}
				return new Reply(200, PNG, Make.png(800, 600, "chart" + id,
						List.of("Chart " + id, file, boxes.size() + " notes"), boxes));
			}
			if (file.equals(small(c.get("chart_file")))) {
				return new Reply(200, PNG, Make.png(120, 90, "chart" + id, List.of("Chart " + id), null));
			}
		}
		Map<String, String> n = db.first("note", "note_image", file);
		if (n != null && !file.isEmpty()) {
			return new Reply(200, PNG, Make.png(240, 160, "note" + n.get("note_id"),
					List.of("Note " + n.get("note_id"), "chart " + n.get("chart_id")), null));
		}
		return Reply.notFound("chart/" + file);
	}

	/** CloudUpdateActivity: the server's chart count of each type 1..10, comma-separated ("3,2,0,..."). */
	private Reply ytUpdateNum() {
		StringBuilder sb = new StringBuilder();
		for (int t = 1; t <= TYPES; t++) {
			if (t > 1) sb.append(',');
			sb.append(db.count("chart", "type1_id", String.valueOf(t)));
		}
		return Reply.text(sb.toString());
	}

	/** CloudUpdateActivity: every chart as a JSON array of the chart table's columns; likes added in. */
	private Reply ytUpdateAll() {
		List<Map<String, String>> rows = db.where("chart");
		rows.sort(Comparator.comparingInt(c -> Store.parseInt(c.get("chart_id"), 0)));
		for (Map<String, String> c : rows) {
			c.put("chart_zan", String.valueOf(Store.parseInt(c.get("chart_zan"), 0) + likes(c.get("chart_id"))));
		}
		return Reply.text(Make.array(rows, CHART_COLS, NUMERIC));
	}

	/**
	 * DownloadActivity unzips into genshu/chart/ and reads "<saved name>.txt" there: JSON arrays
	 * of notes, one per chart, joined by "$$$$$". The app saves chart.zip as ytall.zip, so that
	 * one holds ytall.txt. A zip's text lists the notes of exactly the charts whose images it
	 * holds: ytdata.zip (the data package) holds only every chart's thumbnail, so its text is
	 * empty; chart.zip holds every chart; yt<N>.zip the charts of type N.
	 */
	private Reply chartZip(String txtName, String type1, boolean full) {
		LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
		List<String> arrays = new ArrayList<>();
		List<Map<String, String>> charts = type1 == null ? db.where("chart") : db.where("chart", "type1_id", type1);
		charts.sort(Comparator.comparingInt(c -> Store.parseInt(c.get("chart_id"), 0)));
		for (Map<String, String> c : charts) {
			List<String> names = full ? images(c) : List.of(small(c.get("chart_file")));
			for (String name : names) {
				Reply img = chartImage(name);
				if (img.status == 200) entries.put(name, img.body);
			}
			List<Map<String, String>> notes = notes(c.get("chart_id"));
			if (full && !notes.isEmpty()) arrays.add(Make.array(notes, NOTE_COLS, NUMERIC));
		}
		entries.put(txtName + ".txt", Make.utf8(String.join("$$$$$\n", arrays)));
		return new Reply(200, ZIP, Make.zip(entries));
	}

	// ================================================================ charts.example

	private Reply charts(Request r) {
		if (r.path.equals("/pub/charts/chart.zip")) return chartZip("ytall", null, true);
		Matcher m = Pattern.compile("/pub/charts/yt(\\d+)\\.zip").matcher(r.path);
		if (m.matches()) {
			int t = Store.parseInt(m.group(1), 0);
			if (t >= 1 && t <= TYPES) return chartZip("yt" + t, String.valueOf(t), true);
		}
		return Reply.notFound(r.path);
	}

	// ================================================================ book store

	private Map<String, String> bookJson(Map<String, String> b) {
		Map<String, String> o = new LinkedHashMap<>();
		o.put("bookname", b.get("bookname"));
		o.put("imgname", b.get("imgname"));
		o.put("imageurl", db.setting("cover_url", BASE + "cjg/img/"));
		o.put("openurl", b.get("shelf").equals("100day") ? BASE + "cjg_day.php?id=" + b.get("id") : b.get("file"));
		return o;
	}

	private String shelf(List<Map<String, String>> books) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> b : books) out.add(bookJson(b));
		return Make.array(out, BOOK_COLS, NUMERIC);
	}

	/**
	 * BookStoreActivity: "[100-day shelf][net-bug shelf]" back to back (it splits on "]["). A
	 * 100-day item's openurl is its own list (cjg_day.php?id=N, which the app POSTs to); a net-bug
	 * item's openurl is the zip name under cjg/content/. Covers are imageurl + imgname.
	 */
	private Reply cjgList() {
		return Reply.text(shelf(db.where("book", "shelf", "100day")) + shelf(db.where("book", "shelf", "netbug")));
	}

	/** Book100DayActivity: the books of one 100-day item, at most eight (its image slots). */
	private Reply cjgDay(Request r) {
		Map<String, String> day = db.first("book", "shelf", "100day", "id", r.p("id").trim());
		if (day == null) return Reply.text("[]");
		List<Map<String, String>> books = db.where("book", "shelf", "day", "parent", day.get("id"));
		return Reply.text(shelf(books.subList(0, Math.min(DAY_SLOTS, books.size()))));
	}

	private Reply cover(String imgname) {
		Map<String, String> b = db.first("book", "imgname", imgname);
		if (b == null || imgname.isEmpty()) return Reply.notFound("cjg/img/" + imgname);
		return new Reply(200, PNG, Make.png(120, 160, "book" + b.get("id"), List.of("Book", "#" + b.get("id")), null));
	}

	static String htmlName(String zipName) {
		return zipName.toLowerCase(Locale.ROOT).replace(".zip", ".html");
	}

	/**
	 * BookStoreDetailActivity: cjg/content/<file>.zip holds "<file lower-cased>.html" (what it
	 * opens after unzipping into genshu/books/html/) and a picture. The page uses what the app
	 * keeps in that folder (pinglun.png, fenxiang.png, userinfo.js), a share link
	 * (http://fenxiang:...) and a download:// link to the next book of its shelf.
	 */
	private Reply bookZip(String file) {
		Map<String, String> book = null;
		for (Map<String, String> b : db.where("book")) {
			if (!b.getOrDefault("file", "").isEmpty() && b.get("file").equalsIgnoreCase(file)) book = b;
		}
		if (book == null) return Reply.notFound("cjg/content/" + file);
		String html = htmlName(book.get("file"));
		String pic = html.replace(".html", "-pic.png");
		List<Map<String, String>> shelf = db.where("book", "shelf", book.get("shelf"), "parent",
				book.getOrDefault("parent", ""));
		String next = "";
		for (int i = 0; i + 1 < shelf.size(); i++) {
			if (shelf.get(i).get("id").equals(book.get("id"))) next = shelf.get(i + 1).get("file");
		}
		StringBuilder body = new StringBuilder();
		body.append("<script src=\"userinfo.js\"></script>\n");
		body.append("<p id=\"reader\"></p><script>if (typeof userinfo != 'undefined') document.getElementById('reader')"
				+ ".innerHTML = '读者: ' + userinfo.split(',')[0];</script>\n");
		body.append("<img src=\"").append(Make.html(pic)).append("\" alt=\"\">\n");
		for (String para : book.getOrDefault("text", "").split("\n")) {
			body.append("<p>").append(Make.html(para)).append("</p>\n");
		}
		body.append("<p><a href=\"http://fenxiang:").append(Make.html(book.get("bookname")))
				.append("\"><img src=\"fenxiang.png\" alt=\"分享\"></a>")
				.append("<img src=\"pinglun.png\" alt=\"评论\"></p>\n");
		if (!next.isEmpty()) {
			body.append("<p><a href=\"download://").append(Make.html(next)).append("\">下一篇</a></p>\n");
		}
		LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
		entries.put(html, Make.utf8(Make.page(book.get("bookname"), book.get("bookname"), body.toString())));
		entries.put(pic, Make.png(320, 200, "page" + book.get("id"), List.of("Book #" + book.get("id")), null));
		return new Reply(200, ZIP, Make.zip(entries));
	}

	// ================================================================ submissions

	/** ContactGenshuActivity: any reply holding "ERROR" is a failure, anything else success. */
	private Reply askSubmit(Request r) {
		if (!validUser(r.p("un"), r.p("pwd"))) return Reply.text("ERROR: wrong user name or password");
		if (!r.p("chart_id").trim().matches("-?\\d+")) return Reply.text("ERROR: bad chart_id");
		if (r.p("cnt").trim().isEmpty()) return Reply.text("ERROR: empty question");
		if (r.changes()) {
			db.insert("ask", "chart_id", r.p("chart_id").trim(), "un", r.p("un"), "count_fen", r.p("count_fen"),
					"cnt", r.p("cnt"), "time", now());
		}
		return Reply.text("OK");
	}

	/** FeedbackActivity: a reply holding "OK" is success. */
	private Reply fbSubmit(Request r) {
		if (!r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.text("ERROR: bad email");
		if (r.p("cnt").trim().isEmpty()) return Reply.text("ERROR: empty feedback");
		if (r.changes()) db.insert("feedback", "email", r.p("email"), "cnt", r.p("cnt"), "time", now());
		return Reply.text("OK");
	}

	// ================================================================ web pages

	/** Links to a favourites page that adds an item: shown only to a signed-in user. */
	private String favLink(Request r, String kind, String id) {
		if (!validUser(r.p("un"), r.p("pwd"))) return "";
		return "<a href=\"http://" + SECOND + "/genshu/" + kind + "_list_sc.php?un=" + Make.html(Make.enc(r.p("un")))
				+ "&amp;pwd=" + Make.html(Make.enc(r.p("pwd"))) + "&amp;add=" + id + "\">收藏</a>";
	}

	private String itemHtml(Map<String, String> row, String links) {
		return "<div class=\"item\" id=\"item" + row.get("id") + "\"><b>" + Make.html(row.get("title")) + "</b><p>"
				+ Make.html(row.getOrDefault("body", "")) + "</p><a href=\"http://fenxiang:" + Make.html(row.get("title"))
				+ "\">分享</a>" + links + "</div>\n";
	}

	private static String orNothing(StringBuilder sb) {
		return sb.length() == 0 ? "<p>暂无内容</p>" : sb.toString();
	}

	/** AdviceActivity: zhg_list.php?zhg_id=N (category N), zhg_list_focus.php (the focus items); un/pwd. */
	private Reply advicePage(Request r, boolean focus) {
		List<Map<String, String>> rows = focus ? db.where("advice", "focus", "1")
				: db.where("advice", "cat", r.p("zhg_id").trim());
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> a : rows) sb.append(itemHtml(a, favLink(r, "zhg", a.get("id"))));
		String title = focus ? "根叔关注" : "根叔建议 " + r.p("zhg_id");
		return Reply.text(Make.page(title, title, orNothing(sb)));
	}

	/** ConfigActivity: dxpz_list.php?zhg_id=N; each file is linked as http://203.0.113.16/genshu/upload/dxpz/<file>. */
	private Reply configPage(Request r) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> c : db.where("config", "cat", r.p("zhg_id").trim())) {
			sb.append(itemHtml(c, "<a href=\"" + BASE + "upload/dxpz/" + Make.encPath(c.get("file")) + "\">下载 "
					+ Make.html(c.get("file")) + "</a>"));
		}
		String title = "典型配置 " + r.p("zhg_id");
		return Reply.text(Make.page(title, title, orNothing(sb)));
	}

	/** ConfigActivity downloads it with URLConnection (uses Content-Length for its progress and cache). */
	private Reply configFile(String file) {
		Map<String, String> c = db.first("config", "file", file);
		if (c == null || file.isEmpty()) return Reply.notFound("upload/dxpz/" + file);
		String type = file.endsWith(".txt") || file.endsWith(".cfg") || file.endsWith(".conf") ? "text/plain; charset=utf-8"
				: file.endsWith(".html") || file.endsWith(".htm") ? TEXT
				: file.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
		return new Reply(200, type, Make.utf8(c.getOrDefault("content", "")));
	}

	/** DeviceCommandActivity: ml_list.php?ml_id=N&un&pwd. */
	private Reply commandPage(Request r) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> c : db.where("command", "cat", r.p("ml_id").trim())) {
			sb.append(itemHtml(c, favLink(r, "ml", c.get("id"))));
		}
		String title = "常用命令 " + r.p("ml_id");
		return Reply.text(Make.page(title, title, orNothing(sb)));
	}

	/** DeviceLogDetailActivity: rzh_query.php?keyword=K, the log messages holding K (any case). */
	private Reply logPage(Request r) {
		String k = r.p("keyword").trim().toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Map<String, String> l : db.where("devlog")) {
			String all = (l.get("message") + "\n" + l.get("meaning")).toLowerCase(Locale.ROOT);
			if (k.isEmpty() || all.contains(k) || k.contains(l.get("message").toLowerCase(Locale.ROOT))) {
				n++;
				sb.append("<div class=\"item\"><code>").append(Make.html(l.get("message"))).append("</code><p>含义: ")
						.append(Make.html(l.get("meaning"))).append("</p><p>建议: ").append(Make.html(l.get("advice")))
						.append("</p></div>\n");
			}
		}
		return Reply.text(Make.page("日志查询: " + r.p("keyword"), "日志查询",
				"<p>共 " + n + " 条</p>\n" + sb));
	}

	private static String needLogin() {
		return "<p>用户名或密码不正确，请先登录。</p><p><a href=\"rdt:101\">登录</a></p>";
	}

	/** LetterActivity: msg_list.php?un&pwd, newest first; showing the list (GET) marks the letters read. */
	private Reply letterPage(Request r) {
		if (!validUser(r.p("un"), r.p("pwd"))) return Reply.text(Make.page("私信", "私信", needLogin()));
		List<Map<String, String>> rows = db.where("letter", "user", r.p("un"));
		StringBuilder sb = new StringBuilder();
		for (int i = rows.size() - 1; i >= 0; i--) {
			Map<String, String> l = rows.get(i);
			boolean unread = "1".equals(l.get("unread"));
			sb.append("<div class=\"item").append(unread ? " unread" : "").append("\" id=\"letter").append(l.get("id"))
					.append("\">").append(unread ? "<span class=\"tag\">未读</span> " : "").append("<b>")
					.append(Make.html(l.get("sender"))).append("</b> ").append(Make.html(l.get("time"))).append("<p>")
					.append(Make.html(l.get("text"))).append("</p></div>\n");
		}
		if (r.changes()) db.update("letter", "unread", "0", "user", r.p("un"));
		return Reply.text(Make.page("私信", "私信", orNothing(sb)));
	}

	/** GiftActivity: shopping.php?user&pass. */
	private Reply shopPage(Request r) {
		StringBuilder sb = new StringBuilder();
		boolean in = validUser(r.p("user"), r.p("pass"));
		sb.append(in ? "<p>欢迎, " + Make.html(r.p("user")) + "</p>\n" : needLogin() + "\n");
		for (Map<String, String> g : db.where("gift")) {
			sb.append("<div class=\"item\"><b>").append(Make.html(g.get("name"))).append("</b> ")
					.append(Make.html(g.get("points"))).append(" 积分</div>\n");
		}
		return Reply.text(Make.page("礼品商城", "礼品商城", sb.toString()));
	}

	/**
	 * FavoritesActivity: ml_list_sc.php / zhg_list_sc.php?un&pwd: the user's saved commands /
	 * advice; "&add=ID" saves one and "&del=ID" drops one (not on HEAD).
	 */
	private Reply favPage(Request r, String kind) {
		String title = kind.equals("ml") ? "收藏的命令" : "收藏的建议";
		String un = r.p("un");
		if (!validUser(un, r.p("pwd"))) return Reply.text(Make.page(title, title, needLogin()));
		String table = kind.equals("ml") ? "command" : "advice";
		if (r.changes() && db.first(table, "id", r.p("add").trim()) != null
				&& db.first("fav", "user", un, "kind", kind, "item", r.p("add").trim()) == null) {
			db.insert("fav", "user", un, "kind", kind, "item", r.p("add").trim());
		}
		if (r.changes() && !r.p("del").isEmpty()) db.delete("fav", "user", un, "kind", kind, "item", r.p("del").trim());
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> f : db.where("fav", "user", un, "kind", kind)) {
			Map<String, String> item = db.first(table, "id", f.get("item"));
			if (item == null) continue;
			sb.append(itemHtml(item, "<a href=\"http://" + SECOND + "/genshu/" + kind + "_list_sc.php?un="
					+ Make.html(Make.enc(un)) + "&amp;pwd=" + Make.html(Make.enc(r.p("pwd"))) + "&amp;del=" + item.get("id")
					+ "\">取消收藏</a>"));
		}
		return Reply.text(Make.page(title, title, orNothing(sb)));
	}

	// ================================================================ images

	/** MainActivity fetches fad/1.png..5.png for the home banner. */
	private Reply banner(String n) {
		Map<String, String> b = db.first("banner", "id", String.valueOf(Store.parseInt(n, -1)));
		if (b == null) return Reply.notFound("fad/" + n + ".png");
		return new Reply(200, PNG, Make.png(720, 240, "banner" + n, List.of("Banner " + n, b.get("text")), null));
	}
}
