package net.belralia;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;

import java.nio.file.Path;

import net.belralia.platform.android.holybible.R;
import net.belralia.standin.ContentServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs the app against the content server's stand-in on the port that the app's resources name. */
public abstract class StandInTest {
	/** Each page of stubs/site.txt has a bar of its own colour at (10,36), 300x6. */
	static final int PAGE_1 = 0x0092FF, PAGE_2 = 0xFF9200, PAGE_3 = 0xFFFF00, PAGE_4 = 0x9200FF;

	protected ContentServer server;
	protected App app;

	@Before
	public void startStandIn() throws Exception {
		int port = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.serverPort));
		server = new ContentServer(port, Path.of("stubs/site.txt")).start();
	}

	@After
	public void stopAll() throws Exception {
		// as Android pauses an activity that finishes, so the app's threads end with the test
		if (app != null) {
			app.controller.pause();
		}
		server.stop();
	}

	/** Launches the app and waits for the first page. */
	protected void launchToFirstPage() {
		app = App.launch();
		awaitPage(PAGE_1);
	}

	protected void awaitPage(int barColour) {
		App.idleUntil("the page with bar " + Integer.toHexString(barColour), 20000,
				() -> App.count(app.screen(), barColour, 10, 36, 310, 42) > 1500);
	}

	protected void key(int keyCode) {
		// A down and an up together make one key press.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	protected void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		app.view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, at the same point, as a tap.
		app.view().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
