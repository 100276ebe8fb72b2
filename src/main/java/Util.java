import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared helpers: screen size and frame time, the font, rectangle overlap, images,
 * soft-key labels and random numbers.
 */
public final class Util {
	static int screenWidth;
	static int screenHeight;
	static long frameDelay;
	/**
	 * getFontHeight and the soft-key layout both measure this font.
	 */
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// The clip of the selection square is the whole screen.
	static int cursorWidth = 240;
	static int cursorHeight = 320;
	private static Random random = new Random();

	static int getFontHeight() {
		return font.getHeight();
	}

	static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The comparisons are strict, so rectangles that only share an edge do not overlap. With
		// x1 = 0, w1 = 10 and x2 = 10 the result is false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Returns the image "/name.png", or null when it can't be read.
	 */
	static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
		} catch(IOException e) {
			return null;
		}
	}

	/**
	 * Draws the left soft-key label at the bottom left and the right one at the bottom right.
	 */
	static void drawSoftKeys(Graphics g, String left, String right, int color) {
		// The clip is reset first, because callers such as SpriteEffect leave a narrower clip set.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		// Anchor 0 places the text by its top left, which leaves one pixel below it. With a
		// 320-pixel screen and a 16-pixel font, y is 303.
		int y = screenHeight - 1 - getFontHeight();
		g.drawString(left, 1, y, 0);
		// Right-aligned with a one-pixel margin.
		g.drawString(right, screenWidth - 1 - font.stringWidth(right), y, 0);
	}

	static int[] append(int[] array, int value) {
		// Each call copies the whole array.
		int[] result = new int[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	/**
	 * A random int from min to max, both included.
	 */
	static int randomInt(int min, int max) {
		// max must be at least min, or the bound is not positive and nextInt throws.
		return min + random.nextInt(max - min + 1);
	}

	static int randomBit() {
		return random.nextInt(2);
	}

	/**
	 * The random spread of an attack's impact, 0 to 8 pixels.
	 */
	static int getLongSpread() {
		return randomInt(0, 8);
	}

	/**
	 * The random spread of an attack's impact, 0 to 4 pixels.
	 */
	static int getShortSpread() {
		return randomInt(0, 4);
	}

	static void reseed() {
		// Seeds from the clock, so each reseed gives a different sequence.
		random = new Random(System.currentTimeMillis());
	}

	static void sleep(long ms) {
		try {
			// An interrupt ends the sleep early and is ignored.
			Thread.sleep(ms);
		} catch(InterruptedException e) {
		}
	}
}
