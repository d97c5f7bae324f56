/*
 * Robolectric tests of the 100-day screen reached from the book store. Each test starts and resets
 * the stub server, then opens the store's first 100-day item through BookStoreTest's helpers. The
 * tests check the cover slots filled from the server, the intent a tapped slot starts, the list
 * stored from an earlier run when the day request is refused, and closing when no URL is passed.
 * tearDown lifts the refusal so that later tests see a reachable server.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.dranerix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Book100DayTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
		server.reset();
	}

	@After
	public void tearDown() {
		server.refuse("cjg_day.php", false);
	}

	/** Opens the store's first 100-day item (three books in the sample). */
	static Book100DayActivity openFirstDay() {
		BookStoreActivity store = BookStoreTest.openStore();
		BookStoreTest.waitShelves(store);
		Intent intent = BookStoreTest.tap(store, R.id.viewBook100Day, 0);
		// The activity is built from the intent the store tap produced, so it receives the same
		// extras the store passed.
		return Robolectric.buildActivity(Book100DayActivity.class, intent).setup().get();
	}

	static ImageView slot(Book100DayActivity day, int i) {
		// Slot i is found as R.id.img1 + i, so the slot views must have consecutive ids.
		return (ImageView) day.findViewById(R.id.img1 + i);
	}

	/**
	 * True once each of the first `books` slots has a drawable; with the sample this means three.
	 */
	static boolean covered(Book100DayActivity day, int books) {
		for (int i = 0; i < books; i++) {
			if (slot(day, i).getDrawable() == null) return false;
		}
		return true;
	}

	@Test
	public void dayShowsItsBooksAndOpensOne() {
		Book100DayActivity day = openFirstDay();
		assertTrue(Host.waitFor(() -> covered(day, 3), 20000));
		// Index 3 is the fourth slot, which stays empty because the sample day holds three books.
		assertNull(slot(day, 3).getDrawable());
		assertTrue(server.requests().contains("POST 203.0.113.16 /genshu/cjg_day.php?id=1"));

		slot(day, 1).performClick();
		Intent intent = shadowOf(day).getNextStartedActivity();
		assertEquals(BookStoreDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("day1_b2.zip", intent.getStringExtra("openurl"));
		assertEquals("百日维新", intent.getStringExtra("bookname"));
	}

	@Test
	public void emptySlotOpensNothing() {
		Book100DayActivity day = openFirstDay();
		assertTrue(Host.waitFor(() -> covered(day, 3), 20000));
		// Slot 7 holds no book, so a click must start nothing.
		slot(day, 7).performClick();
		assertNull(shadowOf(day).getNextStartedActivity());
	}

	@Test
	public void unreachableServerShowsTheStoredList() {
		Book100DayActivity first = openFirstDay();
		assertTrue(Host.waitFor(() -> covered(first, 3), 20000));
		// The first open has stored the list; refusing the day request now makes the second open
		// rely on that stored copy.
		server.refuse("cjg_day.php", true);
		Book100DayActivity day = openFirstDay();
		assertTrue(Host.waitFor(() -> BookStoreTest.NET_TOAST.equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the toast, the three slots must still fill from the stored list, within a shorter
		// wait.
		assertTrue(Host.waitFor(() -> covered(day, 3), 5000));
		slot(day, 2).performClick();
		assertEquals("day1_b3.zip", shadowOf(day).getNextStartedActivity().getStringExtra("openurl"));
	}

	@Test
	public void noOpenUrlToastsAndCloses() {
		ActivityController<Book100DayActivity> controller = Robolectric.buildActivity(Book100DayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), Book100DayActivity.class)).setup();
		assertEquals("未找到相关资料！", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		// The condition is never true, so this only gives the activity half a second in which a
		// stray request would show up; the result is ignored.
		Host.waitFor(() -> false, 500); // nothing is asked of the server afterwards
		assertFalse(server.requests().toString().contains("cjg_day.php"));
		controller.destroy();
	}
}
