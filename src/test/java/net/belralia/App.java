package net.belralia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import net.belralia.client.Controller;
import net.belralia.platform.android.MainView;
import net.belralia.platform.android.biNuMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host does and reads what it shows. */
public final class App {
	public final ActivityController<biNuMainActivity> controller;
	public final biNuMainActivity activity;

	private App() {
		// setup() takes the activity through create, start and resume to visible.
		controller = Robolectric.buildActivity(biNuMainActivity.class).setup();
		activity = controller.get();
	}

	/** Launches the main activity; the view reports its size once the looper runs. */
	public static App launch() {
		return new App();
	}

	public MainView view() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The main view is the first child of the content's first child; another layout breaks
		// this lookup.
		return (MainView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** The status or error message that the main view shows. */
	public String message() {
		try {
			// The field is private, so it is read by reflection; renaming it breaks message().
			java.lang.reflect.Field field = MainView.class.getDeclaredField("localMessage");
			field.setAccessible(true);
			return (String) field.get(view());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, failing after the timeout. */
	public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs the tasks other threads posted to the main looper, so their results show before
			// the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked once more after the deadline passes, before the failure.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (client state " + Controller.getAppState()
						+ ", op state " + Controller.getOpState() + ")");
			}
			try {
				// Gives the worker and connection threads time between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Draws the main view as the screen shows it. */
	public Bitmap screen() {
		shadowOf(Looper.getMainLooper()).idle();
		MainView view = view();
		// The view must already be laid out: createBitmap refuses a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves what the screen shows as a PNG under target/. */
	public void save(String name) {
		// The target directory must exist; a failed write becomes an AssertionError.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Counts the pixels of about one colour (each channel within 48) inside a rectangle. */
	public static int count(Bitmap bitmap, int colour, int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = Math.max(0, top); y < Math.min(bottom, bitmap.getHeight()); y++) {
			for (int x = Math.max(0, left); x < Math.min(right, bitmap.getWidth()); x++) {
				int p = bitmap.getPixel(x, y);
				// Alpha is ignored and the rectangle is half-open and clipped; e.g. 0x305030
				// counts as 0x2E7D32, the channels differing by 2, 45 and 2.
				if (Math.abs((p >> 16 & 255) - (colour >> 16 & 255)) < 48 && Math.abs((p >> 8 & 255) - (colour >> 8 & 255)) < 48
						&& Math.abs((p & 255) - (colour & 255)) < 48) {
					n++;
				}
			}
		}
		return n;
	}
}
