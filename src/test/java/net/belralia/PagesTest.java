/*
 * Covers login up to the first page, the requests for its missing parts, and links followed by
 * touch, keys and back. Two further checks cover PacketQueue and ByteBufferWriter. server.await
 * takes a message prefix, which matching message to wait for counted from zero, and a timeout.
 */
package net.belralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import net.belralia.client.comms.protocol.pup.PacketQueue;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBufferWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 5 and 7: login, the first page, its missing parts, links by touch and keys, back. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends StandInTest {
	@Test
	public void loginBringsTheFirstPageDrawnFromGlyphs() throws Exception {
		launchToFirstPage();
		// Red heading pixels show the glyphs have been drawn, so the messages checked next must
		// already have reached the server.
		App.idleUntil("the heading's glyphs", 20000, () -> App.count(app.screen(), 0xFF0000, 10, 8, 310, 30) > 40);
		server.await("LOGIN", 0, 1000);
		server.await("REQUEST impression 1", 0, 1000);
		server.await("NAV 1", 0, 5000);
		Bitmap shot = app.screen();
		app.save("first-page");
		// Dark blue link text lies in the band under the heading.
		assertTrue("link text", App.count(shot, 0x000049, 10, 80, 210, 110) > 20);
	}

	@Test
	public void missingSegmentsDictionariesAndGlyphsAreAskedFor() throws Exception {
		launchToFirstPage();
		server.await("REQUEST segments", 0, 1000);
		server.await("REQUEST dictionaries 1", 0, 1000);
		server.await("REQUEST glyphs", 0, 10000);
	}

	@Test
	public void tapOnALinkBringsItsPage() throws Exception {
		launchToFirstPage();
		// The tap lands on the link to page 3, and the server sees NAV 3.
		tap(110, 135);
		awaitPage(PAGE_3);
		server.await("NAV 3", 0, 5000);
	}

	@Test
	public void keysFollowLinks() throws Exception {
		launchToFirstPage();
		// DPAD down moves the focus to page 3's link and centre follows it; on page 3, key 1 leads
		// back to page 1.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitPage(PAGE_3);
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_1);
	}

	@Test
	public void backBringsThePreviousPages() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_2);
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_4);
		key(KeyEvent.KEYCODE_BACK);
		awaitPage(PAGE_2);
		// Each Back sends a NAV that names the earlier page followed by back.
		server.await("NAV 2 back", 0, 5000);
		key(KeyEvent.KEYCODE_BACK);
		awaitPage(PAGE_1);
		server.await("NAV 1 back", 0, 5000);
	}

	@Test
	public void theIncomingQueueRefusesBytesThatWouldFillItWholly() {
		PacketQueue.reset();
		try {
			// Adding 0x8000 bytes to the emptied queue must fail with code -5. The reset before
			// and after leaves the shared static queue empty for other tests.
			PacketQueue.addBytes(new byte[0x8000], 0x8000);
			fail("a full queue would read as empty");
		} catch (BiNuException e) {
			assertEquals(-5, e.getCode());
		} finally {
			PacketQueue.reset();
		}
	}

	@Test
	public void bytesWrittenAfterAnOddNumberOfBitsKeepTheBitsBeforeThem() {
		ByteBufferWriter writer = ByteBufferWriter.getInstance();
		// 5 in three bits is 101. The byte 0x80 adds 10000000 and five zero bits follow, giving
		// 10110000 00000000, that is 0xB0 then 0.
		writer.writeBits(5, 3);
		writer.writeBytes(new byte[] { (byte) 0x80 }, 1);
		writer.writeBits(0, 5);
		assertArrayEquals(new byte[] { (byte) 0xB0, 0 }, writer.getBytes());
	}
}
