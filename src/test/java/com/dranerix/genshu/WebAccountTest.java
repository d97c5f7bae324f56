/*
 * Robolectric tests of sign-in storage through the web page's UserInfo bridge, the About screen's
 * update check and links, and the Feedback form. Each test starts the StubServer through Host and
 * resets it, then sets server data such as the latest version. It triggers the screen, reads the
 * resulting alert with the alert helper, and uses confirm to press its button and let the
 * follow-up run. Screens are reached either from the home grid through WebPagesTest helpers or by
 * building the activity directly.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.dranerix.stubserver.StubServer;
import com.dranerix.utils.UserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in's UserInfo bridge, About (update check, Friend, Write) and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class WebAccountTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
		// Resets the server, so versions and feedback left by an earlier test do not leak into
		// this one.
		server.reset();
	}

	@Test
	public void loginBridgeStoresTheUserAndDeletingSignsOut() throws Exception {
		// Opens the sign-in screen from the home grid, then calls the bridge method as the page's
		// script would.
		Activity a = WebPagesTest.fromHome(R.id.imgBtnSignin);
		((UserInfo) shadowOf(WebPagesTest.web(a)).getJavascriptInterface("UserInfo")).saveUserInfo("genshu", "it's");
		SharedPreferences prefs = a.getSharedPreferences("User_Info", 0);
		assertEquals("genshu", prefs.getString("UserName", ""));
		assertEquals("it's", prefs.getString("UserPsw", ""));
		File js = new File(Environment.getExternalStorageDirectory(), "genshu/books/html/userinfo.js");
		// The password's apostrophe is escaped in the script file, so "it's" becomes it\'s inside
		// the single-quoted JavaScript string.
		assertEquals("var userinfo='genshu,it\\'s';", new String(Files.readAllBytes(js.toPath()), StandardCharsets.UTF_8));
		// Saving the user also sends a broadcast with the login action, and then closes the
		// sign-in screen.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.endy.genshu.system.needlogin".equals(i.getAction())));
		assertTrue(a.isFinishing());

		// Once a user is saved, a new sign-in screen shows the change-password page.
		a = Robolectric.buildActivity(SigninActivity.class).setup().get();
		WebPagesTest.shows(a, "chpwd.html");
		((UserInfo) shadowOf(WebPagesTest.web(a)).getJavascriptInterface("UserInfo")).delUserInfo();
		// delUserInfo clears the stored name and deletes the script file, so the next sign-in
		// screen goes back to the login page.
		assertEquals("", prefs.getString("UserName", ""));
		assertFalse(js.exists());
		a = Robolectric.buildActivity(SigninActivity.class).setup().get();
		WebPagesTest.shows(a, "login.html");
	}

	/** Waits for the newest alert (other than the one given) and returns its text. */
	static String alert(AlertDialog before) {
		// Passing null accepts any alert. Passing an earlier dialog waits until a newer one
		// appears, so a stale dialog's text is not read twice.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.txtAlertContent))
				.getText().toString();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btnAlertConfirm).performClick();
		// The condition never holds, so this runs the looper for 50 ms to let the confirm's
		// follow-up work run.
		Host.waitFor(() -> false, 50);
	}

	@Test
	public void aboutChecksForAnUpdateAndOpensFriendAndWrite() throws Exception {
		Activity a = WebPagesTest.fromHome(R.id.imgBtnBirth);
		// Registers a browser before the check, so confirming the update has an activity to
		// resolve to.
		browser(a, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
		// Version 2 is reported, and the screen asks whether to update. Confirming opens
		// ACTION_VIEW on the download address in the registered browser package.
		server.setLatestVersion(2, "http://203.0.113.16/genshu/download/genshu-2.apk");
		a.findViewById(R.id.txtUpdate).performClick();
		assertEquals(a.getString(R.string.alert_about_needupdate), alert(null));
		confirm();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://203.0.113.16/genshu/download/genshu-2.apk"), browser.getData());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());

		// Friend opens FriendActivity showing friend.html, and Write opens FeedbackActivity.
		a.findViewById(R.id.txtFriend).performClick();
		Intent friend = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), friend.getComponent().getClassName());
		Activity f = Robolectric.buildActivity(FriendActivity.class, friend).setup().get();
		WebPagesTest.shows(f, "friend.html");
		a.findViewById(R.id.txtWrite).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Installs a browser that views http addresses. */
	static void browser(Activity a, ComponentName browser) {
		// Adds the activity and a VIEW filter with the DEFAULT category and the http scheme, so
		// package manager queries for an http view intent find it.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	@Test
	public void aboutUpdateOpensAnotherBrowserWhereTheStockOneIsMissing() {
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		browser(a, new ComponentName("org.example.browser", "org.example.browser.Browser"));
		// With activity checks on, a start that no activity resolves fails. The update must
		// therefore reach the other registered browser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		server.setLatestVersion(2, "http://203.0.113.16/genshu/download/genshu-2.apk");
		a.findViewById(R.id.txtUpdate).performClick();
		alert(null);
		confirm();
		assertEquals(Uri.parse("http://203.0.113.16/genshu/download/genshu-2.apk"), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void aboutSaysNoUpdateOrThatTheCheckFailed() {
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// A reported version of 1 gives the no-update alert.
		server.setLatestVersion(1, "http://203.0.113.16/genshu/download/genshu.apk");
		a.findViewById(R.id.txtUpdate).performClick();
		assertEquals(a.getString(R.string.alert_about_noupdate), alert(null));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		// Version 0 with an empty address gives the check-failed alert. Passing the first dialog
		// makes the helper wait for this new one.
		server.setLatestVersion(0, "");
		a.findViewById(R.id.txtUpdate).performClick();
		assertEquals(a.getString(R.string.alert_about_checkupdatefail), alert(first));
	}

	@Test
	public void feedbackChecksItsFieldsThenPostsAndShowsTheResult() {
		Activity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText email = (EditText) a.findViewById(R.id.edtEmail);
		EditText message = (EditText) a.findViewById(R.id.edtMessage);
		// A malformed address is refused first.
		email.setText("not-an-email");
		message.setText("很好用");
		a.findViewById(R.id.btnTitleRight).performClick();
		assertEquals(a.getString(R.string.alert_email_wrong), alert(null));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		email.setText("reader@example.com");
		// A message of spaces counts as empty. Neither refusal posts anything to the server.
		message.setText("  ");
		a.findViewById(R.id.btnTitleRight).performClick();
		assertEquals(a.getString(R.string.alert_feedback_notext_message), alert(last));
		last = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		assertTrue(server.feedback().isEmpty());

		message.setText("很好用");
		a.findViewById(R.id.btnTitleRight).performClick();
		// With both fields valid, the post succeeds. The server records the address under "email"
		// and the text under "cnt".
		assertEquals(a.getString(R.string.alert_feedback_success), alert(last));
		assertEquals("reader@example.com", server.feedback().get(0).get("email"));
		assertEquals("很好用", server.feedback().get(0).get("cnt"));
	}
}
