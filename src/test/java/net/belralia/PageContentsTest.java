/*
 * Opens pages holding long scrolled text, six texts, images, a pop-up, actions, a replaced segment
 * and a page sent as one payload, and checks each by counting coloured pixels on the drawn screen.
 * thumbTop and thumbEndsInItsCap read the scroll bar from a screenshot row by row. scrollsWithDpad
 * runs the same scroll checks for both the plain and the gzipped long text.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 9 to 12, and the compressed stream of job 3: what a page holds besides text and links. */
@RunWith(RobolectricTestRunner.class)
public class PageContentsTest extends StandInTest {
	/**
	 * Bar colours of these pages, matched by awaitPage in the bar strip at (10,36).
	 */
	static final int LONG_TEXT = 0x920092, LONG_TEXT_PACKED = 0x009292, PICTURES = 0x929292, POP_UP_PAGE = 0x929200,
			REPLACED = 0x000092, PACKED_PAGE = 0x920000, SIX_TEXTS = 0xFF00FF;
	/** The scroll area at (10,50) lays its text out from 14 px down. */
	static final int TEXT_BOX_TOP = 64;

	/** The top row of the scroll bar's thumb, beside the scroll area at (10,50) 300x200. */
	static int thumbTop(Bitmap shot) {
		// Scans one-pixel rows of the 6 px strip from x 304 to 309 for the thumb's colour; -1
		// means no thumb was found.
		for (int y = 50; y < 250; y++) {
			if (App.count(shot, 0x42A5F5, 304, y, 310, y + 1) > 0) {
				return y;
			}
		}
		return -1;
	}

	/** Whether the thumb's last three rows are its bottom cap, 6x3 of 0x0D47A1. */
	static boolean thumbEndsInItsCap(Bitmap shot) {
		// The lowest row at x 305 in any of the bar's three colours is taken as the thumb's end.
		int last = -1;
		for (int y = 50; y < 250; y++) {
			int p = shot.getPixel(305, y) & 0xFFFFFF;
			if (p == 0x1565C0 || p == 0x42A5F5 || p == 0x0D47A1) {
				last = y;
			}
		}
		// Each of the last three rows must be exactly the cap colour.
		for (int y = last - 2; y <= last; y++) {
			if ((shot.getPixel(305, y) & 0xFFFFFF) != 0x0D47A1) {
				return false;
			}
		}
		return last > 0;
	}

	private void scrollsWithDpad(int key, int bar) {
		launchToFirstPage();
		key(key);
		awaitPage(bar);
		// The text arrives after the page's bar, so this waits until over 500 black pixels and the
		// thumb both show.
		App.idleUntil("the long text", 20000, () -> App.count(app.screen(), 0x000000, 10, 50, 300, 250) > 500 && thumbTop(app.screen()) >= 0);
		Bitmap before = app.screen();
		// No black pixel may lie between the area's top at y 50 and y 64, where the text starts.
		assertEquals("the text's first line stays inside its box", 0, App.count(before, 0x000000, 10, 50, 300, TEXT_BOX_TOP));
		assertTrue("the thumb ends in its bottom cap", thumbEndsInItsCap(before));
		int top = thumbTop(before);
		// Five presses down must move the thumb lower and change the picture. Five presses up must
		// return the thumb to its exact first row.
		for (int i = 0; i < 5; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		Bitmap after = app.screen();
		assertTrue("the thumb moves down", thumbTop(after) > top);
		assertTrue("the text moves", !before.sameAs(after));
		for (int i = 0; i < 5; i++) {
			key(KeyEvent.KEYCODE_DPAD_UP);
		}
		assertEquals("the thumb comes back", top, thumbTop(app.screen()));
	}

	@Test
	public void longTextScrolls() {
		scrollsWithDpad(KeyEvent.KEYCODE_3, LONG_TEXT);
	}

	@Test
	public void gzippedLongTextScrolls() {
		scrollsWithDpad(KeyEvent.KEYCODE_4, LONG_TEXT_PACKED);
	}

	@Test
	public void sixTextsOnOnePageAreAllDrawn() throws Exception {
		launchToFirstPage();
		// Page 15 is pushed by the server, not reached by a key.
		server.command("push 15");
		awaitPage(SIX_TEXTS);
		// a line a text, 37 px apart from y 67; a line has about 46 dark pixels
		App.idleUntil("the sixth text", 20000, () -> App.count(app.screen(), 0x000000, 10, 248, 300, 280) > 30);
	}

	@Test
	public void pngJpegAndOwnFormatImagesAreDrawnAndAMissingOneShowsThePlaceholder() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_5);
		awaitPage(PICTURES);
		// side by side at (10,60), 40x30 each; the fourth is never sent
		App.idleUntil("the images", 20000, () -> {
			Bitmap shot = app.screen();
			// Each of the three drawn images must match in over 1000 of the 1200 pixels of its
			// 40x30 box.
			return App.count(shot, 0xFF8000, 10, 60, 50, 90) > 1000 && App.count(shot, 0x008080, 50, 60, 90, 90) > 1000
					&& App.count(shot, 0xB624DB, 90, 60, 130, 90) > 1000;
		});
		// The fourth slot, at x 130, shows the placeholder colour in a 16x16 square. The client
		// must also have asked for payloads.
		assertTrue("missing placeholder", App.count(app.screen(), 0xE040FB, 130, 60, 146, 76) > 200);
		server.await("REQUEST payloads", 0, 1000);
	}

	@Test
	public void popUpOpensOverThePageAndItsKeysActInIt() {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_7);
		awaitPage(POP_UP_PAGE);
		// Key 1 opens the pop-up, seen as over 10000 pale yellow pixels in the 240x80 box. Back
		// clears them all, a second key 1 reopens it, and a further key 1 acts inside it and leads
		// to page 2.
		key(KeyEvent.KEYCODE_1);
		App.idleUntil("the pop-up", 20000, () -> App.count(app.screen(), 0xFFFF92, 20, 120, 260, 200) > 10000);
		key(KeyEvent.KEYCODE_BACK);
		App.idleUntil("the pop-up closed", 5000, () -> App.count(app.screen(), 0xFFFF92, 20, 120, 260, 200) == 0);
		key(KeyEvent.KEYCODE_1);
		App.idleUntil("the pop-up again", 5000, () -> App.count(app.screen(), 0xFFFF92, 20, 120, 260, 200) > 10000);
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_2);
	}

	@Test
	public void actionSegmentsOpenABrowserAndExit() {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_7);
		awaitPage(POP_UP_PAGE);
		// Key 2 starts a browser view of the help address and key 3 finishes the app; both are
		// checked straight after the key, with no looper wait.
		key(KeyEvent.KEYCODE_2);
		android.content.Intent browser = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/help", browser.getDataString());
		key(KeyEvent.KEYCODE_3);
		assertTrue("finished", app.activity.isFinishing());
	}

	@Test
	public void replaceableSegmentIsDrawnAsItsReplacement() {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_8);
		awaitPage(REPLACED);
		// Green text near the top means the replacement was drawn where the segment stood.
		App.idleUntil("the replacement's text", 20000, () -> App.count(app.screen(), 0x00FF00, 10, 60, 310, 90) > 40);
	}

	@Test
	public void aPageSentAsOneGzippedPayloadIsDrawn() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_9);
		awaitPage(PACKED_PAGE);
		// No segment request for page 19 may reach the server, since the whole page came in its
		// payload.
		assertTrue(server.received().stream().noneMatch(m -> m.startsWith("REQUEST segments 19")));
	}
}
