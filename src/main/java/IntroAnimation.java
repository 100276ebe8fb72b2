import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro of screens wider than 128 px: the logo centred on black for 4000 ms of frames.
 */
public final class IntroAnimation {
	private int width;
	private int height;
	private int frames;
	private Image logo;

	IntroAnimation(int width, int height) {
		this.width = width;
		this.height = height;
		logo = Util.loadImage("logo/ani0");
	}

	final void draw(Graphics g) {
		frames++;
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The shift binds looser than the minus, so each coordinate is (screen - logo) / 2, which
		// centres the logo.
		g.drawImage(logo, width - logo.getWidth() >> 1, height - logo.getHeight() >> 1, 0);
	}

	final boolean isFinished() {
		// The frame count comes from the delay: at 100 ms per frame this ends after 40 frames.
		return frames >= 4000L / Util.frameDelay;
	}
}
