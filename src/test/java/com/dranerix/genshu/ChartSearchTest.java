/*
 * Exercises CloudSearchActivity, reached from the library's title-right button, against the same
 * stub server, reusing ChartLibraryTest's list, item, alert and confirm helpers. setUp builds the
 * library on category 0, clicks that button and builds the search screen from the intent it
 * started. Results appear as children of group 0 in the screen's expandable list, and names()
 * flattens their chart names into one string for comparison.
 */
package com.dranerix.genshu;

import static com.dranerix.genshu.ChartLibraryTest.alertText;
import static com.dranerix.genshu.ChartLibraryTest.confirm;
import static com.dranerix.genshu.ChartLibraryTest.item;
import static com.dranerix.genshu.ChartLibraryTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dranerix.stubserver.StubServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartSearchTest {

	private StubServer server;
	/**
	 * The search screen under test, built again before each test.
	 */
	private CloudSearchActivity a;

	@Before
	public void setUp() {
		server = Host.start();
		CloudActivity library = ChartLibraryTest.library(0);
		library.findViewById(R.id.btnTitleRight).performClick();
		Intent started = shadowOf(library).getNextStartedActivity();
		a = Robolectric.buildActivity(CloudSearchActivity.class, started).setup().get();
	}

	private String names() {
		ExpandableListView l = list(a);
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(0); c++) {
			// Each name is followed by '|', so no result gives "" and one result gives "name|".
			sb.append(item(l, 0, c).get("chart_name")).append('|');
		}
		return sb.toString();
	}

	@Test
	public void quickButtonsAndTypedTextSearch() {
		// Twelve quick buttons; a click on each searches for that button's own text.
		int[] ids = { R.id.btnCloudRect1, R.id.btnCloudRect2, R.id.btnCloudRect3, R.id.btnCloudRect4, R.id.btnCloudRect5,
				R.id.btnCloudRect6, R.id.btnCloudRect7, R.id.btnCloudRect8, R.id.btnCloudRect9, R.id.btnCloudRect10,
				R.id.btnCloudRect11, R.id.btnCloudRect12 };
		Set<String> seen = new HashSet<String>();
		for (int id : ids) {
			Button b = (Button) a.findViewById(id);
			b.performClick();
			String found = names();
			// A button with no results splits to one empty name, which fails contains, so each
			// button must find something; seen.add fails on a repeated list, so no two buttons may
			// give the same results.
			for (String name : found.split("\\|")) assertTrue(b.getText() + ": " + name, name.contains(b.getText()));
			assertTrue(seen.add(found));
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewFrameLayoutsearch).getVisibility());
		EditText edit = (EditText) a.findViewById(R.id.edtCloudSearch);
		// Typing shows the clear icon, and the title-right button then searches for the typed
		// text.
		edit.setText("交换机");
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgDeleteText).getVisibility());
		a.findViewById(R.id.btnTitleRight).performClick();
		assertEquals("核心交换机堆叠组网图|核心交换机VLAN规划图|楼层接入交换机连接图|汇聚交换机链路聚合连接图|", names());
		// Clearing empties the field, hides the icon and brings back the quick-button layout while
		// hiding the results frame.
		a.findViewById(R.id.imgDeleteText).performClick();
		assertEquals("", edit.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.imgDeleteText).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutCloudSearch).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.viewFrameLayoutsearch).getVisibility());
	}

	@Test
	public void emptyTextAndNoMatchShowTheirAlertsAndNoMatchEmptiesTheList() {
		EditText edit = (EditText) a.findViewById(R.id.edtCloudSearch);
		// Text of spaces only counts as empty and shows the no-content alert.
		edit.setText("  ");
		a.findViewById(R.id.btnTitleRight).performClick();
		assertEquals(a.getString(R.string.search_text_nocontent), alertText());
		edit.setText("没有这种图");
		a.findViewById(R.id.btnTitleRight).performClick();
		assertEquals(a.getString(R.string.search_text_notfound), alertText());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutCloudSearch).getVisibility());
		edit.setText("BGP");
		a.findViewById(R.id.btnTitleRight).performClick();
		ChartLibraryTest.idle(50);
		// A no-match that follows a match must also empty the list behind the alert.
		edit.setText("没有这种图");
		a.findViewById(R.id.btnTitleRight).performClick();
		assertEquals(a.getString(R.string.search_text_notfound), alertText());
		// the list behind the alert lays out again with no rows
		ChartLibraryTest.idle(50);
		assertEquals("", names());
		// getChildCount counts laid-out views: the group header alone when there are no rows, and
		// the header plus one row for the single BGP result.
		assertEquals(1, list(a).getChildCount()); // the unnamed group alone
		edit.setText("BGP");
		a.findViewById(R.id.btnTitleRight).performClick();
		ChartLibraryTest.idle(50);
		assertEquals("BGP多出口路由选择示意图|", names());
		assertEquals(2, list(a).getChildCount());
	}

	@Test
	public void aResultDownloadsThenOpens() {
		((EditText) a.findViewById(R.id.edtCloudSearch)).setText("BGP");
		a.findViewById(R.id.btnTitleRight).performClick();
		ExpandableListView l = list(a);
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		// An undownloaded result asks to download, quoting its size, just as the library does;
		// once downloaded, the same click opens CloudInfoActivity.
		l.performItemClick(null, flat, 0);
		assertEquals("该云图的详细资料需要下载（约1.0M），是否现在下载？", alertText());
		confirm();
		assertTrue(Host.waitFor(() -> !(Boolean) item(l, 0, 0).get("chart_needdownload"), 15000));
		// The request log must hold the POST of chart_id 104 to yt_down.php.
		assertTrue(server.requests().toString().contains("POST 203.0.113.10 /genshu/yt_down.php chart_id=104"));
		assertEquals(2, ChartLibraryTest.count("select count(*) from note where chart_id=104"));
		l.performItemClick(null, flat, 0);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(CloudInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(104, info.getIntExtra("ChartID", 0));
		assertEquals("chart_104.png", info.getStringExtra("ImageName"));
	}

	@Test
	public void downloadsWithNestedIdsEndRightAfterASearchFindingNothing() {
		ChartLibraryTest.addChart10(server);
		try {
			EditText edit = (EditText) a.findViewById(R.id.edtCloudSearch);
			edit.setText("BGP");
			a.findViewById(R.id.btnTitleRight).performClick();
			ExpandableListView l = list(a);
			// Child 1 is chart 104 and child 0 is chart 10; a search that finds nothing then runs
			// while both downloads are pending, and both must still store their notes.
			for (int c : new int[] { 1, 0 }) { // 104, then 10 while 104 is pending
				l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)), 0);
				confirm();
			}
			edit.setText("没有这种图");
			a.findViewById(R.id.btnTitleRight).performClick();
			assertTrue(Host.waitFor(() -> ChartLibraryTest.count("select count(*) from note where chart_id=10") == 1
					&& ChartLibraryTest.count("select count(*) from note where chart_id=104") == 2, 15000));
		} finally {
			server.reset();
		}
	}
}
