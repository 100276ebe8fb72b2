import javax.microedition.lcdui.Graphics;

public final class ScrollTransition {
	private int offsetY;
	private int offsetX = 0;
	int state;

	ScrollTransition() {
		this.offsetY = 0;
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
			sprite.setAnimation(this.offsetX);
			sprite.setFrame(this.offsetY);
			sprite.setPosition(x, y);
			if(Collision.intersects(Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight, sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight())) {
				g.setClip(Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight);
				sprite.draw(g);
			}
		default:
		}
	}

	/**
	 * mode is ignored, and both offsets are reset before activating.
	 */
	final void begin(int mode) {
		this.offsetX = 0;
		this.offsetY = 0;
		this.state = 2;
	}

	/**
	 * Reports completion once the sprite's update brings its y offset back to 0.
	 */
	final boolean advance(Sprite sprite) {
		if(this.state == 2) {
			sprite.setAnimation(this.offsetX);
			sprite.setFrame(this.offsetY);
			sprite.update();
			this.offsetY = sprite.getFrame();
			return this.offsetY == 0;
		} else {
			return false;
		}
	}
}
