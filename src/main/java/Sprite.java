import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's animated sprite. Its definition file holds, as a byte count, the animations; each
 * animation holds, as a byte count, its frames; each frame is six shorts (the region's x, y,
 * width and height in the image, then its offset from the sprite's position), a byte count of
 * reference points and two shorts for each point, again from the sprite's position.
 */
public final class Sprite {
	private Image image;
	private short[][][] frames;
	private short[][][] points;
	private int animation;
	private int frame;
	private int x;
	private int y;

	Sprite(String definition, String imagePath) {
		try {
			image = Image.createImage(imagePath);
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(definition));
			frames = new short[in.readByte()][][];
			points = new short[frames.length][][];
			for(int a = 0; a < frames.length; ++a) {
				frames[a] = new short[in.readByte()][6];
				points[a] = new short[frames[a].length][];
				for(int f = 0; f < frames[a].length; ++f) {
					for(int i = 0; i < 6; ++i) {
						frames[a][f][i] = in.readShort();
					}
					// Each point is two shorts, x then y, so the stored count is doubled.
					points[a][f] = new short[in.readByte() << 1];
					for(int i = 0; i < points[a][f].length; ++i) {
						points[a][f][i] = in.readShort();
					}
				}
			}
			in.close();
		} catch(IOException e) {
			// Rethrown unchecked, with the definition's name, so a bad file is named in the
			// failure.
			throw new RuntimeException(new StringBuffer(definition).append(": ").append(e).toString());
		}
	}

	final void setAnimation(int a) {
		// Resets the frame, so a caller that also sets a frame must call setFrame after this.
		animation = a;
		frame = 0;
	}

	final void setFrame(int f) {
		frame = f;
	}

	final int getFrame() {
		return frame;
	}

	final void update() {
		// Wraps to 0 after the last frame; SpriteEffect.advance reads that wrap as the end of the
		// animation.
		frame = frame < frames[animation].length - 1 ? frame + 1 : 0;
	}

	/**
	 * How many frames follow the current one in the animation.
	 */
	final int getRemaining() {
		// 0 on the last frame.
		return frames[animation].length - 1 - frame;
	}

	final void setPosition(int px, int py) {
		x = px;
		y = py;
	}

	final int getX() {
		// Shorts 4 and 5 of a frame are its offset from the sprite's position.
		return x + frames[animation][frame][4];
	}

	final int getY() {
		return y + frames[animation][frame][5];
	}

	final int getWidth() {
		return frames[animation][frame][2];
	}

	final int getHeight() {
		return frames[animation][frame][3];
	}

	final int getPixelX(int n) {
		// Point n sits at index 2n and its y at 2n + 1.
		return x + points[animation][frame][n << 1];
	}

	final int getPixelY(int n) {
		return y + points[animation][frame][(n << 1) + 1];
	}

	final void draw(Graphics g) {
		short[] f = frames[animation][frame];
		// Transform 0 draws the region unrotated and unmirrored.
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, getX(), getY(), Graphics.TOP | Graphics.LEFT);
	}
}
