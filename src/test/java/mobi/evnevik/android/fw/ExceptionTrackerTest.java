/*
 * Installs an ExceptionTracker as the handler of a thread that throws, then joins that thread. The
 * tracker gets a list that collects tracked lines and a previous handler that records what is
 * passed on, so the test sees both outputs. The expected line holds the exception's class and
 * message, then the throwing class, lambda method and line number, then the thread name in braces.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.evnevik.android.fw.notify.ExceptionTracker;

/** An uncaught exception on a thread goes to the caller's Tracker, then to the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionTrackerTest {
	@Test
	public void exceptionTrackerTracksUncaughtExceptionAndPassesItOn() throws Exception {
		List<String> tracked = new ArrayList<>();
		List<Throwable> passedOn = new ArrayList<>();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.setUncaughtExceptionHandler(
				new ExceptionTracker(RuntimeEnvironment.getApplication(), tracked::add, (t, e) -> passedOn.add(e)));
		worker.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so join
		// guarantees both lists are filled.
		worker.join();
		assertEquals(1, tracked.size());
		assertTrue(tracked.get(0), tracked.get(0).matches(
				"java\\.lang\\.IllegalStateException: boom \\(@mobi\\.evnevik\\.android\\.fw\\.ExceptionTrackerTest:lambda\\$.*:\\d+\\) \\{worker\\}"));
		assertEquals(1, passedOn.size());
		assertEquals("boom", passedOn.get(0).getMessage());
	}
}
