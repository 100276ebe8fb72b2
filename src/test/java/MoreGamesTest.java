/*
 * "More games" (item 4) asks first. The right soft key returns to the main menu with no platform
 * request made. The left soft key ends the MIDlet and makes the request. The listener collects the
 * emulator's messages in request, where the request's text is checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** "More games" asks, then makes its platform request and ends the MIDlet. */
public class MoreGamesTest extends GameDriver {
	static String request = "";

	@Test
	public void moreGamesAsksThenRequestsThePortalAndEnds() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				request += text;
			}
		});
		chooseMenuItem(4);
		waitFor("the question", () -> menuState() == 6);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);
		// Cancelling has added no message text.
		assertEquals("", request);
		chooseMenuItem(4);
		waitFor("the question", () -> menuState() == 6);
		press(LEFT_SOFT);
		waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != MyMIDlet.instance);
		waitFor("the platform request", () -> request.contains("http://games.portal.example/go"));
	}
}
