package com.dranerix.genshu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its host does (server stand-in up, card in, MainActivity launched),
 * prints the texts on the screen and writes a screenshot to target/start.png.
 * Not part of the test run: {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("== splash ==");
		print(screen);
		// 欢迎页20秒后自行关闭
		final View splash = activity.findViewById(R.id.imgSplash);
		// Allows 25 s for the splash's own 20 s close. A timeout does not fail here, so the home
		// print may still show the splash.
		Host.waitFor(() -> splash.getVisibility() == View.GONE, 25000);
		System.out.println("== home ==");
		print(screen);
		// NATIVE graphics mode makes draw() produce real pixels. The decor view must be laid out,
		// since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}

	private static void print(View view) {
		// Skips hidden views together with their children, and leaves out empty texts.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
