import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {
	private int frame;
	private int animation = 0;
	int state;

	SpriteEffect() {
		this.frame = 0;
		this.state = 1;
	}

	/**
	 * State 1 is idle and draws nothing. State 2 is active. Painting is clipped to the visible
	 * screen and is skipped when the sprite lies fully off-screen.
	 */
	final void render(Graphics g, Sprite sprite, int x, int y) {
		switch(this.state) {
		case 1:
			return;
		case 2:
			// setAnimation resets the frame, so the stored frame has to be set after it.
			sprite.setAnimation(this.animation);
			sprite.setFrame(this.frame);
			sprite.setPosition(x, y);
			if(Util.intersects(Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight, sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight())) {
				// The clip stays set to the visible screen after this call.
				g.setClip(Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight);
				sprite.draw(g);
			}
		// Case 2 falls through into this empty default, which does nothing.
		default:
		}
	}

	/**
	 * mode is ignored, and the animation and frame are reset before activating.
	 */
	final void begin(int mode) {
		this.animation = 0;
		this.frame = 0;
		this.state = 2;
	}

	/**
	 * Reports completion once the sprite's update brings its frame back to 0.
	 */
	final boolean advance(Sprite sprite) {
		if(this.state == 2) {
			sprite.setAnimation(this.animation);
			sprite.setFrame(this.frame);
			sprite.update();
			this.frame = sprite.getFrame();
			// A one-frame animation wraps at once, so it reports completion on every call.
			return this.frame == 0;
		} else {
			return false;
		}
	}
}
