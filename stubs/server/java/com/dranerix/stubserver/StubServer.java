package com.dranerix.stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A STAND-IN FOR THE APP'S OWN SERVER, for the tests and the start command.
 *
 * <p>The app talks to {@code http://203.0.113.16/genshu/...}, {@code http://203.0.113.10/genshu/...}
 * and {@code http://charts.example/pub/charts/...}, a server that can't be had. Every JVM that runs
 * app code has {@code socksProxyHost=127.0.0.1} and {@code socksProxyPort=<port>}, so Java sends
 * each of the app's sockets (Apache DefaultHttpClient and HttpURLConnection alike) through the
 * SOCKS5 entry that this class opens on 127.0.0.1:port (default 18181). The entry accepts any
 * destination (IPv4, domain name or IPv6; SOCKS4/4a too) but never connects anywhere: it serves
 * HTTP/1.1 itself on the tunnelled stream and answers by the request's Host header (or the SOCKS
 * destination when there is none) and path. What it answers is computed from an in-memory data
 * store seeded with a little sample data ({@link Sample}); tests seed and read it through the
 * methods below. Paths and reply formats: {@link Routes}.
 *
 * <p>{@link #start()} is idempotent per JVM. Robolectric loads test classes (and so this one) in a
 * class loader of its own per sandbox; every such copy hands on to the copy of the JVM's system
 * class loader, which alone opens the port, and they all share its data store.
 */
public final class StubServer {

	private static StubServer instance;

	private final Store db;
	private final int port;
	private final boolean serving;

	StubServer(Store db, int port, boolean serving) {
		this.db = db;
		this.port = port;
		this.serving = serving;
	}

	// ================================================================ starting

	/** Starts the stand-in once per JVM (later calls return the same one). */
	public static synchronized StubServer start() {
		if (instance != null) return instance;
		Class<?> home = null;
		try {
			home = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			// not on the system class path: this copy runs the server itself
		}
		if (home != null && home != StubServer.class) {
			try {
				Object real = home.getMethod("start").invoke(null);
				@SuppressWarnings("unchecked")
				Map<String, List<Map<String, String>>> tables = (Map<String, List<Map<String, String>>>) home
						.getMethod("sharedTables").invoke(real);
				int port = (Integer) home.getMethod("port").invoke(real);
				boolean serving = (Boolean) home.getMethod("serving").invoke(real);
				instance = new StubServer(new Store(tables), port, serving);
				return instance;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot reach the StubServer of the system class loader", e);
			}
		}
		int port = Integer.getInteger("socksProxyPort", 18181);
		Store db = new Store(Store.newTables());
		Sample.seed(db);
		boolean serving = listen(db, port);
		instance = new StubServer(db, port, serving);
		return instance;
	}

	/** Runs the stand-in on its own until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		StubServer s = start();
		System.out.println("StubServer: SOCKS5 entry on 127.0.0.1:" + s.port() + (s.serving() ? "" : " (already served by another process)"));
		if (s.serving()) Thread.currentThread().join();
	}

	/** The tables, for copies of this class in other class loaders (see {@link #start()}). */
	public Map<String, List<Map<String, String>>> sharedTables() {
		return db.tables;
	}

	/** The SOCKS5 port. */
	public int port() {
		return port;
	}

	/**
	 * Whether this JVM's SOCKS entry answers from this store. False when another process already
	 * held the port with a SOCKS5 server (then seeding here changes nothing that the app sees).
	 */
	public boolean serving() {
		return serving;
	}

	private static boolean listen(Store db, int port) {
		ServerSocket ss;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		} catch (BindException e) {
			if (isSocks5(port)) {
				System.err.println("StubServer: port " + port + " is already served by another SOCKS5 server; using that one");
				return false;
			}
			throw new IllegalStateException("port " + port + " is taken by something that is not a SOCKS5 server", e);
		} catch (IOException e) {
			throw new IllegalStateException("cannot open the SOCKS5 entry on port " + port, e);
		}
		Routes routes = new Routes(db);
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket c = ss.accept();
					daemon(() -> session(c, db, routes), "stub-socks-" + c.getPort()).start();
				} catch (IOException e) {
					if (ss.isClosed()) return;
				}
			}
		}, "stub-socks-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return true;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** Asks whoever holds the port for a SOCKS5 no-auth greeting. */
	private static boolean isSocks5(int port) {
		try (Socket s = new Socket(Proxy.NO_PROXY)) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			s.setSoTimeout(2000);
			s.getOutputStream().write(new byte[] { 5, 1, 0 });
			InputStream in = s.getInputStream();
			return in.read() == 5 && in.read() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	// ================================================================ SOCKS

	/** One tunnel: the SOCKS handshake, then HTTP on the same stream. Nothing is ever dialled out. */
	private static void session(Socket c, Store db, Routes routes) {
		try (Socket sock = c) {
			sock.setSoTimeout(60_000);
			sock.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			String dest = socksHandshake(in, out);
			if (dest != null) serveHttp(in, out, dest, db, routes);
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Returns the destination host ("1.2.3.4", "name" or "::1"), or null when refused (not CONNECT). */
	private static String socksHandshake(InputStream in, OutputStream out) throws IOException {
		int ver = readByte(in);
		if (ver == 5) {
			int n = readByte(in);
			byte[] methods = readN(in, n);
			boolean noAuth = false, userPass = false;
			for (byte m : methods) {
				noAuth |= m == 0;
				userPass |= m == 2;
			}
			if (noAuth || !userPass) {
				out.write(new byte[] { 5, 0 });
			} else { // only user/password offered: take any
				out.write(new byte[] { 5, 2 });
				out.flush();
				readByte(in);
				readN(in, readByte(in));
				readN(in, readByte(in));
				out.write(new byte[] { 1, 0 });
			}
			out.flush();
			readByte(in); // version 5
			int cmd = readByte(in);
			readByte(in); // reserved
			int atyp = readByte(in);
			String host;
			if (atyp == 1) {
				host = InetAddress.getByAddress(readN(in, 4)).getHostAddress();
			} else if (atyp == 3) {
				host = new String(readN(in, readByte(in)), StandardCharsets.ISO_8859_1);
			} else if (atyp == 4) {
				host = InetAddress.getByAddress(readN(in, 16)).getHostAddress(); // literal: no lookup
			} else {
				out.write(new byte[] { 5, 8, 0, 1, 0, 0, 0, 0, 0, 0 }); // address type not supported
				out.flush();
				return null;
			}
			readN(in, 2); // port: every port gets the same site
			if (cmd != 1) {
				out.write(new byte[] { 5, 7, 0, 1, 0, 0, 0, 0, 0, 0 }); // only CONNECT
				out.flush();
				return null;
			}
			out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
			out.flush();
			return host;
		}
		if (ver == 4) { // SOCKS4 / 4a, in case a client falls back
			int cmd = readByte(in);
			byte[] portIp = readN(in, 6);
			while (readByte(in) != 0) {
				// user id
			}
			String host = (portIp[2] == 0 && portIp[3] == 0 && portIp[4] == 0 && portIp[5] != 0) ? readCString(in)
					: (portIp[2] & 0xff) + "." + (portIp[3] & 0xff) + "." + (portIp[4] & 0xff) + "." + (portIp[5] & 0xff);
			out.write(new byte[] { 0, (byte) (cmd == 1 ? 0x5a : 0x5b), portIp[0], portIp[1], portIp[2], portIp[3],
					portIp[4], portIp[5] });
			out.flush();
			return cmd == 1 ? host : null;
		}
		return null;
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n) throw new EOFException();
		return b;
	}

	private static String readCString(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = readByte(in)) != 0) b.write(c);
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	// ================================================================ HTTP/1.1

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
			Locale.US);

	/** Requests one after another on the tunnel (keep-alive), until either side closes. */
	private static void serveHttp(InputStream in, OutputStream rawOut, String dest, Store db, Routes routes)
			throws IOException {
		OutputStream out = new BufferedOutputStream(rawOut);
		while (true) {
			String line;
			try {
				line = readLine(in);
			} catch (SocketTimeoutException idle) {
				return;
			}
			if (line == null) return;
			if (line.isEmpty()) continue;
			String[] parts = line.split(" ");
			if (parts.length < 2) {
				write(out, "HTTP/1.1", new Routes.Reply(400, Routes.TEXT, Make.utf8("400 Bad Request\n")), false, true);
				return;
			}
			String method = parts[0].toUpperCase(Locale.ROOT);
			String target = parts[1];
			String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
			Map<String, String> headers = new LinkedHashMap<>();
			String h;
			while ((h = readLine(in)) != null && !h.isEmpty()) {
				int colon = h.indexOf(':');
				if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			if (h == null) return;
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write(Make.utf8("HTTP/1.1 100 Continue\r\n\r\n"));
				out.flush();
			}
			byte[] body = readBody(in, headers);

			String host = headers.getOrDefault("host", dest);
			String rawPath = target, rawQuery = null;
			if (target.startsWith("http://") || target.startsWith("https://")) { // absolute form
				URI u = URI.create(target);
				host = u.getHost() == null ? host : u.getHost();
				rawPath = u.getRawPath();
				rawQuery = u.getRawQuery();
			} else {
				int qm = target.indexOf('?');
				if (qm >= 0) {
					rawPath = target.substring(0, qm);
					rawQuery = target.substring(qm + 1);
				}
			}
			host = hostOnly(host);
			String path = Make.dec(rawPath.replace("+", "%2B"));
			Map<String, String> form = new LinkedHashMap<>();
			String ctype = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
			String bodyText = new String(body, StandardCharsets.UTF_8);
			if (ctype.startsWith("application/x-www-form-urlencoded")
					|| (!ctype.startsWith("multipart/") && bodyText.matches("[^=&\\s]+=[^\\s]*"))) {
				Make.form(bodyText, form);
			}
			Routes.Request req = new Routes.Request(method, host, path, rawQuery, form);
			log(db, req);
			for (Map<String, String> refused : db.where("refused")) {
				if (path.endsWith(refused.get("path"))) return; // no answer: as when the server can't be reached
			}

			Routes.Reply reply;
			try {
				reply = routes.handle(req);
			} catch (RuntimeException | Error e) {
				reply = new Routes.Reply(500, Routes.TEXT, Make.utf8("500 " + e + "\n"));
			}
			for (Map<String, String> cut : db.where("cut")) {
				if (path.endsWith(cut.get("path"))) { // half the body, then the connection drops
					out.write(Make.utf8("HTTP/1.1 200 OK\r\nContent-Type: " + reply.type + "\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(reply.body.length / 2) + "\r\n"));
					out.write(reply.body, 0, reply.body.length / 2);
					out.flush();
					return;
				}
			}
			String conn = headers.getOrDefault("connection", "");
			boolean close = conn.equalsIgnoreCase("close")
					|| (version.equals("HTTP/1.0") && !conn.equalsIgnoreCase("keep-alive"));
			write(out, version.equals("HTTP/1.0") ? "HTTP/1.0" : "HTTP/1.1", reply, method.equals("HEAD"), close);
			if (close) return;
		}
	}

	private static String hostOnly(String host) {
		host = host.trim();
		if (host.startsWith("[")) { // [v6]:port
			int end = host.indexOf(']');
			return end > 0 ? host.substring(1, end) : host;
		}
		int colon = host.indexOf(':');
		return colon >= 0 && host.indexOf(':', colon + 1) < 0 ? host.substring(0, colon) : host;
	}

	private static void write(OutputStream out, String version, Routes.Reply r, boolean head, boolean close)
			throws IOException {
		String reason = r.status == 200 ? "OK" : r.status == 404 ? "Not Found" : r.status == 400 ? "Bad Request"
				: "Internal Server Error";
		StringBuilder sb = new StringBuilder();
		sb.append(version).append(' ').append(r.status).append(' ').append(reason).append("\r\n");
		sb.append("Date: ").append(ZonedDateTime.now(ZoneOffset.UTC).format(HTTP_DATE)).append("\r\n");
		sb.append("Server: genshu-stub\r\n");
		sb.append("Content-Type: ").append(r.type).append("\r\n");
		sb.append("Content-Length: ").append(r.body.length).append("\r\n");
		sb.append("Cache-Control: no-cache\r\n");
		sb.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head) out.write(r.body);
		out.flush();
	}

	/** A header line in ISO-8859-1 without its CR LF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			if (b.size() > 65536) throw new IOException("header line too long");
			b.write(c);
		}
		if (c == -1 && b.size() == 0) return null;
		String s = b.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.getOrDefault("transfer-encoding", ""))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in);
				if (size == null) throw new EOFException();
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					String trailer;
					while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
						// trailers are ignored
					}
					return b.toByteArray();
				}
				b.write(readN(in, n));
				readLine(in);
			}
		}
		int len = Store.parseInt(headers.get("content-length"), 0);
		return len > 0 ? readN(in, len) : new byte[0];
	}

	private static void log(Store db, Routes.Request r) {
		String line = r.method + " " + r.host + " " + r.path + (r.query == null ? "" : "?" + r.query)
				+ (r.form.isEmpty() ? "" : " " + Make.show(r.form));
		db.insert("request", "method", r.method, "host", r.host, "path", r.path, "query", r.query == null ? "" : r.query,
				"params", encoded(r.params), "line", line);
	}

	private static String encoded(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(Make.enc(e.getKey())).append('=').append(Make.enc(e.getValue()));
		}
		return sb.toString();
	}

	// ================================================================ seeding (for tests)

	/** Empties every table (sample data and request log included). */
	public void clear() {
		db.clear();
	}

	/** Empties every table and seeds the sample data again. */
	public void reset() {
		db.clear();
		Sample.seed(db);
	}

	/** Adds a user, or sets the password of an existing one. */
	public void addUser(String name, String pwd) {
		synchronized (db.tables) {
			if (db.update("user", "pwd", pwd, "name", name) == 0) db.insert("user", "name", name, "pwd", pwd);
		}
	}

	/** A notice (notification) for a user; zg_num.php counts them, notice_android.php gives the newest. */
	public int addNotice(String user, String text) {
		return id(db.insert("notice", "user", user, "text", text, "time", Routes.now()));
	}

	/** A letter (private message) from 根叔 to a user; msg_num.php counts the unread ones. */
	public int addLetter(String user, String text, boolean unread) {
		return addLetter(user, "根叔", text, unread);
	}

	public int addLetter(String user, String sender, String text, boolean unread) {
		return id(db.insert("letter", "user", user, "sender", sender, "text", text, "unread", unread ? "1" : "0", "time",
				Routes.now()));
	}

	/** A chart whose image is "chart_<id>.png" (thumbnail "chart_<id>-SMALL.png"). */
	public void addChart(int chartId, int type1, int type2, String name, String desc, double score, int zan) {
		addChart(chartId, type1, type2, name, desc, score, zan, "chart_" + chartId + ".png");
	}

	/** A chart (replaces one with the same id); chartFile must end in ".png". */
	public void addChart(int chartId, int type1, int type2, String name, String desc, double score, int zan,
			String chartFile) {
		String id = String.valueOf(chartId);
		fileName(chartFile);
		if (!chartFile.endsWith(".png")) throw new IllegalArgumentException("a chart file ends in .png: " + chartFile);
		synchronized (db.tables) {
			db.delete("chart", "chart_id", id);
			db.insert("chart", "id", id, "chart_id", id, "type1_id", String.valueOf(type1), "type2_id",
					String.valueOf(type2), "create_time", "2014-03-0" + (1 + chartId % 9) + " 10:00:00", "chart_name", name,
					"chart_desc", desc, "chart_score", String.valueOf(score), "chart_zan", String.valueOf(zan), "chart_file",
					chartFile);
		}
	}

	/** A note of a chart: a box in the chart image's pixels and its HTML; returns the note_id. */
	public int addNote(int chartId, int left, int top, int width, int height, String html) {
		return addNote(chartId, left, top, width, height, html, "");
	}

	/**
	 * A note with an image (served under chart/<imageName>, listed by yt_down.php); the HTML can
	 * show it as {@code <img src="replace_note_image_path/<imageName>">}. Returns the note_id.
	 */
	public int addNote(int chartId, int left, int top, int width, int height, String html, String imageName) {
		if (imageName != null && !imageName.isEmpty()) fileName(imageName);
		synchronized (db.tables) {
			int noteId = 1;
			for (Map<String, String> n : db.where("note")) noteId = Math.max(noteId, Store.parseInt(n.get("note_id"), 0) + 1);
			db.insert("note", "id", String.valueOf(noteId), "note_id", String.valueOf(noteId), "chart_id",
					String.valueOf(chartId), "note_left", String.valueOf(left), "note_top", String.valueOf(top), "note_width",
					String.valueOf(width), "note_height", String.valueOf(height), "note_desc_file", html, "note_image",
					imageName == null ? "" : imageName);
			return noteId;
		}
	}

	/** A 100-day shelf item (its own list at cjg_day.php?id=<returned id>). */
	public int addHundredDay(String bookname, String imgname) {
		return id(db.insert("book", "shelf", "100day", "parent", "", "bookname", bookname, "imgname", imgname, "file", "",
				"text", ""));
	}

	/** A book inside a 100-day item: cjg/content/<file> (a ".zip" name) holds its page made of text. */
	public int addDayBook(int hundredDayId, String bookname, String imgname, String file, String text) {
		return id(db.insert("book", "shelf", "day", "parent", String.valueOf(hundredDayId), "bookname", bookname,
				"imgname", imgname, "file", file, "text", text));
	}

	/** A book of the net-bug shelf (opened straight from the store). */
	public int addNetBugBook(String bookname, String imgname, String file, String text) {
		return id(db.insert("book", "shelf", "netbug", "parent", "", "bookname", bookname, "imgname", imgname, "file",
				file, "text", text));
	}

	/** Advice (zhg_list.php?zhg_id=category); focus items also show on zhg_list_focus.php. */
	public int addAdvice(int category, String title, String body, boolean focus) {
		return id(db.insert("advice", "cat", String.valueOf(category), "title", title, "body", body, "focus",
				focus ? "1" : "0"));
	}

	/** A typical configuration (dxpz_list.php?zhg_id=category) with its file under upload/dxpz/. */
	public int addConfig(int category, String title, String body, String fileName, String fileContent) {
		return id(db.insert("config", "cat", String.valueOf(category), "title", title, "body", body, "file", fileName,
				"content", fileContent));
	}

	/** A device command (ml_list.php?ml_id=category). */
	public int addCommand(int category, String title, String body) {
		return id(db.insert("command", "cat", String.valueOf(category), "title", title, "body", body));
	}

	/** A device log message that rzh_query.php finds by keyword. */
	public int addDeviceLog(String message, String meaning, String advice) {
		return id(db.insert("devlog", "message", message, "meaning", meaning, "advice", advice));
	}

	/** Saves a command ("ml") or an advice ("zhg") item in a user's favourites. */
	public void addFavorite(String user, String kind, int itemId) {
		db.insert("fav", "user", user, "kind", kind, "item", String.valueOf(itemId));
	}

	/** A gift of the shop page. */
	public int addGift(String name, int points) {
		return id(db.insert("gift", "name", name, "points", String.valueOf(points)));
	}

	/** A home banner fad/<n>.png. */
	public void setBanner(int n, String text) {
		synchronized (db.tables) {
			db.delete("banner", "id", String.valueOf(n));
			db.insert("banner", "id", String.valueOf(n), "text", text);
		}
	}

	/** The newest app version: update_app.php answers "OK-<url>" to any lower version code (code 0: none on record, an error). */
	public void setLatestVersion(int code, String url) {
		db.setSetting("latest_version_code", String.valueOf(code));
		db.setSetting("latest_version_url", url);
	}

	/** The book lists' cover address (imageurl); by default the server's cjg/img/. */
	public void setCoverUrl(String url) {
		db.setSetting("cover_url", url);
	}

	// ================================================================ reading (for tests)

	/** Likes posted to count_zan.php for a chart (yt_update_all.php adds them to chart_zan). */
	public int likes(int chartId) {
		return db.count("zan", "chart_id", String.valueOf(chartId));
	}

	/** Questions posted to ask_submit.php: chart_id, un, count_fen, cnt, time. */
	public List<Map<String, String>> questions() {
		return db.where("ask");
	}

	/** Feedback posted to fb_submit.php: email, cnt, time. */
	public List<Map<String, String>> feedback() {
		return db.where("feedback");
	}

	/** Unread letters of a user. */
	public int unreadLetters(String user) {
		return db.count("letter", "user", user, "unread", "1");
	}

	/** Item ids in a user's favourites of a kind ("ml" or "zhg"). */
	public List<Integer> favorites(String user, String kind) {
		List<Integer> out = new ArrayList<>();
		for (Map<String, String> f : db.where("fav", "user", user, "kind", kind)) out.add(Store.parseInt(f.get("item"), 0));
		return out;
	}

	/**
	 * Every request so far, oldest first, as "METHOD host path[?query][ form]", the form's
	 * values decoded, e.g. "POST 203.0.113.16 /genshu/zg_num.php un=test".
	 */
	public List<String> requests() {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : db.where("request")) out.add(r.get("line"));
		return out;
	}

	/**
	 * Test switch: requests whose path ends with {@code pathEnd} get no answer (the tunnel is
	 * closed), as when the server can't be reached; {@code false} answers them again.
	 */
	public void refuse(String pathEnd, boolean refused) {
		synchronized (db.tables) {
			db.delete("refused", "path", pathEnd);
			if (refused) db.insert("refused", "path", pathEnd);
		}
	}

	/**
	 * Test switch: replies to requests whose path ends with {@code pathEnd} break off halfway (sent
	 * chunked, then the connection closes), as when the connection drops mid-download.
	 */
	public void cut(String pathEnd, boolean cut) {
		synchronized (db.tables) {
			db.delete("cut", "path", pathEnd);
			if (cut) db.insert("cut", "path", pathEnd);
		}
	}

	/** Forgets the requests so far. */
	public void clearRequests() {
		db.delete("request");
	}

	/**
	 * The parameters (query and form, decoded) of the newest request whose path ends with
	 * {@code pathEnd} (e.g. "ask_submit.php"); null if none.
	 */
	public Map<String, String> lastParams(String pathEnd) {
		List<Map<String, String>> rows = db.where("request");
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i).get("path").endsWith(pathEnd)) return Make.form(rows.get(i).get("params"), new LinkedHashMap<>());
		}
		return null;
	}

	/** A copy of any table's rows (user, notice, letter, chart, note, book, zan, ask, ...). */
	public List<Map<String, String>> rows(String table) {
		return db.where(table);
	}

	/** yt_down.php lists image names before the first '[', separated by ','; the app saves them in one folder. */
	private static void fileName(String name) {
		if (name.isEmpty() || name.matches(".*[,\\[\\]/\\\\;\\s].*")) {
			throw new IllegalArgumentException("not a plain file name (no , [ ] / \\ ; or spaces): " + name);
		}
	}

	private static int id(Map<String, String> row) {
		return Store.parseInt(row.get("id"), 0);
	}
}
