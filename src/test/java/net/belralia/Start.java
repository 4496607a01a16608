package net.belralia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the stand-in serves stubs/site.txt, the main activity is launched under
 * Robolectric against it, and the first page as drawn is saved to target/screen.png.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends StandInTest {
	@Test
	public void start() {
		launchToFirstPage();
		// The heading's red text may come after the bar, so it is awaited before saving.
		App.idleUntil("the page's text", 20000, () -> App.count(app.screen(), 0xFF0000, 10, 8, 310, 30) > 40);
		app.save("screen");
		System.out.println("Saved what the app shows to target/screen.png");
	}
}
