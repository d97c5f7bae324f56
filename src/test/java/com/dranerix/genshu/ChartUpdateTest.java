/*
 * Tests CloudUpdateActivity, the update screen opened from menu entry 10 of the library. It asks
 * the server how many charts each type has, then starts DownloadActivity runs one after another
 * for the chosen zips. setUp leaves the library's controller paused and stopped so a test can
 * later restart it and see its rows read again. runNextDownload acts for the system: it builds the
 * DownloadActivity the update screen started, waits for it to finish and passes its result back
 * through receiveResult, which lets the update screen start the next download or stop.
 */
package com.dranerix.genshu;

import static com.dranerix.genshu.ChartLibraryTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranerix.stubserver.StubServer;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartUpdateTest {

	private StubServer server;
	private CloudUpdateActivity a;
	/**
	 * Kept as a controller rather than an activity so a test can drive its lifecycle back to
	 * resumed.
	 */
	private ActivityController<CloudActivity> library;

	@Before
	public void setUp() {
		server = Host.start();
		library = Robolectric.buildActivity(CloudActivity.class).setup();
		ListView menu = (ListView) library.get().findViewById(R.id.lstLeftPanel);
		menu.performItemClick(menu.getAdapter().getView(10, null, menu), 10, 10);
		// Pausing and stopping mimic leaving the library for the update screen.
		library.pause().stop();
		a = Robolectric.buildActivity(CloudUpdateActivity.class, shadowOf(library.get()).getNextStartedActivity()).setup().get();
	}

	/** Runs the download screen that the update screen started, and hands its result back. */
	private String runNextDownload() {
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
		DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, started).setup().get();
		// Up to 20 s for the download to end and the screen to finish itself.
		assertTrue(Host.waitFor(d::isFinishing, 20000));
		shadowOf(a).receiveResult(started, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// Joins url and filename with a space so a test can check both in one string.
		return started.getStringExtra("url") + " " + started.getStringExtra("filename");
	}

	/** The stand-in's charts of a type, and their notes. */
	private int[] onServer(int type1) {
		// Counts the server's charts of type1 and their notes by matching chart_id strings;
		// returns {charts, notes}, e.g. {4, 9} for four charts carrying nine notes.
		int charts = 0, notes = 0;
		for (Map<String, String> c : server.rows("chart")) {
			if (!c.get("type1_id").equals(String.valueOf(type1))) continue;
			charts++;
			for (Map<String, String> n : server.rows("note")) if (n.get("chart_id").equals(c.get("chart_id"))) notes++;
		}
		return new int[] { charts, notes };
	}

	@Test
	public void updateAllReplacesChartsAndSavesEveryNote() {
		TextView num = (TextView) a.findViewById(R.id.txtCurNum0);
		int n = onServer(1)[0];
		// The count per type arrives in the background; the needed size is 433 KB per chart, so 4
		// charts show 1732 KB.
		assertTrue(Host.waitFor(() -> (n + "张").equals(num.getText().toString()), 10000));
		assertEquals(n * 433 + " KB", ((TextView) a.findViewById(R.id.txtNeedSize0)).getText().toString());
		assertEquals(onServer(4)[0] + "张", ((TextView) a.findViewById(R.id.txtCurNum3)).getText().toString());
		assertEquals(onServer(10)[0] + "张", ((TextView) a.findViewById(R.id.txtCurNum9)).getText().toString());
		// The count request sends type1_num as ten comma-separated values, all 4 here.
		assertEquals("4,4,4,4,4,4,4,4,4,4", server.lastParams("yt_update_num.php").get("type1_num"));
		// Update all fetches ytdata.zip first, then the full chart zip saved as ytall.zip, and
		// starts nothing after.
		a.findViewById(R.id.btnUpdateAll).performClick();
		assertEquals("http://203.0.113.16/genshu/ytdata.zip ytdata.zip", runNextDownload());
		assertEquals("http://charts.example/pub/charts/chart.zip ytall.zip", runNextDownload());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Afterwards the local chart and note tables match the server's, each chart_file exists
		// under the chart directory, and the screen stays open.
		assertTrue(Host.waitFor(() -> count("select count(*) from chart") == server.rows("chart").size(), 10000));
		assertEquals(server.rows("note").size(), count("select count(*) from note"));
		for (Map<String, String> c : server.rows("chart")) {
			assertTrue(new File(ChartLibraryTest.chartDir(), c.get("chart_file")).isFile());
		}
		assertFalse(a.isFinishing());
		// Back on the library: its rows are read again, so the charts whose notes came in lose the arrow
		library.restart().start().resume();
		ExpandableListView l = ChartLibraryTest.list(library.get());
		assertFalse(ChartLibraryTest.needsDownload(l, 0, 0));
		assertEquals(View.VISIBLE, ChartLibraryTest.row(l, 0, 0).findViewById(R.id.imgCloudChart).getVisibility());
	}

	@Test
	public void updatePartDownloadsTheCheckedTypes() {
		((CheckBox) a.findViewById(R.id.txtNeed1)).setChecked(true);
		((CheckBox) a.findViewById(R.id.txtNeed2)).setChecked(true);
		// Boxes 1 and 2 select types 2 and 3, so the part update fetches ytdata.zip, yt2.zip and
		// yt3.zip, and the stored notes equal those two types' notes only.
		a.findViewById(R.id.btnUpdatePart).performClick();
		assertEquals("http://203.0.113.16/genshu/ytdata.zip ytdata.zip", runNextDownload());
		assertEquals("http://charts.example/pub/charts/yt2.zip yt2.zip", runNextDownload());
		assertEquals("http://charts.example/pub/charts/yt3.zip yt3.zip", runNextDownload());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(onServer(2)[1] + onServer(3)[1], count("select count(*) from note"));
	}

	@Test
	public void aFailedDownloadClosesTheScreen() throws Exception {
		a.findViewById(R.id.btnUpdateAll).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		// The intent is taken first and the local chart table allowed to match the server's before
		// ytdata.zip is refused.
		assertTrue(Host.waitFor(() -> count("select count(*) from chart") == server.rows("chart").size(), 10000));
		server.refuse("ytdata.zip", true);
		DownloadActivity d;
		try {
			d = Robolectric.buildActivity(DownloadActivity.class, started).setup().get();
			// A refused zip gives a long toast; backing out returns RESULT_CANCELED, and receiving
			// that finishes the update screen without starting another download.
			assertTrue(Host.waitFor(() -> "网络访问不正确，请确认网络连接。".equals(ShadowToast.getTextOfLatestToast()), 20000));
			assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		} finally {
			server.refuse("ytdata.zip", false);
		}
		d.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		shadowOf(a).receiveResult(started, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aDownloadBrokenOffClosesItsDialogAndScreen() {
		a.findViewById(R.id.btnUpdateAll).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		// With the transfer cut, the download screen dismisses its dialog and finishes cancelled
		// on its own.
		server.cut("ytdata.zip", true);
		try {
			DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, started).setup().get();
			assertTrue(Host.waitFor(d::isFinishing, 20000));
			assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		} finally {
			server.cut("ytdata.zip", false);
		}
	}
}
