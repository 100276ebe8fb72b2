/*
 * Exit (item 5) asks first. The right soft key returns to the main menu. The left soft key opens
 * the last screen (state 5), where the MIDlet is still current until that screen's right soft key
 * ends it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks, shows the last screen, and its right soft key ends the MIDlet. */
public class ExitTest extends GameDriver {
	@Test
	public void exitAsksThenTheLastScreenEndsTheMidlet() throws Exception {
		chooseMenuItem(5);
		waitFor("the exit question", () -> menuState() == 10);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);
		chooseMenuItem(5);
		waitFor("the exit question", () -> menuState() == 10);
		press(LEFT_SOFT);
		waitFor("the last screen", () -> menuState() == 5);
		assertEquals(MyMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		press(RIGHT_SOFT);
		waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != MyMIDlet.instance);
	}
}
