package net.belralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import net.belralia.client.Controller;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 1, the start, and the first half of job 14: with no server, the connection-failed screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {
	@Test
	public void startGoesThroughEachStatusToTheFirstPage() {
		launchToFirstPage();
		// state 8 (payload store ready) has no name in ClientStates.stateToString
		List<String> states = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("biNu")) {
			int at = item.msg.indexOf("CurrentState = ");
			if (at >= 0) {
				states.add(item.msg.substring(at + 15).replace("APPLICATION_", ""));
			}
		}
		assertEquals(List.of("NONE", "CONNECTING", "CONNECTED", "LOGGING_IN", "LOGGED_IN", "INITIALISING_STORAGE",
				"MAIN_STORAGE_INITIALISED", "null", "SESSION_STORAGE_INITIALISED", "INITIALISED", "STARTED"), states);
	}

	@Test
	public void withNoServerTheStatusScreenShowsConnectionFailedAndStop() throws Exception {
		server.stop();
		app = App.launch();
		App.idleUntil("the error screen", 10000, () -> Controller.getOpState() == Controller.OP_STATE_DISPLAYING_ERROR);
		Bitmap shot = app.screen();
		int w = shot.getWidth(), h = shot.getHeight();
		assertTrue("logo", App.count(shot, 0xFFC000, 0, 0, w, h) > 1000);
		assertTrue("splash lines and message", App.count(shot, 0xFFFFFF, 0, 95, w, 185) > 300);
		assertTrue("stop icon", App.count(shot, 0xC62828, w - 60, h - 30, w, h) > 500);
	}
}
