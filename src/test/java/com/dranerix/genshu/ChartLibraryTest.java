/*
 * Drives the chart library screen, CloudActivity, under Robolectric against a StubServer that
 * setUp obtains from Host.start before each test. Static helpers open the screen on a category,
 * read rows from the ExpandableListView's adapter as maps, and tap rows with real touch events so
 * the row's own handling decides between its left part and its right download strip. They also
 * answer the confirm dialog. Tests then wait with Host.waitFor for background work to clear a
 * row's chart_needdownload flag, and check the saved images under the chart directory and the note
 * rows in the local database. ChartSearchTest and ChartUpdateTest reuse these helpers.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranerix.stubserver.StubServer;
import com.dranerix.utils.DBHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartLibraryTest {

	/**
	 * Tests use the stub to read request parameters, refuse or restore paths, and add charts and
	 * notes.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
	}

	// ---------------------------------------------------------------- helpers shared by the chart tests

	static CloudActivity library(int initType) {
		// The InitType extra chooses the category the screen opens on, as an index such as 0, 4 or
		// 9 in the tests below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class).putExtra("InitType", initType);
		// setup() takes the activity through create, start, resume and visible, so the list exists
		// before any tap.
		return Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
	}

	static ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.lstCloudItem);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> item(ExpandableListView l, int g, int c) {
		// Each child is a map of column values such as chart_id, chart_name, chart_needdownload
		// and begindown; the cast is unchecked because the adapter returns Object.
		return (Map<String, Object>) l.getExpandableListAdapter().getChild(g, c);
	}

	/** A fresh row view from the list's own adapter. */
	static View row(ExpandableListView l, int g, int c) {
		// Passing null as convertView makes the adapter build a new row, so the view shows the
		// item's current state even if the on-screen row has not been redrawn.
		return l.getExpandableListAdapter().getChildView(g, c, false, null, l);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void idle(long ms) {
		// Advances the paused main looper's clock by ms, running every posted or delayed task that
		// falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger's tap on a row, in its left part or its right strip. */
	static void tap(ExpandableListView l, int g, int c, boolean right) {
		// Lets pending layout run first, so getChildAt below finds the row attached.
		idle(50);
		// The flat position minus the first visible position gives the index among the attached
		// child views, which is all getChildAt can reach.
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		View v = l.getChildAt(flat - l.getFirstVisiblePosition());
		// x sits 4 px inside the left or right edge and y at the row's vertical centre; a row 100
		// wide at top 60 and 40 high gives x 96 or 4 and y 80.
		float x = right ? v.getWidth() - 4 : 4, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 20 ms later at the same point read as a click and pass through the
		// list's touch dispatch, so any handler that looks at the touch x sees which strip was
		// hit.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		// 300 ms lets the click and any dialog or toast it posts run before the caller looks at
		// them.
		idle(300);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btnAlertConfirm).performClick();
	}

	static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) d.getWindow().findViewById(R.id.txtAlertContent)).getText().toString();
	}

	static boolean needsDownload(ExpandableListView l, int g, int c) {
		// Unboxing means a row without this key throws NullPointerException here instead of
		// returning false.
		return (Boolean) item(l, g, c).get("chart_needdownload");
	}

	/** Downloads a row's notes as the user does: right strip, confirm, wait. */
	static void download(ExpandableListView l, int g, int c) {
		tap(l, g, c, true);
		confirm();
		// Up to 15 s for the background work to clear the flag, which these tests treat as the end
		// of a download.
		assertTrue(Host.waitFor(() -> !needsDownload(l, g, c), 15000));
	}

	static File chartDir() {
		// Tests look here for saved files such as chart_102.png.
		return new File(Environment.getExternalStorageDirectory(), "genshu/chart");
	}

	static int count(String sql) {
		// Opens its own DBHelper for each call and reads only the first column of the first row,
		// so the query should be a single aggregate such as count(*).
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		db.close();
		return n;
	}

	private static List<String> names(ExpandableListView l, int g) {
		List<String> out = new ArrayList<String>();
		// Collects chart_id of each child of group g in adapter order, so an ordering can be
		// compared as a string like [101, 102].
		for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(g); c++) out.add(item(l, g, c).get("chart_id").toString());
		return out;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void libraryShowsTheCategoryInThreeViews() {
		// The home screen's cloud button must start CloudActivity; that started intent is what
		// builds the library, so its extras come from the home screen.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.imgBtnCloud).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(CloudActivity.class.getName(), started.getComponent().getClassName());
		CloudActivity a = Robolectric.buildActivity(CloudActivity.class, started).setup().get();
		ExpandableListView l = list(a);
		assertEquals("路由器", text(a.findViewById(android.R.id.content), R.id.txtTitleView));
		// normal: charts under their type2 names
		assertEquals(3, l.getExpandableListAdapter().getGroupCount());
		assertEquals("核心路由器", ((Map<?, ?>) l.getExpandableListAdapter().getGroup(0)).get("type2_name"));
		assertEquals("[101, 102]", names(l, 0).toString());
		assertEquals("[104]", names(l, 2).toString());
		View r = row(l, 0, 0);
		assertEquals("核心路由器双机热备拓扑图", text(r, R.id.txtCloudMessage));
		assertEquals("9.0分", text(r, R.id.txtChartScore));
		assertEquals("37 人赞过", text(r, R.id.txtCloudPraise));
		// A score of 9.0 shows as 4.5 stars, half the score on the rating bar.
		assertEquals(4.5f, ((android.widget.RatingBar) r.findViewById(R.id.ratingCloudBar)).getRating(), 0.01);
		// newest by chart id, best by likes
		a.findViewById(R.id.btnCloudNewest).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgCloudNewest).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.imgCloudNormal).getVisibility());
		assertEquals("[104, 103, 102, 101]", names(list(a), 0).toString());
		// Best sorts the same four charts by likes, which for these charts gives 101, 102, 103,
		// 104.
		a.findViewById(R.id.viewCloudBest).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgCloudBest).getVisibility());
		assertEquals("[101, 102, 103, 104]", names(list(a), 0).toString());
		a.findViewById(R.id.btnCloudNormal).performClick();
		assertEquals(3, list(a).getExpandableListAdapter().getGroupCount());
		// a menu category switches category and title
		ListView menu = (ListView) a.findViewById(R.id.lstLeftPanel);
		// Position 2 and id 2 select the third menu entry, which retitles the screen and reloads
		// the groups into the same list l.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		assertEquals("网络安全", text(a.findViewById(android.R.id.content), R.id.txtTitleView));
		assertEquals("边界防火墙", ((Map<?, ?>) l.getExpandableListAdapter().getGroup(0)).get("type2_name"));
		assertEquals("[301, 302]", names(l, 0).toString());
	}

	@Test
	public void downloadSavesImagesAndNotesAndMarksAllViews() {
		// Row (0,1) is chart 102, not yet downloaded: no thumbnail, a download arrow and its 1.1M
		// size.
		CloudActivity a = library(0);
		ExpandableListView l = list(a);
		View r = row(l, 0, 1);
		assertEquals(View.GONE, r.findViewById(R.id.imgCloudChart).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.imgCloudDownload).getVisibility());
		assertEquals("1.1M", text(r, R.id.txtCloudDownload));
		// A tap on the left part of an undownloaded row only shows a hint toast; the right strip
		// opens the dialog that quotes the size.
		tap(l, 0, 1, false);
		assertEquals("请点击右侧按钮下载此云图", ShadowToast.getTextOfLatestToast());
		tap(l, 0, 1, true);
		assertEquals("该云图的详细资料需要下载（约1.1M），是否现在下载？", alertText());
		// Clears the request log so lastParams below sees only this download's requests.
		server.clearRequests();
		confirm();
		assertEquals(View.VISIBLE, row(l, 0, 1).findViewById(R.id.progressBarChart).getVisibility());
		// While a download runs, a view switch is refused with a toast and the Best marker stays
		// hidden.
		a.findViewById(R.id.btnCloudBest).performClick();
		assertEquals("下载数据时请勿切换视图", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.imgCloudBest).getVisibility());
		assertTrue(Host.waitFor(() -> !needsDownload(l, 0, 1), 15000));
		assertEquals("102", server.lastParams("yt_down.php").get("chart_id"));
		// Each chart needs three images: the full one, its -SMALL variant and the _n2 image.
		for (String f : new String[] { "chart_102.png", "chart_102-SMALL.png", "chart_102_n2.png" }) {
			assertTrue(f, new File(chartDir(), f).isFile());
		}
		assertEquals(3, count("select count(*) from note where chart_id=102"));
		assertEquals(View.VISIBLE, row(l, 0, 1).findViewById(R.id.imgCloudChart).getVisibility());
		android.graphics.drawable.BitmapDrawable thumb = (android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row(l,
				0, 1).findViewById(R.id.imgCloudChart)).getDrawable();
		// The row now shows a bitmap 120 px wide.
		assertEquals(120, thumb.getBitmap().getWidth());
		// Chart 102 sits at index 2 under Newest and index 1 under Best, and both views must show
		// it downloaded.
		a.findViewById(R.id.btnCloudNewest).performClick();
		assertFalse(needsDownload(list(a), 0, 2));
		a.findViewById(R.id.btnCloudBest).performClick();
		assertFalse(needsDownload(list(a), 0, 1));
	}

	@Test
	public void aFailedImageDownloadSaysSo() {
		ExpandableListView l = list(library(0));
		// Refusing only the _n2 image fails one part of the download; the finally block lifts the
		// refusal even if the wait fails, so it does not outlive this test.
		server.refuse("chart_102_n2.png", true);
		try {
			tap(l, 0, 1, true);
			confirm();
			assertTrue(Host.waitFor(() -> BookStoreTest.NET_TOAST.equals(ShadowToast.getTextOfLatestToast()), 15000));
		} finally {
			server.refuse("chart_102_n2.png", false);
		}
		// No partial image is kept and the row still needs downloading.
		assertFalse(new File(chartDir(), "chart_102_n2.png").exists());
		assertTrue(needsDownload(l, 0, 1));
	}

	@Test
	public void aChartOfTheLastCategoryDownloadsItsNotes() {
		// Category 9's first group holds chart 1002 at child 1; its two notes and _n2 image come
		// down like any other chart's.
		ExpandableListView l = list(library(9));
		assertEquals(1002, item(l, 0, 1).get("chart_id"));
		download(l, 0, 1);
		assertEquals(2, count("select count(*) from note where chart_id=1002"));
		assertTrue(new File(chartDir(), "chart_1002_n2.png").isFile());
	}

	@Test
	public void newestOfACategoryWithoutChartsShowsNoRows() {
		// With the type1_id 5 charts deleted, the category opened at index 4 has none, yet Newest
		// must still be selectable and show group 0 with no children.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.execSQL("delete from chart where type1_id=5");
		db.close();
		CloudActivity a = library(4);
		a.findViewById(R.id.btnCloudNewest).performClick();
		idle(50);
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgCloudNewest).getVisibility());
		assertEquals(0, list(a).getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void secondTapCancelsADownload() {
		CloudActivity a = library(0);
		ExpandableListView l = list(a);
		tap(l, 0, 0, true);
		confirm();
		// A second click on the pending row, through performItemClick with no view, cancels it at
		// once: begindown turns false.
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertEquals(false, item(l, 0, 0).get("begindown"));
		// the cancelled row keeps no notes and the view buttons unlock once its images are in
		assertTrue(Host.waitFor(() -> {
			a.findViewById(R.id.btnCloudNewest).performClick();
			return a.findViewById(R.id.imgCloudNewest).getVisibility() == View.VISIBLE;
		}, 15000));
		assertEquals(0, count("select count(*) from note where chart_id=101"));
		// Under Newest, chart 101 is last, at index 3, and still needs downloading.
		assertTrue(needsDownload(list(a), 0, 3));
	}

	/** Chart 10 (type2 101, name with "BGP") on both sides, its id inside 101's and 104's; one note. */
	static void addChart10(StubServer server) {
		server.addChart(10, 1, 101, "BGP小型组网图", "十号图", 4.0, 1);
		server.addNote(10, 10, 10, 80, 60, "<p>十号图</p>");
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// Inserted straight into the local table so the library lists chart 10 without running an
		// update.
		db.execSQL("insert into chart (chart_id, type1_id, type2_id, create_time, chart_name, chart_desc, chart_score, chart_zan,"
				+ " chart_file) values (10, 1, 101, '2014-03-02 10:00:00', 'BGP小型组网图', '十号图', 4.0, 1, 'chart_10.png')");
		db.close();
	}

	@Test
	public void twoDownloadsWithNestedIdsEndRightAfterASwitchToAnEmptyCategory() {
		// server.reset in the finally block removes chart 10 from the stub again.
		addChart10(server);
		try {
			DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
			db.execSQL("delete from chart where type1_id=5");
			db.close();
			CloudActivity a = library(0);
			ExpandableListView l = list(a);
			// With chart 10 in group 0 ahead of it, child 1 is now chart 101.
			tap(l, 0, 1, true); // 101, then 10 while 101 is pending
			confirm();
			// Child 0 is chart 10, so this second click starts its download while 101's is still
			// running, and confirm answers its own dialog.
			int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
			l.performItemClick(l.getChildAt(flat - l.getFirstVisiblePosition()), flat, 0);
			confirm();
			ListView menu = (ListView) a.findViewById(R.id.lstLeftPanel);
			// Menu entry 4 is the emptied category; both downloads must still finish, 10 with one
			// note and 101 with two, and Newest must unlock afterwards.
			menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
			assertTrue(Host.waitFor(() -> count("select count(*) from note where chart_id=10") == 1
					&& count("select count(*) from note where chart_id=101") == 2, 15000));
			assertTrue(Host.waitFor(() -> {
				a.findViewById(R.id.btnCloudNewest).performClick();
				return a.findViewById(R.id.imgCloudNewest).getVisibility() == View.VISIBLE;
			}, 15000));
		} finally {
			server.reset();
		}
	}

	@Test
	public void aNetworkErrorEndsThePendingDownload() {
		// Runs twice, failing either the notes request or one image; either way begindown returns
		// to false, the row still needs downloading and Newest is no longer blocked.
		for (String path : new String[] { "yt_down.php", "chart_102_n2.png" }) { // the notes, or an image
			server.refuse(path, true);
			try {
				CloudActivity a = library(0);
				ExpandableListView l = list(a);
				tap(l, 0, 1, true);
				confirm();
				assertTrue(path, Host.waitFor(() -> Boolean.FALSE.equals(item(l, 0, 1).get("begindown")), 15000));
				assertTrue(needsDownload(l, 0, 1));
				a.findViewById(R.id.btnCloudNewest).performClick();
				assertEquals(View.VISIBLE, a.findViewById(R.id.imgCloudNewest).getVisibility());
			} finally {
				server.refuse(path, false);
			}
		}
	}
}
