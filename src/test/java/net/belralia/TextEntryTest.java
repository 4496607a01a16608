/*
 * Opens the text-entry form from the page reached by key 6, fills and submits or cancels it, and
 * checks the TEXT_ENTRY_SUBMISSION messages and the pages that follow. Robolectric does not start
 * the form itself: openForm builds it from the intent the main activity asked for, and click hands
 * its result back.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import net.belralia.platform.android.TextEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Job 8: a text-entry page opens the form; OK sends the values, Back the cancel. */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest extends StandInTest {
	/**
	 * Bar colour of the page that answers the submission.
	 */
	static final int ANSWER = 0x00FFFF;

	private IntentForResult request;
	private TextEntryActivity form;

	private void openForm() {
		key(KeyEvent.KEYCODE_6);
		// The assignment inside the condition keeps the captured request, whose intent builds the
		// form.
		App.idleUntil("the form", 20000, () -> (request = shadowOf(app.activity).getNextStartedActivityForResult()) != null);
		form = Robolectric.buildActivity(TextEntryActivity.class, request.intent).setup().get();
	}

	/** Clicks a button of the form and hands its result to the main activity, as Android does. */
	private void click(int buttonId) {
		form.findViewById(buttonId).performClick();
		if (form.isFinishing()) {
			// Only a finished form has a result to hand back, so a click that keeps the form open
			// passes nothing.
			shadowOf(app.activity).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		}
	}

	private EditText field(int index) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		// Each field sits at child 2 + 2 x index of the form's layout, so field 1 is child 4.
		return (EditText) layout.getChildAt(2 + 2 * index);
	}

	@Test
	public void okSendsTheValuesAndBackTheCancel() throws Exception {
		launchToFirstPage();
		openForm();
		assertEquals("Your name", ((android.widget.TextView) form.findViewById(1)).getText().toString());
		assertEquals("secret", field(1).getText().toString());

		// Button 3 with the mandatory name empty keeps the form open and shows a toast; once the
		// name is filled it sends both values, the prefilled secret included.
		click(3);
		assertFalse("an empty mandatory field keeps the form", form.isFinishing());
		assertEquals("Name is required", ShadowToast.getTextOfLatestToast());

		field(0).setText("Ada");
		click(3);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("TEXT_ENTRY_SUBMISSION ok form=8 values=[Ada, secret]", server.await("TEXT_ENTRY_SUBMISSION", 0, 5000));
		awaitPage(ANSWER);
		App.idleUntil("the value on the answer page", 20000, () -> App.count(app.screen(), 0x000000, 10, 50, 310, 74) > 30);

		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_1);
		openForm();
		// Button 2 cancels with no values, and the client goes back to the page before the form.
		click(2);
		assertEquals("TEXT_ENTRY_SUBMISSION cancel form=8 values=[]", server.await("TEXT_ENTRY_SUBMISSION", 1, 5000));
		// the page before the form, a third time
		server.await("NAV 1", 2, 10000);
		// Only the two submissions, and no others, reach the server.
		assertTrue(server.received().stream().filter(m -> m.startsWith("TEXT_ENTRY")).count() == 2);
	}

	@Test
	public void theBackKeyOnTheFormIsACancelAndThePauseAfterItPauses() throws Exception {
		launchToFirstPage();
		openForm();
		form.onBackPressed();
		// as Android hands it on: a cancel with no data
		shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("TEXT_ENTRY_SUBMISSION cancel form=8 values=[]", server.await("TEXT_ENTRY_SUBMISSION", 0, 5000));
		// Pausing right after the cancel must still log out.
		app.controller.pause();
		server.await("LOGOUT", 0, 5000);
	}
}
