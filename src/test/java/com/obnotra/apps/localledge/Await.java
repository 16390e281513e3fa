package com.obnotra.apps.localledge;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.parse.ParseTestSupport;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.shadows.ShadowLooper;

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

	/**
	 * Runs the answers to the requests that are still out until none is left: Parse's and AsyncTask's threads
	 * idle and nothing due on the main looper, 20 rounds in a row. The clock stays, so no refresh comes due.
	 */
	public static void drained() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 20000;
		try {
			for (int quiet = 0; quiet < 20; Thread.sleep(10)) {
				main.idle();
				quiet = busy(ParseTestSupport.threads()) || busy(AsyncTask.THREAD_POOL_EXECUTOR) || !main.isIdle() ? 0 : quiet + 1;
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("requests still out at the test's end");
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean busy(Executor... threads) {
		for (Executor e : threads) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) e;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
