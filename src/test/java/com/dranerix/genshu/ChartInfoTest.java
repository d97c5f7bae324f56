/*
 * Tests of the info screen for chart 102, which setUp downloads from library category 0. open taps
 * the row and builds CloudInfoActivity from the started intent, which it keeps so a result can be
 * handed back to the library later. tapChart turns a point on the chart image into a tap on the
 * view. The tests cover notes shown on tap, closing the note panel by button and by Back, stepping
 * left and right past the call note, the call note's prompt, favorites saved and removed in the
 * database, one like per chart and its result in the library row, sharing, and the contact screen.
 */
package com.dranerix.genshu;

import static com.dranerix.genshu.ChartLibraryTest.alertText;
import static com.dranerix.genshu.ChartLibraryTest.confirm;
import static com.dranerix.genshu.ChartLibraryTest.count;
import static com.dranerix.genshu.ChartLibraryTest.item;
import static com.dranerix.genshu.ChartLibraryTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.dranerix.controls.ImageMultView;
import com.dranerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartInfoTest {

	private StubServer server;
	private CloudActivity library;
	private ExpandableListView l;
	/**
	 * Kept so the praise test can deliver the result for the same request intent the library
	 * started.
	 */
	private Intent opened;

	@Before
	public void setUp() {
		server = Host.start();
		library = ChartLibraryTest.library(0);
		l = list(library);
		ChartLibraryTest.download(l, 0, 1); // chart 102: three notes, the third a call note
	}

	/** Opens chart 102 from the library row, as a tap does. */
	private CloudInfoActivity open() {
		ChartLibraryTest.tap(l, 0, 1, false);
		opened = shadowOf(library).getNextStartedActivity();
		assertEquals(102, opened.getIntExtra("ChartID", 0));
		return Robolectric.buildActivity(CloudInfoActivity.class, opened).setup().get();
	}

	/** A finger's tap on the chart at a point of the chart image. */
	static void tapChart(Activity a, float x, float y) {
		ImageMultView img = (ImageMultView) a.findViewById(R.id.imgCloudChart);
		float[] p = { x, y };
		// The image matrix maps bitmap coordinates to view coordinates, so a point stays on the
		// same spot of the chart at any scale: at scale 0.5 with no offset, (400, 250) becomes
		// (200, 125).
		img.getImageMatrix().mapPoints(p);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 20 ms apart make a tap, not a drag.
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		img.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	static String page(Activity a) {
		// The HTML given in the last loadDataWithBaseURL call, which is how a note's text reaches
		// the web view.
		return shadowOf((WebView) a.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
	}

	static View panel(Activity a) {
		return a.findViewById(R.id.viewCloudMessage);
	}

	@Test
	public void tapOnANoteShowsItsHtml() {
		CloudInfoActivity a = open();
		BitmapDrawable d = (BitmapDrawable) ((ImageMultView) a.findViewById(R.id.imgCloudChart)).getDrawable();
		// The info screen shows the full 800-pixel chart.
		assertEquals(800, d.getBitmap().getWidth());
		assertEquals(View.GONE, panel(a).getVisibility());
		tapChart(a, 10, 10); // outside every note
		assertEquals(View.GONE, panel(a).getVisibility());
		tapChart(a, 400, 250); // the second note
		assertEquals(View.VISIBLE, panel(a).getVisibility());
		String chartDir = ChartLibraryTest.chartDir().getPath();
		// page(a) is the failure message, so a mismatch prints the HTML; the note's image must
		// point into the chart folder.
		assertTrue(page(a), page(a).contains("虚链路穿过非骨干区域")
				&& page(a).contains("<img src=\"file://" + chartDir + "/chart_102_n2.png\">"));
		a.findViewById(R.id.btnCloudToolBarClose).performClick();
		assertEquals(View.GONE, panel(a).getVisibility());
		tapChart(a, 100, 100);
		assertTrue(page(a).contains("区域 0 是骨干区域"));
		// The first Back only closes the open panel, and the activity keeps running.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel(a).getVisibility());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// Nothing changed, so leaving reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void leftAndRightWrapAndStepOverTheCallNote() {
		CloudInfoActivity a = open();
		tapChart(a, 100, 100); // note 1
		a.findViewById(R.id.btnCloudDetailRight).performClick();
		assertTrue(page(a).contains("虚链路"));
		// Chart 102 has three notes and the third is a call note, so stepping right from note 2
		// skips note 3 and wraps to note 1.
		a.findViewById(R.id.btnCloudDetailRight).performClick(); // over the call note to note 1
		assertTrue(page(a).contains("区域 0 是骨干区域"));
		// Stepping left from note 1 wraps to note 3, which is skipped, landing on note 2.
		a.findViewById(R.id.btnCloudDetailLeft).performClick(); // wraps, over the call note to note 2
		assertTrue(page(a).contains("虚链路"));
		a.findViewById(R.id.btnCloudDetailLeft).performClick();
		assertTrue(page(a).contains("区域 0 是骨干区域"));
	}

	@Test
	public void callNoteAsksThenCalls() {
		CloudInfoActivity a = open();
		// This point lies in the call note, which asks for confirmation instead of opening the
		// panel.
		tapChart(a, 650, 500);
		assertEquals(a.getString(R.string.alert_call_help), alertText());
		assertEquals(View.GONE, panel(a).getVisibility());
		// Accepting the prompt starts an ACTION_CALL intent with a tel: URI.
		confirm();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4005550100", call.getDataString());
	}

	@Test
	public void favoriteSavesAndRemoves() {
		CloudInfoActivity a = open();
		a.findViewById(R.id.btnCloudToolFavorites).performClick();
		assertEquals(a.getString(R.string.alert_favorites_successful), alertText());
		assertEquals(1, count("select count(*) from favorites where chart_id=102"));
		// With the chart saved, clicking the favorites area removes it again.
		a.findViewById(R.id.viewCloudToolFavorites).performClick();
		assertEquals(a.getString(R.string.alert_unfavorites_successful), alertText());
		assertEquals(0, count("select count(*) from favorites where chart_id=102"));
	}

	@Test
	public void praiseOncePerChartForASignedInUser() {
		CloudInfoActivity a = open();
		int before = server.likes(102);
		a.findViewById(R.id.btnCloudToolPraise).performClick();
		assertEquals("用户尚未登录！", ShadowToast.getTextOfLatestToast());
		// Signed out, a like is refused locally, and no row reaches the zan table.
		assertEquals(0, count("select count(*) from zan"));
		MainActivityTest.signIn("test", "test123");
		a.findViewById(R.id.btnCloudToolPraise).performClick();
		assertTrue(Host.waitFor(() -> server.likes(102) == before + 1, 10000));
		assertTrue(Host.waitFor(() -> a.getString(R.string.alert_praise_successful).equals(alertText()), 10000));
		// The server receives the signed-in user's name with the like.
		assertEquals("test", server.lastParams("count_zan.php").get("un"));
		a.findViewById(R.id.viewCloudToolPraise).performClick();
		// A second like is stopped by the stored record, and the server count stays at before + 1.
		assertEquals(a.getString(R.string.alert_have_praise), alertText());
		assertEquals(before + 1, server.likes(102));
		// Back leaves with RESULT_OK, and the library adds the like to the row
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Robolectric does not route results between activities built separately, so the result is
		// handed to the library by hand.
		shadowOf(library).receiveResult(opened, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		// The library's row for chart 102 then shows 20 likes.
		assertEquals(20, item(l, 0, 1).get("chart_zan"));
	}

	@Test
	public void shareHandsTheTextToAnInstalledApp() {
		CloudInfoActivity a = open();
		a.findViewById(R.id.btnCloudToolShare).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.alert_share_info), started.getStringExtra("ShareInfo"));
		BottomPopupActivity popup = Robolectric.buildActivity(BottomPopupActivity.class, started).setup().get();
		popup.findViewById(R.id.btnWeibo).performClick();
		// With no app installed for the share target, the popup shows a toast and finishes.
		assertEquals("需要分享的应用未安装！", ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isFinishing());
		// Registers a package with one activity so the package manager can resolve the share
		// target.
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.sina.weibo";
		info.name = "com.sina.weibo.EditActivity";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = info.packageName;
		pkg.applicationInfo = info.applicationInfo;
		pkg.activities = new ActivityInfo[] { info };
		shadowOf(popup.getPackageManager()).installPackage(pkg);
		// A fresh popup is built because the first one finished.
		popup = Robolectric.buildActivity(BottomPopupActivity.class, started).setup().get();
		popup.findViewById(R.id.btnWeibo).performClick();
		Intent send = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.sina.weibo.EditActivity", send.getComponent().getClassName());
		assertEquals(a.getString(R.string.alert_share_info), send.getStringExtra(Intent.EXTRA_TEXT));
		// contact opens the ask screen for this chart
		a.findViewById(R.id.btnCloudToolContact).performClick();
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertNotNull(ask);
		assertEquals(ContactGenshuActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(102, ask.getIntExtra("ChartID", 0));
	}
}
