/*
 * Plain holder that draws a bitmap centred on an integer position and tests taps near it. init
 * must supply the bitmap first, because isPressed and draw use it without a null check.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PoiView {
	private int x = 0;
	private int y = 0;
	private int width;
	private int height;
	private Bitmap bitmap;

	private static final int PROPER_AREA = 48;

	public void init(Bitmap newBitmap) {
		bitmap = newBitmap;

		width = newBitmap.getWidth();
		height = newBitmap.getHeight();
	}

	public void setPosition(int newX, int newY) {
		this.x = newX;
		this.y = newY;
	}

	public boolean isPressed(int tx, int ty) {
		int width = bitmap.getWidth() < PROPER_AREA ? PROPER_AREA : bitmap.getWidth();
		int height = bitmap.getHeight() < PROPER_AREA ? PROPER_AREA : bitmap.getHeight();

		// The touch box is centred on the tap rather than on the bitmap; the test comes out the
		// same either way. Example: with a 32 px bitmap the box is 48 wide, so a tap at (100, 100)
		// hits positions from 76 to 124.
		float x = tx - width / 2;
		float y = ty - height / 2;

		if (this.x >= (int) x && this.x <= (int) (width + x) && this.y >= (int) y
				&& this.y <= (int) (height + y)) {
			return true;
		} else {
			return false;
		}
	}

	public void draw(Canvas canvas) {
		// just draw
		canvas.drawBitmap(bitmap, (int) (this.x - width / 2), (int) (this.y - height / 2), null);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

}
