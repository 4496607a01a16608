/*
 * Checks the order of client states that the app logs under the biNu tag, from launch to the first
 * page.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 1: the start, through each status, to the first page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {
	@Test
	public void startGoesThroughEachStatusToTheFirstPage() {
		launchToFirstPage();
		List<String> states = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("biNu")) {
			int at = item.msg.indexOf("CurrentState = ");
			if (at >= 0) {
				// The state name follows "CurrentState = ", which is 15 characters, and its
				// APPLICATION_ prefix is dropped, so APPLICATION_STARTED becomes STARTED.
				states.add(item.msg.substring(at + 15).replace("APPLICATION_", ""));
			}
		}
		assertEquals(List.of("NONE", "CONNECTING", "CONNECTED", "LOGGING_IN", "LOGGED_IN", "INITIALISING_STORAGE",
				"MAIN_STORAGE_INITIALISED", "PAYLOAD_STORAGE_INITIALISED", "SESSION_STORAGE_INITIALISED", "INITIALISED", "STARTED"), states);
	}
}
