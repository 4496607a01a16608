/*
 * Checks that pausing and resuming the activity, and a long idle spell, log the client out and
 * back in as a reconnection. It also checks that MetaData's persisted glyph count adds up across
 * sessions. The screen tests wait for the comms thread to end before a new session starts.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import net.belralia.client.AppParameters;
import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Statistics;
import net.belralia.client.caching.MetaData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: pause, resume and inactivity. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends StandInTest {
	/** The closed connection's thread reports its end: waited for, so that it meets no new session. */
	private static void awaitConnectionThreadEnd() {
		// Scans every live thread's name; the wait ends once no thread bears the comms thread's
		// name.
		App.idleUntil("the connection's thread to end", 10000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals(AppParameters.COMMS_THREAD_NAME)));
	}

	@Test
	public void pauseLogsOutAndResumeLogsInAgainAsReconnecting() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_2);
		// Pausing through Robolectric's activity controller must send LOGOUT. Resuming brings a
		// second login marked as reconnecting, and the app shows page 1, not page 2.
		app.controller.pause();
		server.await("LOGOUT", 0, 5000);
		awaitConnectionThreadEnd();
		app.controller.resume();
		assertTrue(server.await("LOGIN", 1, 10000).contains("reconnecting=true"));
		awaitPage(PAGE_1);
	}

	@Test
	public void theGlyphCountGoesOnFromWhatEarlierSessionsPersisted() throws Exception {
		// A 256-byte buffer is the store that the earlier MetaData writes and the next one reads.
		// 30 glyphs from the earlier session plus 5 from the next give 35.
		ByteArrayReadWriter store = new ByteArrayReadWriter(new byte[256]);
		MetaData earlier = new MetaData("1.0", 7);
		earlier.updatePersistedGlyphCount(30);
		earlier.onApplicationShutdown();
		earlier.writeMain(store);
		MetaData next = new MetaData("1.0", 7);
		next.readMain(store);
		next.updatePersistedGlyphCount(5);
		next.onApplicationShutdown();
		assertEquals(35, next.getLastSessionPersistedGlyphCount());
	}

	@Test
	public void afterTheInactivityPeriodTheAppShutsDownAndATouchWakesIt() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_2);
		// the last activity as long ago as the inactivity period, 120 s, until the timer sees it
		App.idleUntil("the inactivity shut-down", 15000, () -> {
			// The time is set back on every poll, and the wait ends only once LOGOUT reaches the
			// server.
			Statistics.lastActivityTime = System.currentTimeMillis() - 121000;
			return server.received().contains("LOGOUT");
		});
		awaitConnectionThreadEnd();
		// A touch after the shut-down starts a new login, flagged as reconnecting.
		tap(5, 460);
		assertTrue(server.await("LOGIN", 1, 10000).contains("reconnecting=true"));
		awaitPage(PAGE_1);
	}
}
