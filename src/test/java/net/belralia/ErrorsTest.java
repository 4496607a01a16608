/*
 * Drives the launched app into error states against the content server and checks the error
 * screen's message, its drawn icons and what the app does next, plus the ErrorCodes band checks.
 * Each screen test first waits for Controller's op state to reach OP_STATE_DISPLAYING_ERROR, so
 * the message and pixels are read only once the error screen is up.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import net.belralia.client.Controller;
import net.belralia.platform.android.holybible.R;
import net.belralia.shared.ErrorCodes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13, 14 and 19: the request timeout, the connection-failed screen, login refusals. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest extends StandInTest {
	/**
	 * Polls the main looper for up to a minute, as the request timeout has to run out first. The
	 * expected text comes from the activity's own string resource.
	 */
	private void awaitError(int message) {
		App.idleUntil("the error screen", 60000, () -> Controller.getOpState() == Controller.OP_STATE_DISPLAYING_ERROR);
		assertEquals(app.activity.getString(message), app.message());
	}

	@Test
	public void aPageNeverAnsweredTimesOutAndItsBackIconOrBackLeaveTheErrorScreen() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_2);
		awaitPage(PAGE_3);
		key(KeyEvent.KEYCODE_2);
		// Page 3's second key press asks for impression 13, which the server never answers, so
		// only the timed request can end the wait.
		server.await("REQUEST impression 13", 0, 5000);
		awaitError(R.string.MESSAGE_REQUEST_TIMED_OUT);
		// The green back icon sits in the bottom-right strip: more than 500 of its 50x26 pixels
		// must match, and a tap inside it brings page 1 back.
		assertTrue("back icon", App.count(app.screen(), 0x2E7D32, 270, 444, 320, 470) > 500);
		tap(300, 460);
		awaitPage(PAGE_1);

		// A second timeout checks that the Back key also leaves the error screen.
		key(KeyEvent.KEYCODE_2);
		awaitPage(PAGE_3);
		key(KeyEvent.KEYCODE_2);
		awaitError(R.string.MESSAGE_REQUEST_TIMED_OUT);
		key(KeyEvent.KEYCODE_BACK);
		awaitPage(PAGE_1);
	}

	@Test
	public void withNoServerTheStatusScreenShowsConnectionFailedAndStopAndBackExits() throws Exception {
		// With the server stopped before launch, the first connection fails.
		server.stop();
		app = App.launch();
		awaitError(R.string.MESSAGE_INITIAL_CONNECTION_FAILED);
		Bitmap shot = app.screen();
		int w = shot.getWidth(), h = shot.getHeight();
		assertTrue("logo", App.count(shot, 0xFFC000, 0, 0, w, h) > 1000);
		assertTrue("splash lines and message", App.count(shot, 0xFFFFFF, 0, 95, w, 185) > 300);
		// The stop icon fills part of the 60x30 bottom-right corner of the status screen.
		assertTrue("stop icon", App.count(shot, 0xC62828, w - 60, h - 30, w, h) > 500);
		// Back on this screen finishes the activity with no looper run in between.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void anOutOfDateClientIsToldSoAndSentToTheClientWebPage() throws Exception {
		// This login answer makes the client out of date. The app shows the new-version message,
		// then finishes and opens the client web page with 1234 appended.
		server.answerLogin(1, 10, 2, 0, 0);
		app = App.launch();
		awaitError(R.string.MESSAGE_NEW_VERSION);
		App.idleUntil("the client web page", 10000, () -> app.activity.isFinishing());
		Intent browser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(app.activity.getString(R.string.clientWebPage) + "1234", browser.getDataString());
	}

	@Test
	public void theProtocolSectionsCodesInTheCommsBandAreProtocolErrors() {
		// ERROR_INVALID_PACKET_TYPE lies in the comms band of codes but must count as a protocol
		// error only, while a socket receive error stays a comms error.
		assertTrue(ErrorCodes.isProtocolError(ErrorCodes.ERROR_INVALID_PACKET_TYPE));
		assertFalse(ErrorCodes.isCommsError(ErrorCodes.ERROR_INVALID_PACKET_TYPE));
		assertTrue(ErrorCodes.isCommsError(ErrorCodes.ERROR_SOCKET_RX));
	}

	@Test
	public void aProtocolMismatchShowsBothVersions() throws Exception {
		// A login answer naming protocol 12 against the client's 10 gives a formatted message with
		// both numbers, so it is compared as text and not with a resource string.
		server.answerLogin(0, 12, 0, 0, 0);
		app = App.launch();
		App.idleUntil("the error screen", 10000, () -> Controller.getOpState() == Controller.OP_STATE_DISPLAYING_ERROR);
		assertEquals("This client speaks protocol 10 but the server needs 12", app.message());
	}
}
