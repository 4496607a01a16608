/*
 * Sends commands through the content server and checks what the client sends back: ping and
 * parameter replies, reset notifications, and page pushes with and without a prompt.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 16 to 18: the server's commands, resets and page pushes. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest extends StandInTest {
	@Test
	public void pingAndParametersAreAnsweredAndAStatisticsQueryIgnored() throws Exception {
		launchToFirstPage();
		server.command("ping 7");
		assertEquals("PING_REPLY 7", server.await("PING_REPLY", 0, 5000));
		server.command("get 1");
		// Parameter 1 reads 1500 at first and 2000 after the set; the second reply is awaited as
		// match 1.
		assertEquals("PARAMETER_VALUE id=1 value=1500", server.await("PARAMETER_VALUE", 0, 5000));
		server.command("set 1 2000");
		server.command("get 1");
		assertEquals("PARAMETER_VALUE id=1 value=2000", server.await("PARAMETER_VALUE", 1, 5000));
		// A stat query must bring no reply. After it and a ping, the server has received exactly
		// one more message, the ping reply.
		int before = server.received().size();
		server.command("stat 3");
		server.command("ping 8");
		server.await("PING_REPLY 8", 0, 5000);
		assertEquals(before + 1, server.received().size());
	}

	@Test
	public void resetCommandBringsTheNoticeAndAfterTheAcknowledgementAPage() throws Exception {
		launchToFirstPage();
		key(KeyEvent.KEYCODE_1);
		awaitPage(PAGE_2);
		// Reset action 3 is acknowledged with reason 0, and the client returns to page 1, asking
		// again for impression 1.
		server.command("reset 3");
		assertEquals("RESET_NOTIFICATION action=3 reason=0", server.await("RESET_NOTIFICATION", 0, 10000));
		awaitPage(PAGE_1);
		server.await("REQUEST impression 1", 1, 5000);
	}

	@Test
	public void aFullPayloadStoreMakesTheClientResetItself() throws Exception {
		launchToFirstPage();
		// Page 14's texts overfill the payload store, so the client sends its own notice with
		// action 1 and reason 8, then navigates to page 1 again.
		server.command("push 14");
		awaitPage(0x494949); // page 14, whose texts overfill the store
		assertEquals("RESET_NOTIFICATION action=1 reason=8", server.await("RESET_NOTIFICATION", 0, 60000));
		server.await("NAV 1", 1, 20000);
		awaitPage(PAGE_1);
	}

	@Test
	public void pushesShowThePageOrAskFirst() throws Exception {
		launchToFirstPage();
		// A push with no text shows the page at once; one with text first asks in an alert dialog.
		server.command("push 2");
		awaitPage(PAGE_2);

		server.command("push 3 See the weather?");
		App.idleUntil("the prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("See the weather?", org.robolectric.Shadows.shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitPage(PAGE_3);

		server.command("push 2 Back to the news?");
		// Waits for a dialog other than the first, then declines it. The app finishes, and NAV 2
		// stays at the single one from the first push.
		App.idleUntil("the second prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idleUntil("the app to finish", 5000, () -> app.activity.isFinishing());
		assertEquals("declined, the page is not shown", 1, server.received().stream().filter(m -> m.equals("NAV 2")).count());
	}
}
