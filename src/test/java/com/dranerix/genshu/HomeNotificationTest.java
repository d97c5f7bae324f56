/*
 * Checks GenshuNotificationService, which the home screen starts, as it polls notice_android.php
 * for the signed-in user and posts new notices as notifications. The main looper is paused, so
 * after() advances its clock to fire the service's timers, then waits on real threads until the
 * stub has logged the expected number of polls and every HttpUtils thread begun since has ended,
 * and finally idles the looper so the replies are handled. Per these tests, the first poll comes
 * 30 s after a start and later ones every 5 minutes.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dranerix.stubserver.StubServer;
import com.dranerix.utils.HttpUtils;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HomeNotificationTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
		// Clearing the stub's state makes the poll counts below start from zero.
		server.reset();
	}

	/** Opens the home and runs the service it starts. */
	static Intent serviceIntentFromHome() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GenshuNotificationService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void run(Intent intent) {
		// create then a single startCommand, as one start of the service.
		Robolectric.buildService(GenshuNotificationService.class, intent).create().startCommand(0, 1);
	}

	static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static List<Notification> shown() {
		return shadowOf(manager()).getAllNotifications();
	}

	int polls() {
		// Polls are counted from the stub's request log by path.
		return (int) server.requests().stream().filter(r -> r.contains("notice_android.php")).count();
	}

	/** Lets the clock run on, then waits until the service's posts have been answered and handled. */
	void after(Duration time, int polls) {
		// Takes the live request threads before the clock moves, so only requests begun by this
		// step are awaited.
		Set<Thread> before = http();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		assertTrue(Host.waitFor(() -> polls() == polls && httpDone(before), 10000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's request threads now running. */
	static Set<Thread> http() {
		Set<Thread> running = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof HttpUtils && t.isAlive()) running.add(t);
		}
		return running;
	}

	/** Whether every request thread begun since {@code before} has ended (and so sent its reply on). */
	static boolean httpDone(Set<Thread> before) {
		return before.containsAll(http());
	}

	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void homeStartsTheServiceThatTellsOfNewNotices() {
		server.addUser("nu", "pw");
		server.addNotice("nu", "first notice");
		MainActivityTest.signIn("nu", "pw");
		run(serviceIntentFromHome());
		// No poll within 29 s; the 30th second brings the first, which sends the user name as un
		// and posts one notification that opens MainActivity.
		after(Duration.ofSeconds(29), 0);
		after(Duration.ofSeconds(1), 1);
		assertEquals("nu", server.lastParams("notice_android.php").get("un"));
		assertEquals(1, shown().size());
		Notification n = shown().get(0);
		assertEquals("first notice", text(n));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Once cleared, a poll finding the same notice posts nothing; a new notice at the next
		// poll is posted.
		manager().cancelAll();
		after(Duration.ofMinutes(5), 2);
		assertEquals(0, shown().size());
		server.addNotice("nu", "second notice");
		after(Duration.ofMinutes(5), 3);
		assertEquals("second notice", text(shown().get(0)));
	}

	@Test
	public void serviceStartedTwicePollsOnceAndStopsPollingWhenDestroyed() {
		server.addUser("nu", "pw");
		MainActivityTest.signIn("nu", "pw");
		ServiceController<GenshuNotificationService> service = Robolectric.buildService(GenshuNotificationService.class,
				serviceIntentFromHome()).create().startCommand(0, 1).startCommand(0, 2);
		after(Duration.ofSeconds(30), 1);
		after(Duration.ofMinutes(5), 2);
		service.destroy();
		after(Duration.ofMinutes(10), 2);
	}

	@Test
	public void serviceAsksOnlyForASignedInUserAndRemembersTheLastNotice() {
		Intent intent = serviceIntentFromHome();
		run(intent);
		// With nobody signed in, 6 minutes pass without a poll; after sign-in the next 5-minute
		// tick polls.
		after(Duration.ofMinutes(6), 0);

		server.addUser("nu", "pw");
		server.addNotice("nu", "kept notice");
		MainActivityTest.signIn("nu", "pw");
		after(Duration.ofMinutes(5), 1);
		assertEquals("kept notice", text(shown().get(0)));
		manager().cancelAll();
		// a new instance, as after a restart, knows the text already shown
		run(intent);
		after(Duration.ofMinutes(5), 3);
		assertEquals(0, shown().size());
	}
}
