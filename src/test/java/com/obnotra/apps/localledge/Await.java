package com.obnotra.apps.localledge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Waits for work that the app hands to Parse's threads: callbacks arrive on the main looper, which runs
 * only when the test idles it; each round also moves the clock on, so delayed messages come due.
 */
public final class Await {
	private Await() {}

	public static void until(String what, Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
