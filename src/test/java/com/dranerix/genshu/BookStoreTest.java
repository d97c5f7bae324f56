/*
 * Tests of the book store screen, plus helpers that other test classes reuse. openStore goes
 * through the home screen's button; waitShelves waits for both grids to fill from the stub server;
 * tap clicks a grid item and returns the started intent; coverDir names the folder on the card
 * where covers are saved. The tests cover the overlay shown once, the intents each shelf starts,
 * covers cached on the card, an empty cover address, the stored lists used when the list request
 * is refused, and a stored entry that lacks fields.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dranerix.stubserver.StubServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

	/**
	 * Toast text for a failed request; other test classes compare against it too.
	 */
	static final String NET_TOAST = "网络访问不正确，请确认网络连接。";

	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
		server.reset();
	}

	@After
	public void tearDown() {
		// Lifts the refusal that some tests set, so the next test does not start with the list
		// request refused.
		server.refuse("cjg_list.php", false);
	}

	/** Opens the book store as the home screen's button does. */
	static BookStoreActivity openStore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.imgBtnBookStore).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BookStoreActivity.class.getName(), intent.getComponent().getClassName());
		// Asserting the component first makes a wrong start fail here, with a clear message.
		return Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
	}

	static GridView shelf(Activity store, int id) {
		return (GridView) store.findViewById(id);
	}

	/** Waits for both sample shelves (two 100-day items, three net-bug books). */
	static void waitShelves(Activity store) {
		// count treats a grid with no adapter yet as 0, so the wait can poll before the list
		// arrives without throwing.
		assertTrue(Host.waitFor(() -> count(shelf(store, R.id.viewBook100Day)) == 2
				&& count(shelf(store, R.id.viewBookNetBug)) == 3, 20000));
	}

	static int count(GridView grid) {
		ListAdapter adapter = grid.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Taps a shelf's item and returns the intent it starts. */
	static Intent tap(Activity store, int shelfId, int pos) {
		GridView grid = shelf(store, shelfId);
		// The position is passed as both position and id, with a null view, which is enough for
		// the store's item listener here.
		grid.performItemClick(null, pos, pos);
		// getNextStartedActivity removes the intent from Robolectric's queue, so each tap returns
		// only its own intent.
		return shadowOf(store).getNextStartedActivity();
	}

	static File coverDir() {
		return new File(Environment.getExternalStorageDirectory(), "genshu/pics/books");
	}

	@Test
	public void storeShowsShelvesAndOpensBooks() {
		BookStoreActivity store = openStore();
		View overlay = store.findViewById(R.id.viewDeviceInformation);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		waitShelves(store);
		// The request list is matched as one string, so the line only needs to contain this
		// method, host and path.
		assertTrue(server.requests().toString().contains("POST 203.0.113.16 /genshu/cjg_list.php"));

		Intent day = tap(store, R.id.viewBook100Day, 1);
		assertEquals(Book100DayActivity.class.getName(), day.getComponent().getClassName());
		// The second 100-day item carries a day URL with id 5.
		assertEquals("http://203.0.113.16/genshu/cjg_day.php?id=5", day.getStringExtra("openurl"));
		Intent book = tap(store, R.id.viewBookNetBug, 2);
		assertEquals(BookStoreDetailActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("netbug3.zip", book.getStringExtra("openurl"));
		assertEquals("网络大爬虫", book.getStringExtra("bookname"));

		// the overlay stays hidden next time
		assertEquals(View.GONE, openStore().findViewById(R.id.viewDeviceInformation).getVisibility());
	}

	@Test
	public void coversAreDownloadedOnceThenReadFromTheCard() {
		waitShelves(openStore());
		String[] names = { "day1.png", "day2.png", "netbug1.png", "netbug2.png", "netbug3.png" };
		assertTrue(Host.waitFor(() -> {
			for (String n : names) {
				if (!new File(coverDir(), n).isFile()) return false;
			}
			return true;
		}, 20000));

		// Cleared so that any cjg/img/ request seen below could only come from the second open.
		server.clearRequests();
		BookStoreActivity again = openStore();
		waitShelves(again);
		assertFalse(server.requests().toString().contains("cjg/img/"));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>) shelf(again, R.id.viewBookNetBug).getAdapter().getItem(2);
		// A bitmap on the item shows that the cover was read back from the file on the card.
		assertNotNull(item.get("ItemBitmap"));
	}

	@Test
	public void coversWithoutAnAddressCrashNothing() {
		// An empty cover address; background failures are collected by swapping the default
		// uncaught-exception handler.
		server.setCoverUrl("");
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// Threads alive before the store opens, so that httpDone can wait for the ones started
			// after to finish.
			Set<Thread> before = HomeNotificationTest.http();
			waitShelves(openStore());
			assertTrue(Host.waitFor(() -> HomeNotificationTest.httpDone(before), 10000));
		} finally {
			// Restoring the handler in finally keeps the swap from leaking into other tests.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// Comparing with "[]" prints any collected crash in the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void unreachableServerShowsTheStoredLists() {
		waitShelves(openStore());
		server.refuse("cjg_list.php", true);
		BookStoreActivity store = openStore();
		assertTrue(Host.waitFor(() -> NET_TOAST.equals(ShadowToast.getTextOfLatestToast()), 20000));
		waitShelves(store);
		assertEquals(View.GONE, store.findViewById(R.id.progressBarWebView).getVisibility());
		assertEquals("netbug1.zip", tap(store, R.id.viewBookNetBug, 0).getStringExtra("openurl"));
	}

	@Test
	public void entryLackingAFieldStaysOnTheShelf() {
		String img = "\"imageurl\":\"http://203.0.113.16/genshu/cjg/img/\"";
		// The second stored entry has no bookname and no openurl; with the list request refused
		// below, the store must build its shelves from this stored JSON.
		RuntimeEnvironment.getApplication().getSharedPreferences("Book_Info", 0).edit().putString("BookList",
				"[{\"bookname\":\"a\",\"imgname\":\"day1.png\"," + img + ",\"openurl\":\"a\"},{\"imgname\":\"day2.png\"," + img + "}]").commit();
		server.refuse("cjg_list.php", true);
		BookStoreActivity store = openStore();
		// Both entries must appear, and the first one's cover must still be downloaded.
		assertTrue(Host.waitFor(() -> count(shelf(store, R.id.viewBook100Day)) == 2 && new File(coverDir(), "day1.png").isFile(), 20000));
	}
}
