/*
 * Decodes raw image resources into RGB_565 bitmaps and builds a copy of a bitmap with a fading
 * mirror image below it. The loaders open the resource stream, decode it with density scaling
 * options, and close the stream in every case. createReflectedImageFromResouce first reads only
 * the bounds, picks a power-of-two sample size and decodes. It then passes the result to
 * createReflectedImage and recycles the decoded source.
 */
package tw.com.brarario.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
	private static final String TAG = "Utils";
	
    /**
     * Get a Bitmap resource without reflection.
     */
    public static Bitmap getBitmapFromResouce(Context context, int resId) {
		float scale = context.getResources().getDisplayMetrics().density;
    	InputStream is = null;
    	Bitmap bitmap = null;
    	BitmapFactory.Options opt = new BitmapFactory.Options();
		// Source pixels are treated as hdpi (240) and scaled to 160 times the screen density. For
		// example, at density 1.0 a 240-pixel-wide image decodes 160 pixels wide.
		opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        opt.inTargetDensity = (int)(DisplayMetrics.DENSITY_DEFAULT*scale);
        // RGB_565 has no alpha channel, so transparent areas of the resource come out opaque.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inScaled = true;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        try {
            is = context.getResources().openRawResource(resId);
    		bitmap = BitmapFactory.decodeStream(is, null, opt);
		} catch (OutOfMemoryError e) {
		} catch(Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
    	// Null whenever decoding failed or threw, including OutOfMemoryError, since both catches
    	// are empty.
    	return bitmap;
    }

    /**
     * Get a Bitmap resource without reflection. (Without DisplayMetrics)
     */
    public static Bitmap getBitmapFromResouce2(Context context, int resId) {
    	// Unlike the loader above, no inDensity or inTargetDensity is set, so the result is not
    	// scaled by the screen density.
    	InputStream is = null;
    	Bitmap bitmap = null;
    	BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inScaled = true;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        try {
            is = context.getResources().openRawResource(resId);
    		bitmap = BitmapFactory.decodeStream(is, null, opt);
		} catch (OutOfMemoryError e) {
		} catch(Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
    	return bitmap;
    }
    
    /**
     * Returns the resource, scaled for this screen, with a reflection added. Returns null if
     * decoding yields nothing or an IOException or OutOfMemoryError occurs.
     */
    public static Bitmap createReflectedImageFromResouce(Context context, int resId, int reflectionGap) {
    	float scale = context.getResources().getDisplayMetrics().density;
    	InputStream is = null;
    	Bitmap reflectedImage = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        opt.inTargetDensity = (int)(DisplayMetrics.DENSITY_DEFAULT*scale);
        opt.inScaled = true;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        try {
        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
            // The first pass fills only outWidth and outHeight and allocates no pixels. The stream
            // is then closed and reopened, because the real decode needs it from the start.
            opt.inJustDecodeBounds = true;
            is = context.getResources().openRawResource(resId);
            BitmapFactory.decodeStream(is, null, opt);
            is.close();
            int w, h;
            // The target size is the bounds times density over 1.5, plus 0.5, rounded up. A
            // 480x320 source at density 1.0 gives 320.5, so 321, and 213.8, so 214. Since 240 is
            // under 321, the loop below does not run and the sample size stays 1.
            w = (int) Math.ceil(opt.outWidth * (scale / 1.5) + 0.5);
            h = (int) Math.ceil(opt.outHeight * (scale / 1.5) + 0.5);
            int inSampleSize = 1;
			// The loop body runs only when half the source size is still at least the target size
			// times the sample size in both dimensions; each pass doubles the sample size. A failed
			// bounds pass (width -1) gives a target of 0 and no sampling.
			while (w > 0 && opt.outWidth/2>=w && opt.outHeight/2>=h) {
				w *= 2;
				h *= 2;
				inSampleSize *= 2;
		    }
			opt.inSampleSize = inSampleSize;
            // Reset, so the second decode returns pixels instead of null.
            opt.inJustDecodeBounds = false;
            is = context.getResources().openRawResource(resId);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            if (bitmap != null) {
            	// reflection
	            reflectedImage = createReflectedImage(bitmap, reflectionGap);
	            // The reflected image is a separate new bitmap, so the decoded source can be
	            // recycled at once.
	            bitmap.recycle();
            }
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
    	return reflectedImage;
    }
    
    /**
     * The result is height + height/2 rows tall: the original on top, then reflectionGap rows,
     * then the lower half flipped, fading out. For a 100x80 source the canvas is 100x120, and rows
     * 40 to 79 are mirrored starting at y = 80 + gap.
     */
    public static Bitmap createReflectedImage(Bitmap originalImage, int reflectionGap) {
    	final Matrix matrix = new Matrix();
        // A negative y scale flips the copied half upside down.
        matrix.preScale(1.0f, -1.0f);
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Bitmap reflectionImage =
            Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);
        // ARGB_8888 keeps an alpha channel, which the DST_IN fade below writes into.
        Bitmap bitmapWithReflection =
            Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        Paint deafaultPaint = new Paint();
        // A default Paint is opaque black, so the gap band is filled black before the fade.
        canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // The mask runs from alpha 0x70 (about 44%) at the original's bottom edge down to 0.
        // DST_IN keeps only the mask's alpha, so the gap and reflection fade toward transparent.
        LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
                bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

        return bitmapWithReflection;
    }
}
