/**
 * Centres the view on a target point, clamping the offset between zero and the negative overhang
 * of the map past the screen. Screen size and the resulting scroll are static, so all instances
 * share them and each construction overwrites the screen size.
 */
public final class Camera {
	int offsetX;
	int offsetY;
	static int scrollX;
	static int scrollY;
	static int screenWidth;
	static int screenHeight;

	Camera(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	final void centerOn(int targetX, int targetY, int targetWidth, int targetHeight, int mapWidth, int mapHeight) {
		this.offsetX = (screenWidth - 1 >> 1) - targetX;
		if(this.offsetX > 0) {
			this.offsetX = 0;
		}

		if(this.offsetX < -(mapWidth - screenWidth)) {
			this.offsetX = -(mapWidth - screenWidth);
		}

		this.offsetY = (screenHeight - 1 >> 1) - targetY;
		if(this.offsetY > 0) {
			this.offsetY = 0;
		}

		if(this.offsetY < -(mapHeight - screenHeight)) {
			this.offsetY = -(mapHeight - screenHeight);
		}

		scrollX = -this.offsetX;
		scrollY = -this.offsetY;
	}
}
