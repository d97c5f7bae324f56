/*
 * Robolectric tests of the home's grid wiring and its two count badges for the signed-in user.
 * Each test first starts the StubServer through Host. The badge tests fill it with a user's
 * notices and letters, write the sign-in preferences, launch MainActivity, and poll with
 * Host.waitFor while the app's threads fetch the counts.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dranerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
	}

	/** Signs a user in as the login page's bridge stores it. */
	static void signIn(String name, String pwd) {
		// Uses the same preference file and keys the sign-in code reads. commit writes
		// synchronously, so the values exist before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("User_Info", 0).edit().putString("UserName", name)
				.putString("UserPsw", pwd).commit();
	}

	@Test
	public void homeShowsItsGrid() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] ids = { R.id.imgBtnDevice, R.id.imgBtnCloud, R.id.imgBtnAdvice, R.id.imgBtnBookmark, R.id.imgBtnBookStore,
				R.id.imgBtnSignin, R.id.imgBtnLetter, R.id.imgBtnConfig, R.id.imgBtnBirth };
		for (int id : ids) {
			View button = activity.findViewById(id);
			assertNotNull(button);
			assertTrue(button.hasOnClickListeners());
		}
	}

	@Test
	public void badgesShowTheSignedInUsersCounts() {
		// The server gets two notices and one letter for this user, so the badges should read "2"
		// and "1".
		server.addUser("badge", "pw");
		server.addNotice("badge", "n1");
		server.addNotice("badge", "n2");
		server.addLetter("badge", "l1", true);
		signIn("badge", "pw");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView notices = (TextView) activity.findViewById(R.id.txtNotificationNumber);
		final TextView letters = (TextView) activity.findViewById(R.id.txtLetterNumber);
		// Polls for up to 10 s, since the badges become visible only after the counts arrive from
		// the server.
		assertTrue(Host.waitFor(() -> notices.getVisibility() == View.VISIBLE && letters.getVisibility() == View.VISIBLE, 10000));
		assertEquals("2", notices.getText().toString());
		assertEquals("1", letters.getText().toString());
	}

	@Test
	public void badgesStayHiddenForAUserWithNone() {
		server.addUser("quiet", "pw");
		signIn("quiet", "pw");
		// Clears recorded requests, so the check below sees only the requests made by this launch.
		server.clearRequests();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Host.waitFor(() -> server.requests().toString().contains("msg_num.php"), 10000));
		// The condition never holds, so this runs the looper for the full 300 ms after the count
		// request. The reply gets handled before the badges are checked to be still hidden.
		Host.waitFor(() -> false, 300);
		assertEquals(View.GONE, activity.findViewById(R.id.txtNotificationNumber).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.txtLetterNumber).getVisibility());
	}
}
