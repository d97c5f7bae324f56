/*
 * Robolectric tests that drive the home screen of MainActivity: the splash picture and its taps,
 * the splash closing by itself, the icon grid, the banner pager and its dots, the bottom bar, the
 * left sliding menu, and the quit and no-card dialogs. The static helpers build the activity and
 * run the main looper, send made-up touches through the sliding menu at the root, and read which
 * activity was started next. Tests that depend on app threads use Host.waitFor, which runs the
 * looper while it polls against real time, because those threads do not follow the looper's clock.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranerix.controls.slidingui.SlidingMenu;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() {
		// Host.start sets external storage to mounted before each test, and
		// withoutACardTheHomeSaysSoAndCloses changes it to removed; the other tests expect the
		// card to be present.
		Host.start().reset();
	}

	static MainActivity home() {
		// setup takes the activity through create, start and resume. Running the main looper
		// afterwards makes work posted during start-up happen before any assertion.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no pointer metadata. The event is
		// recycled only after dispatch has returned.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A finger down at (x, y) and up dx further, through the screen's root (the sliding menu). */
	static void tap(MainActivity main, float x, float y, float dx) {
		// Touches go to the sliding menu rather than the splash view, so they pass through the
		// same dispatch a real finger would. A non-zero dx makes the up land away from the down,
		// so the tap is not still.
		touch(main.getSlidingMenu(), MotionEvent.ACTION_DOWN, x, y);
		touch(main.getSlidingMenu(), MotionEvent.ACTION_UP, x + dx, y);
	}

	/** Taps the splash at a point of the splash picture (480 x 800 px). */
	static void tapPicture(MainActivity main, float px, float py) {
		View splash = main.findViewById(R.id.imgSplash);
		// Scales from picture pixels to view pixels. For example, a 960 x 1600 view turns picture
		// point (45, 400) into (90, 800).
		tap(main, px * splash.getWidth() / 480f, py * splash.getHeight() / 800f, 0);
	}

	static Class<?> started(Activity a) {
		// getNextStartedActivity consumes the intent, so each call reports the next start. A null
		// result means nothing was started since the last read.
		Intent intent = shadowOf(a).getNextStartedActivity();
		return intent == null ? null : (Class<?>) classOf(intent);
	}

	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A component class that does not exist on the test classpath fails the test and does
			// not return null.
			throw new AssertionError(e);
		}
	}

	static void back(Activity a) {
		// Both the down and the up are sent, so handlers that act on either edge of the key see a
		// full press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static boolean homeShown(MainActivity main) {
		// The home counts as shown only when the splash is gone and the main view is visible.
		// Either condition alone is not enough.
		return main.findViewById(R.id.imgSplash).getVisibility() == View.GONE
				&& main.findViewById(R.id.viewMain).getVisibility() == View.VISIBLE;
	}

	@Test
	public void splashBookOpensTheGuideWhoseButtonsLeadHomeOrOut() {
		MainActivity main = home();
		// Picture point (45, 400) falls on the book in the splash. A tap there starts the guide,
		// and the home stays hidden behind the splash.
		tapPicture(main, 45, 400);
		Intent guideIntent = shadowOf(main).getNextStartedActivity();
		assertSame(SplashGuideActivity.class, classOf(guideIntent));
		assertFalse(homeShown(main));

		SplashGuideActivity guide = Robolectric.buildActivity(SplashGuideActivity.class, guideIntent).setup().get();
		guide.findViewById(R.id.imgGoHome).performClick();
		assertTrue(guide.isFinishing());
		// Gives the guide's result code and intent back to the home, as the platform would after
		// the guide finishes. Running the looper then lets the home act on the result.
		shadowOf(main).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(homeShown(main));
		assertFalse(main.isFinishing());

		// The second round uses a new home activity. Leaving the guide with Back, and not with its
		// home button, yields a result that makes the home finish.
		MainActivity main2 = home();
		tapPicture(main2, 45, 400);
		guideIntent = shadowOf(main2).getNextStartedActivity();
		guide = Robolectric.buildActivity(SplashGuideActivity.class, guideIntent).setup().get();
		back(guide);
		assertTrue(guide.isFinishing());
		shadowOf(main2).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
		assertTrue(main2.isFinishing());
	}

	@Test
	public void splashClosesByItselfAfterItsWait() {
		MainActivity main = home();
		// Only the looper clock moves here, by 19 s, which is short of the 20 s wait. The splash
		// must still cover the home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertFalse(homeShown(main));
		// cut the splash thread's 20 s sleep short: it then sends its own closing message
		assertTrue(Host.waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					// Any thread that has a frame from a MainActivity inner class gets
					// interrupted. This is checked again on every poll, in case the thread had not
					// yet reached its sleep on the first pass.
					if (e.getClassName().startsWith(MainActivity.class.getName() + "$")) t.interrupt();
				}
			}
			return homeShown(main);
		}, 5000));
	}

	@Test
	public void splashTakesOnlyStillTapsTwoSecondsApart() {
		MainActivity main = home();
		View splash = main.findViewById(R.id.imgSplash);
		// Maps picture point (315, 400) into view pixels. The assertion below requires x to land
		// between 35 and 300, which holds only on a view narrow enough for the point to move that
		// far.
		float x = 315f * splash.getWidth() / 480, y = 400f * splash.getHeight() / 800;
		assertTrue(x > 35 && x < 300);
		// The first tap moves 11 px and is not a still tap, so it is ignored. The second tap is
		// still but follows too soon, so the splash stays. Together with the 10 px tap below, this
		// puts the stillness limit between 10 and 11 px.
		tap(main, x, y, 11);
		tap(main, x, y, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(homeShown(main));
		// RectImageView reads the wall clock (java.util.Date), not the looper's clock
		long last = new Date().getTime();
		// Waits more than 2.1 s of real time, so the next tap is more than two seconds after the
		// last one.
		assertTrue(Host.waitFor(() -> new Date().getTime() - last > 2100, 4000));
		// a still tap outside the book (in picture pixels; in view pixels it lies inside) shows the home
		tap(main, x, y, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(homeShown(main));
		// Nothing is started, because in picture pixels the point lies outside the book.
		assertNull(started(main));
	}

	@Test
	public void gridButtonsOpenTheirScreens() {
		MainActivity main = home();
		// ids[i] must start screens[i]. For example, imgBtnBookmark opens FavoritesActivity and
		// imgBtnBirth opens AboutActivity.
		int[] ids = { R.id.imgBtnDevice, R.id.imgBtnCloud, R.id.imgBtnAdvice, R.id.imgBtnBookmark, R.id.imgBtnBookStore,
				R.id.imgBtnSignin, R.id.imgBtnLetter, R.id.imgBtnConfig, R.id.imgBtnBirth };
		Class<?>[] screens = { DeviceActivity.class, CloudActivity.class, AdviceActivity.class, FavoritesActivity.class,
				BookStoreActivity.class, SigninActivity.class, LetterActivity.class, ConfigActivity.class,
				AboutActivity.class };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertSame(screens[i], started(main));
		}
	}

	static int width(View page) {
		// Reads the pixel width of the page's bitmap. A page that is not an ImageView holding a
		// BitmapDrawable fails with a ClassCastException.
		Drawable d = ((ImageView) page).getDrawable();
		return ((BitmapDrawable) d).getBitmap().getWidth();
	}

	static Drawable.ConstantState look(View v) {
		// Drawables loaded from the same resource share one ConstantState, so an identity
		// comparison tells which dot background a view carries.
		return v.getBackground().getConstantState();
	}

	@Test
	public void bannerShowsTheSavedAdsAndPagingMovesTheDot() {
		// Records the threads present before launch, then waits up to 10 s for the home's
		// downloads to finish, judged against that set.
		Set<Thread> before = HomeNotificationTest.http();
		MainActivity main = home();
		assertTrue(Host.waitFor(() -> HomeNotificationTest.httpDone(before), 10000));
		shadowOf(Looper.getMainLooper()).idle();
		// Each of the five banner images, 1.png to 5.png, must have been saved under genshu/adjs
		// on external storage.
		for (int n = 1; n <= 5; n++) {
			assertTrue(new File(Environment.getExternalStorageDirectory(), "genshu/adjs/" + n + ".png").isFile());
		}
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerTop);
		int[] dots = { R.id.v_dot0, R.id.v_dot1, R.id.v_dot2, R.id.v_dot3, R.id.v_dot4 };
		Drawable.ConstantState focused = main.getResources().getDrawable(R.drawable.dot_maintitle_focused).getConstantState();
		// For each page from 4 down to 0, the page found by its Integer tag must hold a 720 px
		// picture.
		for (int i = 4; i >= 0; i--) {
			pager.setCurrentItem(i);
			// the server's ads 1..5 (720 px wide, the app's own title pictures are 480) on pages 1..5
			assertEquals("page " + i, 720, width(pager.findViewWithTag(Integer.valueOf(i))));
			for (int d = 0; d < dots.length; d++) {
				// Exactly one dot, the one whose index equals the page, carries the focused
				// background.
				assertEquals("dot " + d, d == i, look(main.findViewById(dots[d])) == focused);
			}
		}
	}

	@Test
	public void bannerTurnsByItselfAndWrapsFromTheLastPage() {
		MainActivity main = home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerTop);
		Drawable.ConstantState focused = main.getResources().getDrawable(R.drawable.dot_maintitle_focused).getConstantState();
		// Without any input, the banner must turn by itself to page 1 within 5 s, and dot 1 must
		// take the focused look.
		assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 1, 5000));
		assertSame(focused, look(main.findViewById(R.id.v_dot1)));
		// After a jump to the last page, index 4, the next automatic turn must wrap to page 0
		// within 15 s. Dot 4 then loses focus.
		pager.setCurrentItem(4);
		assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 0, 15000));
		assertSame(focused, look(main.findViewById(R.id.v_dot0)));
		assertNotSame(focused, look(main.findViewById(R.id.v_dot4)));
	}

	@Test
	public void bottomBarOpensTheTargetsFromTheHome() {
		MainActivity main = home();
		// On the home, both the Home button and its menu entry start out selected.
		assertTrue(main.findViewById(R.id.btnHome).isSelected() && main.findViewById(R.id.menuHome).isSelected());
		int[] ids = { R.id.btnChart, R.id.btnShopping, R.id.btnAdvice, R.id.btnDevice, R.id.btnHome };
		// null pairs with btnHome: tapping Home while already on the home starts nothing and does
		// not close it.
		Class<?>[] screens = { CloudActivity.class, GiftActivity.class, AdviceActivity.class, DeviceActivity.class, null };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(screens[i], started(main));
		}
		assertFalse(main.isFinishing());
	}

	@Test
	public void bottomBarOnAnotherScreenClosesItAndTheHomeOpensTheTarget() {
		MainActivity main = home();
		main.findViewById(R.id.imgBtnDevice).performClick();
		// Opens the device screen from the grid with the intent the home produced.
		Activity device = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(device.findViewById(R.id.btnDevice).isSelected() && device.findViewById(R.id.menuDevice).isSelected());
		assertFalse(device.findViewById(R.id.btnChart).isSelected());
		// Tapping the device screen's own bottom-bar button leaves it open.
		device.findViewById(R.id.btnDevice).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(device.isFinishing());
		device.findViewById(R.id.btnShopping).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping another bottom-bar button closes the device screen. The gift screen is then
		// started by the home activity, not by the device screen.
		assertTrue(device.isFinishing());
		assertSame(GiftActivity.class, started(main));
	}

	static void drag(View v, float x0, float x1) {
		// All four events share y = 300. There is a midpoint move between the down and the final
		// move, so the menu sees a gradual drag.
		touch(v, MotionEvent.ACTION_DOWN, x0, 300);
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 300);
		touch(v, MotionEvent.ACTION_MOVE, x1, 300);
		touch(v, MotionEvent.ACTION_UP, x1, 300);
	}

	@Test
	public void leftMenuOpensByDragAndItsItemsOpenTheChartLibrary() {
		MainActivity main = home();
		SlidingMenu menu = main.getSlidingMenu();
		assertFalse(menu.isMenuShowing());
		// A drag from x = 5, at the left edge, to x = 200 opens the menu.
		drag(menu, 5, 200);
		assertTrue(menu.isMenuShowing());
		ListView list = (ListView) main.findViewById(R.id.lstLeftPanel);
		// Item 3 opens CloudActivity with extra InitType = 3 and closes the menu.
		list.performItemClick(null, 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertSame(CloudActivity.class, classOf(intent));
		assertEquals(3, intent.getIntExtra("InitType", -1));
		assertFalse(menu.isMenuShowing());
		drag(menu, 5, 200);
		// Item 10 opens CloudUpdateActivity instead.
		list.performItemClick(null, 10, 10);
		assertSame(CloudUpdateActivity.class, started(main));
		assertFalse(menu.isMenuShowing());
		drag(menu, 5, 200);
		// Back with the menu open only closes the menu. No quit dialog appears.
		back(main);
		assertFalse(menu.isMenuShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// CloudActivity is built from the same intent, and its left title button opens its own
		// sliding menu.
		CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
		cloud.findViewById(R.id.btnTitleLeft).performClick();
		assertTrue(cloud.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void backAsksBeforeQuitting() {
		MainActivity main = home();
		back(main);
		// The first Back shows the quit alert. Cancel dismisses it and the home stays open.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_quit_app),
				((TextView) dialog.getWindow().findViewById(R.id.txtAlertContent)).getText().toString());
		dialog.getWindow().findViewById(R.id.btnAlertCancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
		back(main);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The second Back must create a new dialog and not show the old one again. Confirm then
		// finishes the home.
		assertNotSame(dialog, again);
		again.getWindow().findViewById(R.id.btnAlertConfirm).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutACardTheHomeSaysSoAndCloses() {
		// With storage removed before launch, the home shows the no-card alert with only a confirm
		// button. Confirming finishes the home.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = home();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_nosdcard_app),
				((TextView) dialog.getWindow().findViewById(R.id.txtAlertContent)).getText().toString());
		assertEquals(View.GONE, dialog.getWindow().findViewById(R.id.btnAlertCancel).getVisibility());
		dialog.getWindow().findViewById(R.id.btnAlertConfirm).performClick();
		assertTrue(main.isFinishing());
	}
}
