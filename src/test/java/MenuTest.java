/*
 * Checks the menus through their states and painted pixels: the start screens GameDriver recorded,
 * the label image the main menu draws from, the help and about pages, and continue with no saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start, the menu's highlight, the help and about texts, and continue without a saved game. */
public class MenuTest extends GameDriver {
	@Test
	public void startShowsTitleThenIntroThenMainMenu() {
		// The title, intro and menu screens are each seen once, in that order, and concatenate to
		// "123".
		assertEquals("" + TITLE + INTRO + MENU, startScreens);
		assertEquals(1, game.menu.state);
	}

	/** The colour of the image at x, y. */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void theSelectedItemShowsTheRightHalfOfItsLabelAndTheOthersTheLeftHalf() throws Exception {
		waitFor("the main menu", () -> menuState() == 1);
		final Image screen = Image.createImage(240, 320);
		final Image labels = (Image) field(game.menu, "menuText");
		// The label image is cut into six rows, one per item. Each row holds two halves side by
		// side.
		final int row = labels.getHeight() / 6;
		final int half = labels.getWidth() >> 1;
		while (game.menu.selectedItem != 2) {
			press(DOWN);
		}
		onGameThread(() -> game.menu.paint(screen.getGraphics()));
		// Labels are drawn at x 19 from y 208, 19 px apart. The selected item 2 shows the right
		// half of its row, while item 1 shows the left half.
		assertEquals(pixel(labels, half + 1, row * 2 + 1), pixel(screen, 19, 208 + 2 * 19 + 1));
		assertEquals(pixel(labels, 1, row + 1), pixel(screen, 19, 208 + 19 + 1));
	}

	@Test
	public void helpAndAboutShowTheirTextsInPagesAndTheRightSoftKeyGoesBack() throws Exception {
		chooseMenuItem(3);
		waitFor("the help text", () -> menuState() == 2);
		PagedText help = game.menu.textPanel;
		assertEquals("游戏玩法：", help.pageLines[0]);
		assertTrue(help.pageCount > 1);
		press(LEFT_SOFT);
		// The left soft key turns to page 2. Page 2 begins with the line that follows the first
		// page's lines. UP turns back to page 1.
		assertEquals(2, help.pageIndex);
		assertEquals(help.lines[help.pageLines.length], help.pageLines[0]);
		press(UP);
		assertEquals(1, help.pageIndex);
		assertEquals("游戏玩法：", help.pageLines[0]);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);

		chooseMenuItem(2);
		waitFor("the about text", () -> menuState() == 3);
		assertEquals("战地指挥官", game.menu.textPanel.pageLines[0]);
		assertEquals(1, game.menu.textPanel.pageCount);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);
	}

	@Test
	public void continueWithoutASavedGameGoesToTheSideChoice() throws Exception {
		chooseMenuItem(1);
		// With no saved game, continue opens the side choice as a new game does.
		waitFor("the side choice", () -> menuState() == 7);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);
	}
}
