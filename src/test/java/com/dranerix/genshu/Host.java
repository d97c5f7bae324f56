package com.dranerix.genshu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dranerix.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

/** The host's part for tests: the server stand-in running, the card mounted, and waiting for the app's threads. */
public final class Host {

	private Host() {
	}

	/** Starts the server stand-in (once per JVM) and puts the card in. */
	public static StubServer start() {
		StubServer server = StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/** Runs the main looper until the condition holds or the time is up; says whether it holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The deadline uses wall-clock time. The condition is tested before the deadline, so a
		// condition that just turned true still counts.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// Sleeping lets the app's background threads run between idles. An interrupt ends
				// the wait as false.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
