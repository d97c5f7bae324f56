/*
 * Tests of the favorites screen. setUp writes two favorite rows, for charts 201 and 101, straight
 * into the app database through DBHelper, then opens the screen with the home screen's bookmark
 * button. One test checks the listed charts, opening one, and deleting both in edit mode; the
 * other checks that the remaining tabs load a local login page when signed out and the user's
 * lists after sign-in.
 */
package com.dranerix.genshu;

import static com.dranerix.genshu.ChartLibraryTest.count;
import static com.dranerix.genshu.ChartLibraryTest.item;
import static com.dranerix.genshu.ChartLibraryTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.dranerix.utils.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartFavoritesTest {

	private FavoritesActivity a;

	@Before
	public void setUp() {
		Host.start();
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// Inserted with 201 first, yet the assertions below find chart 101 at row 0 and chart 201
		// at row 1, so the list does not follow insertion order.
		for (int id : new int[] { 201, 101 }) {
			ContentValues cv = new ContentValues();
			cv.put("chart_id", id);
			cv.put("fav_id", id);
			db.insert(cv, "favorites");
		}
		// Closing releases this helper's connection before the activity opens the database itself.
		db.close();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.imgBtnBookmark).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		a = Robolectric.buildActivity(FavoritesActivity.class, started).setup().get();
	}

	private void click(ExpandableListView l, int c) {
		// performItemClick takes flat positions, where the group header takes a slot, so child c
		// of group 0 is converted first.
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)), 0);
	}

	@Test
	public void listsFavoritesAndDeletesInEditMode() {
		ExpandableListView l = list(a);
		assertEquals(2, l.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("核心路由器双机热备拓扑图", item(l, 0, 0).get("chart_name"));
		assertEquals("核心交换机堆叠组网图", item(l, 0, 1).get("chart_name"));
		click(l, 1);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(CloudInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(201, info.getIntExtra("ChartID", 0));
		// In edit mode a click deletes the row instead of opening the chart.
		a.findViewById(R.id.btnTitleRight).performClick(); // edit
		click(l, 0);
		assertEquals(0, count("select count(*) from favorites where chart_id=101"));
		assertEquals("核心交换机堆叠组网图", item(l, 0, 0).get("chart_name"));
		click(l, 0);
		assertEquals(0, count("select count(*) from favorites"));
		// Removing the last favorite hides the chart list view.
		assertEquals(View.GONE, a.findViewById(R.id.viewCloudItem).getVisibility());
	}

	@Test
	public void otherTabsLoadTheUsersListsOrTheLoginPage() {
		WebView web = (WebView) a.findViewById(R.id.webViewDetail);
		a.findViewById(R.id.btnCloudNewest).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewAdviceItem).getVisibility());
		// Signed out, the tab shows the bundled login page.
		assertEquals("file:///android_asset/func_html/login.html", shadowOf(web).getLastLoadedUrl());
		MainActivityTest.signIn("test", "test123");
		a.findViewById(R.id.btnCloudBest).performClick();
		String url = "http://203.0.113.10/genshu/zhg_list_sc.php?un=test&pwd=test123";
		// The list URLs are loaded after a background step, so the test waits for them.
		assertTrue(Host.waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 10000));
		a.findViewById(R.id.btnCloudNewest).performClick();
		String url2 = "http://203.0.113.10/genshu/ml_list_sc.php?un=test&pwd=test123";
		assertTrue(Host.waitFor(() -> url2.equals(shadowOf(web).getLastLoadedUrl()), 10000));
		a.findViewById(R.id.btnCloudNormal).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewCloudItem).getVisibility());
	}
}
