/*
 * Tests of the ask screen for a chart. setUp opens library category 0, downloads the second row's
 * chart (102), opens its info screen, taps contact and builds ContactGenshuActivity from the
 * started intent. send types a message and presses the title bar's right button. The tests check
 * the image, name and score shown, the score's response to the rating, the fields of a posted
 * question, and the empty, signed-out and refused cases.
 */
package com.dranerix.genshu;

import static com.dranerix.genshu.ChartLibraryTest.alertText;
import static com.dranerix.genshu.ChartLibraryTest.list;
import static com.dranerix.genshu.ChartLibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.dranerix.stubserver.StubServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartAskTest {

	private StubServer server;
	private ContactGenshuActivity a;
	private View root;

	@Before
	public void setUp() {
		server = Host.start();
		CloudActivity library = ChartLibraryTest.library(0);
		ExpandableListView l = list(library);
		ChartLibraryTest.download(l, 0, 1);
		ChartLibraryTest.tap(l, 0, 1, false);
		CloudInfoActivity info = Robolectric.buildActivity(CloudInfoActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		info.findViewById(R.id.btnCloudToolContact).performClick();
		Intent ask = shadowOf(info).getNextStartedActivity();
		a = Robolectric.buildActivity(ContactGenshuActivity.class, ask).setup().get();
		root = a.findViewById(android.R.id.content);
	}

	private void send(String message) {
		((EditText) a.findViewById(R.id.edtMessage)).setText(message);
		a.findViewById(R.id.btnTitleRight).performClick();
	}

	@Test
	public void askPostsTheQuestionWithTheRating() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imgCloudChart)).getDrawable();
		// A 120-pixel-wide bitmap, a small copy of the 800-pixel chart image the info screen
		// shows.
		assertEquals(120, d.getBitmap().getWidth());
		assertEquals("核心路由器OSPF多区域组网图", text(root, R.id.txtCloudMessage));
		assertEquals("8.0分", text(root, R.id.txtChartScore));
		((RatingBar) a.findViewById(R.id.ratingCloudBar)).setRating(2.5f);
		// The shown score is twice the star rating: 2.5 stars gives "5.0分".
		assertEquals("5.0分", text(root, R.id.txtChartScore));
		MainActivityTest.signIn("test", "test123");
		// Questions are appended, so the new one is found at the old size as its index.
		int before = server.questions().size();
		send("虚链路怎么配？");
		assertTrue(Host.waitFor(() -> a.getString(R.string.alert_feedback_success).equals(alertText()), 10000));
		Map<String, String> q = server.questions().get(before);
		// Joining the four fields into one string makes a mismatch print all of them; count_fen
		// carries the raw rating 2.5, not the shown score.
		assertEquals("102|test|2.5|虚链路怎么配？", q.get("chart_id") + "|" + q.get("un") + "|" + q.get("count_fen") + "|" + q.get("cnt"));
	}

	@Test
	public void emptySignedOutAndRefusedQuestions() {
		// A message of spaces counts as empty and is refused before sign-in is checked.
		send("  ");
		assertEquals(a.getString(R.string.alert_feedback_notext_message), alertText());
		send("问题");
		assertEquals("用户尚未登录！", ShadowToast.getTextOfLatestToast());
		MainActivityTest.signIn("test", "wrong");
		server.clearRequests();
		send("问题");
		assertTrue(Host.waitFor(() -> a.getString(R.string.alert_feedback_fail).equals(alertText()), 10000));
		// Exactly one request: the wrong password is rejected by the server's answer to the
		// question itself.
		assertEquals(1, server.requests().size());
	}
}
