/*
 * Static helpers that paint a white grid or a plain white bitmap, decode a file with a low-memory
 * fallback, and build a StateListDrawable from two drawables; one static options object serves
 * every decode.
 */
package tw.com.brarario.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class BitmapUtils
{
	public static int BACKGROUND_COLOR = Color.argb(255, 255, 255, 255);
	private static int LINE_COLOR = Color.argb(255, 154, 154, 154);

	private static BitmapFactory.Options options = new BitmapFactory.Options();

	/**
	 * Arguments come as height then width. Lines are drawn every size pixels from 0 while i <
	 * width / size, so width 100 and size 30 gives lines at 0, 30 and 60. A size of 0 throws
	 * ArithmeticException.
	 */
	public static Bitmap drawBackground(int size, int height, int width)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		Paint background = new Paint();
		background.setColor(BACKGROUND_COLOR);

		cv.drawRect(0, 0, width, height, background);
		background.setAntiAlias(true);
		background.setColor(LINE_COLOR);
		int i;
		for (i = 0; i < (width / size); i++)
		{
			cv.drawLine(i * size, 0, i * size, height, background);
		}
		for (i = 0; i < (height / size); i++)
		{
			cv.drawLine(0, i * size, width, i * size, background);
		}
		return bitmap;
	}

	public static Bitmap drawEmptyBackground(int size)
	{
		// RGB_565 has no alpha, which a solid white fill does not need.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Canvas cv = new Canvas(bitmap);
		Paint background = new Paint();
		background.setColor(BACKGROUND_COLOR);

		cv.drawRect(0, 0, size, size, background);
		return bitmap;
	}

	public static Bitmap loadBitmap(String bitmapPath)
	{
		Bitmap bitmap = null;
		try
		{
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(bitmapPath, options);
		}
		catch (OutOfMemoryError e)
		{
			try
			{
				// ALPHA_8 keeps one byte per pixel and drops all colour. Because options is
				// static, the next call sets RGB_565 again before decoding.
				options.inPreferredConfig = Bitmap.Config.ALPHA_8;
				bitmap = BitmapFactory.decodeFile(bitmapPath, options);
			}
			catch (OutOfMemoryError err)
			{
				// Give up and return null
			}
		}
		return bitmap;
	}

	/**
	 * StateListDrawable uses the first entry whose states match, in the order added; a negative
	 * attribute means that state must be absent. An empty set matches any state. stateNotNeeded
	 * shows while the view is neither pressed nor focused.
	 */
	public static StateListDrawable loadStateListDrawable(Drawable stateNotNeeded, Drawable focused)
	{
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]
		{ -android.R.attr.state_pressed, -android.R.attr.state_focused }, stateNotNeeded);
		// Because this entry is checked second, a disabled view that is not pressed also gets
		// stateNotNeeded, even when focused.
		stateListDrawable.addState(new int[]
		{ -android.R.attr.state_pressed, -android.R.attr.state_enabled }, stateNotNeeded);
		stateListDrawable.addState(new int[]
		{ -android.R.attr.state_focused, -android.R.attr.state_enabled }, focused);
		stateListDrawable.addState(new int[]
		{}, focused);
		return stateListDrawable;
	}
}
