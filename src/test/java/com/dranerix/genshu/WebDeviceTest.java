/*
 * Robolectric tests of the device screens: the first-use overlay, the log and command buttons, the
 * log search field's right-hand button, and reading a photo's text into that field. Each test
 * starts from Host.start().reset(). The search test sends made-up touches to the field, and the
 * photo test draws a picture, saves it to external storage, and delivers it as an activity result.
 */
package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The device screens: first-use overlay, log and command, the log search and the OCR of a photo. */
@RunWith(RobolectricTestRunner.class)
public class WebDeviceTest {

	@Before
	public void setUp() {
		Host.start().reset();
	}

	@Test
	public void overlayHidesForGoodAndLogAndCommandOpen() {
		// The overlay shows on the first visit, and a click hides it. A second DeviceActivity
		// keeps it hidden, so the choice outlives the activity.
		Activity a = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		View overlay = a.findViewById(R.id.viewDeviceInformation);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		a = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.viewDeviceInformation).getVisibility());

		a.findViewById(R.id.imgBtnDeviceLog).performClick();
		assertEquals(DeviceLogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.imgBtnDeviceCommand).performClick();
		assertEquals(DeviceCommandActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the search field at x (its right-hand button ends at the right padding). */
	static void tap(EditText field, float x) {
		// Touches the vertical middle of the field, with the up 50 ms after the down.
		float y = field.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void logSearchButtonOpensTheQueryOrAsksForAKeyword() throws Exception {
		Activity a = Robolectric.buildActivity(DeviceLogActivity.class).setup().get();
		EditText field = (EditText) a.findViewById(R.id.edtDeviceSearch);
		// x lands 2 px inside the start of the right padding, where the button sits. With the
		// field empty, this shows a keyword toast and starts nothing.
		tap(field, field.getWidth() - field.getPaddingRight() - 2);
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		field.setText("OSPF");
		// A tap in the middle of the field is not the button, so even with text nothing starts.
		tap(field, field.getWidth() / 2f);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		tap(field, field.getWidth() - field.getPaddingRight() - 2);
		// A tap on the button starts the detail screen with KeyWord = "OSPF". The detail screen
		// loads the query address built from that word.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("OSPF", next.getStringExtra("KeyWord"));
		Activity detail = Robolectric.buildActivity(DeviceLogDetailActivity.class, next).setup().get();
		WebPagesTest.loads(detail, WebPagesTest.BASE + "rzh_query.php?keyword=OSPF");
		assertTrue(WebPagesTest.fetch(WebPagesTest.BASE + "rzh_query.php?keyword=OSPF").contains("OSPF 邻居关系断开"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoIsReadIntoTheSearchFieldAndDeleted() throws Exception {
		// A 1000 x 240 white picture with black text at size 80 is saved as a PNG on external
		// storage.
		Bitmap picture = Bitmap.createBitmap(1000, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(80);
		canvas.drawText("HELLO 123", 200, 150, paint);
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Activity a = Robolectric.buildActivity(DeviceLogActivity.class).setup().get();
		// Delivers the photo path as the result for request code 8257, as the picture picker's
		// reply would.
		shadowOf(a).callOnActivityResult(8257, Activity.RESULT_OK, new Intent().putExtra("ImagePath", photo.getPath()));
		EditText field = (EditText) a.findViewById(R.id.edtDeviceSearch);
		assertEquals("HELLO 123", field.getText().toString());
		// The cursor ends after the read text: "HELLO 123" has 9 characters. The photo file is
		// deleted afterwards.
		assertEquals(9, field.getSelectionStart());
		assertFalse(photo.exists());
	}
}
