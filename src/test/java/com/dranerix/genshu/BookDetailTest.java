package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranerix.stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

	private StubServer server;
	/**
	 * The intent for the first net-bug book, taken fresh from the store in each setUp.
	 */
	private Intent netBug1;

	@Before
	public void setUp() {
		server = Host.start();
		server.reset();
		BookStoreActivity store = BookStoreTest.openStore();
		BookStoreTest.waitShelves(store);
		netBug1 = BookStoreTest.tap(store, R.id.viewBookNetBug, 0);
	}

	static String page(String name) {
		return "file://" + Environment.getExternalStorageDirectory() + "/genshu/books/html/" + name;
	}

	static WebView webView(BookStoreDetailActivity detail) {
		return (WebView) detail.findViewById(R.id.webViewDetail);
	}

	static boolean shows(BookStoreDetailActivity detail, String name) {
		return page(name).equals(shadowOf(webView(detail)).getLastLoadedUrl());
	}

	private BookStoreDetailActivity openDownloaded() {
		BookStoreDetailActivity detail = Robolectric.buildActivity(BookStoreDetailActivity.class, netBug1).setup().get();
		assertTrue(Host.waitFor(() -> shows(detail, "netbug1.html"), 20000));
		return detail;
	}

	@Test
	public void bookIsDownloadedUnzippedAndShown() {
		BookStoreDetailActivity detail = openDownloaded();
		assertEquals("网络大爬虫", ((TextView) detail.findViewById(R.id.txtTitleView)).getText().toString());
		assertTrue(server.requests().contains("GET 203.0.113.16 /genshu/cjg/content/netbug1.zip"));
		assertTrue(new File(page("netbug1.html").substring(7)).isFile());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		// Progress at 100 with the dialog hidden shows that the download ran to its end.
		assertEquals(100, ((ProgressDialog) dialog).getProgress());
		assertFalse(dialog.isShowing());
		assertEquals("文件下载完毕！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unzippedBookOpensAtOnce() {
		openDownloaded();
		// Cleared so that the check below sees only the requests made by the second open.
		server.clearRequests();
		BookStoreDetailActivity again = Robolectric.buildActivity(BookStoreDetailActivity.class, netBug1).setup().get();
		// No wait here: an unzipped book must be shown during setup itself.
		assertTrue(shows(again, "netbug1.html"));
		assertFalse(server.requests().toString().contains("cjg/content/"));
	}

	@Test
	public void downloadLinkFetchesAndShowsThatBook() throws Exception {
		BookStoreDetailActivity detail = openDownloaded();
		// the page's "下一篇" link, as the web view hands it to its client
		String html = new String(Files.readAllBytes(Paths.get(page("netbug1.html").substring(7))), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("href=\"(download://[^\"]+)\"").matcher(html);
		assertTrue(link.find());
		WebView view = webView(detail);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
		assertTrue(Host.waitFor(() -> shows(detail, "netbug2.html"), 20000));
		assertTrue(server.requests().contains("GET 203.0.113.16 /genshu/cjg/content/netbug2.zip"));
	}

	@Test
	public void unreachableBookToastsTheNetwork() {
		server.refuse("netbug1.zip", true);
		try {
			BookStoreDetailActivity detail = Robolectric.buildActivity(BookStoreDetailActivity.class, netBug1).setup().get();
			assertTrue(Host.waitFor(() -> BookStoreTest.NET_TOAST.equals(ShadowToast.getTextOfLatestToast()), 20000));
			// Nothing may be loaded into the web view when the zip could not be fetched.
			assertEquals(null, shadowOf(webView(detail)).getLastLoadedUrl());
		} finally {
			// This class has no tearDown, so the refusal is lifted in finally, even when an
			// assertion fails.
			server.refuse("netbug1.zip", false);
		}
	}

	@Test
	public void firstDownloadMakesTheAppFolder() throws Exception {
		// Waits for all five covers that setUp's store downloads, so that those writes finish
		// before the folder is deleted.
		assertTrue(Host.waitFor(() -> BookStoreTest.coverDir().isDirectory() && BookStoreTest.coverDir().list().length == 5, 20000));
		// coverDir is genshu/pics/books, so two parents up is the app's genshu folder.
		File app = BookStoreTest.coverDir().getParentFile().getParentFile();
		// Reverse order lists children before their folders, so each folder is already empty when
		// it is deleted.
		Files.walk(app.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		assertFalse(app.exists());
		openDownloaded();
	}
}
