/*
 * Resolves a url or path string to a decoded Bitmap and keeps results in memory under that exact
 * string, with a disk cache file named by the string's hashCode. getBitmap and getRoundedBitmap
 * walk the same chain of sources and differ only in the decoder they call, load or
 * loadAsRoundedBitmap. Both store into the one mCache, locking on it. Every decoder writes the
 * single static BitmapFactory.Options object. getInstance builds a new resolver, with a new empty
 * cache, on each call.
 */
package tw.com.brarario.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import tw.com.brarario.app.Prefs;

public class BitmapResolver
{
  private static final String TAG = BitmapResolver.class.getSimpleName();
  private static final int CACHE_SIZE = 20;
  private static final String CACHE_FOLDER = "cache";
  private static final String IMAGES_FOLDER = "images";
  /**
   * Default corner radius before it is multiplied by display density; with density 2.0 it becomes
   * 16 pixels.
   */
  public static final int ROUNDED_SIZE = 8;
  public static final int DOUBLE_ROUNDED_SIZE = 16;
  private ExpiredHashMap2 mCache = new ExpiredHashMap2(CACHE_SIZE);
  /**
   * Static, so every resolver and every thread decodes through this one object, and each decoder
   * sets its fields again before use.
   */
  private static BitmapFactory.Options mOptions = new BitmapFactory.Options();
  private Context mCtx;
  private File mCacheDir;

  private int mRoundedSize;

  private BitmapResolver(Context context)
  {
    mCtx = context;
    // Without mounted external storage, mCacheDir stays null, and new File(null, name) later
    // yields a bare relative path made only of the hash name.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      mCacheDir = new File(Prefs.getAppPath(), CACHE_FOLDER);
    if ((mCacheDir != null) && (!mCacheDir.exists()))
      mCacheDir.mkdirs();
    mRoundedSize = ROUNDED_SIZE;
  }

  /**
   * Only bitmaps rounded after this call use the new radius; rounded bitmaps already in mCache
   * keep the old one.
   */
  public void setRoundedIconSize(int roundedSize)
  {
    mRoundedSize = roundedSize;
  }

  public static BitmapResolver getInstance(Context context)
  {
    return new BitmapResolver(context);
  }

  public synchronized boolean containsKey(String url)
  {
    return this.mCache.containsKey(url);
  }

  /**
   * Null bitmaps are never stored, so a failed lookup is tried again on the next call.
   */
  private void addBitmapToCache(String url, Bitmap bitmap)
  {
    if (bitmap != null)
    {
      synchronized (this.mCache)
      {
        this.mCache.put(url, bitmap);
      }
    }
  }

  private Bitmap getBitmapFromCache(String url)
  {
    // Holding the mCache lock across containsKey, get, remove and put keeps other threads from
    // seeing the entry missing between the remove and the put. A key stored with a null value
    // returns null and is dropped.
    synchronized (this.mCache)
    {
      Bitmap bitmap;
      if (this.mCache.containsKey(url))
      {
        bitmap = this.mCache.get(url);
        if (bitmap != null)
        {
          // Re-insert so the entry counts as recently used
          this.mCache.remove(url);
          this.mCache.put(url, bitmap);
        }
        else
        {
          this.mCache.remove(url);
        }
      }
      else
      {
        bitmap = null;
      }
      return bitmap;
    }
  }

  // Lookup order: memory cache, assets, disk cache, the path itself,
  // the app's images folder, and finally a download into the disk cache.
  public Bitmap getBitmap(String url)
  {
    Bitmap image = getBitmapFromCache(url);
    if (image == null)
    {
      // Two urls with equal hashCode share one disk cache file; a negative hash gives a name
      // starting with a minus sign.
      String filename = String.valueOf(url.hashCode());
      File file = new File(this.mCacheDir, filename);

      if ((image = readAssets(url)) != null)
      {
        addBitmapToCache(url, image);
      }
      else if ((image = load(file.getPath())) != null)
      {
        addBitmapToCache(url, image);
      }
      else if ((image = load(url)) != null)
      {
        addBitmapToCache(url, image);
      }
      else if ((image = load(Prefs.getAppPath() + File.separator + IMAGES_FOLDER + File.separator + url)) != null)
      {
        addBitmapToCache(url, image);
      }
      else
      {
        InputStream is = null;
        OutputStream os = null;
        try
        {
          is = new URL(url).openStream();
          // The download is written to the disk cache file first, so a later call finds it through
          // load(file.getPath()) without network access.
          os = new FileOutputStream(file);
          IOUtils.CopyStream(is, os);
          if ((image = load(file.getPath())) != null)
            addBitmapToCache(url, image);
        }
        catch (Exception ex)
        {
          image = null;
        }
        finally
        {
          try {
            if (is != null) is.close();
            if (os != null) os.close();
          }
          catch (IOException ex) {
          }
        }
      }
    }
    return image;
  }

  /**
   * This method shares mCache and its keys with getBitmap. Whichever method caches a url first
   * decides whether the other one gets the rounded or the plain bitmap.
   */
  public synchronized Bitmap getRoundedBitmap(String url)
  {
    // Synchronized on this, so rounded lookups run one at a time, while the cache helpers lock on
    // mCache instead.
    float density = mCtx.getResources().getDisplayMetrics().density;
    Bitmap image = getBitmapFromCache(url);
    if (image == null)
    {
      String filename = String.valueOf(url.hashCode());
      File file = new File(mCacheDir, filename);

      if ((image = readAssets(url)) != null)
      {
        // Radius in pixels: mRoundedSize 8 at density 1.5 gives (int)12.0 = 12.
        image = getRoundedCornerBitmap(image, (int)(this.mRoundedSize * density));
        addBitmapToCache(url, image);
      }
      else if ((image = loadAsRoundedBitmap(file.getPath())) != null)
      {
        addBitmapToCache(url, image);
      }
      else if ((image = loadAsRoundedBitmap(url)) != null)
      {
        addBitmapToCache(url, image);
      }
      else if ((image = loadAsRoundedBitmap(Prefs.getAppPath() + File.separator + IMAGES_FOLDER + File.separator + url)) != null)
      {
        addBitmapToCache(url, image);
      }
      else
      {
        InputStream is = null;
        OutputStream os = null;
        try
        {
          is = new URL(url).openStream();
          os = new FileOutputStream(file);
          IOUtils.CopyStream(is, os);
          if ((image = loadAsRoundedBitmap(file.getPath())) != null)
            addBitmapToCache(url, image);
        }
        catch (Exception ex)
        {
          image = null;
        }
        finally
        {
          try {
            if (is != null) is.close();
            if (os != null) os.close();
          }
          catch (IOException ex) {
          }
        }
      }
    }
    return image;
  }

  private Bitmap readAssets(String url)
  {
    InputStream is = null;
    Bitmap bitmap = null;
    float density = mCtx.getResources().getDisplayMetrics().density;

    // The source is treated as DENSITY_HIGH (240 dpi) and scaled to 160 times the device density:
    // at density 1.5 the target is 240 and nothing scales, while at density 3.0 the target is 480
    // and the image is doubled.
    mOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
    mOptions.inTargetDensity = ((int)(DisplayMetrics.DENSITY_DEFAULT * density));
    mOptions.inScaled = true;
    mOptions.inPurgeable = true;
    mOptions.inInputShareable = true;

    // RGB_565 uses 2 bytes per pixel and has no alpha channel, so transparent areas of the source
    // are lost.
    mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    mOptions.inJustDecodeBounds = false;
    try
    {
      is = mCtx.getAssets().open(url);
      bitmap = BitmapFactory.decodeStream(is, null, mOptions);
    }
    catch (Exception ex) {
    }
    catch (OutOfMemoryError e) {
      // An OutOfMemoryError trims the memory cache and returns null instead of propagating.
      gc();
    } finally {
      if (is != null)
        try {
          is.close();
        }
        catch (IOException ex) {
        }
    }
    return bitmap;
  }

  public synchronized void reset()
  {
    this.mCache.reset();
  }

  public synchronized void gc()
  {
    this.mCache.gc();
  }

  private Bitmap load(String bitmapPath)
  {
    Bitmap bitmap = null;
    Bitmap qualityBitmap = null;
    InputStream is = null;
    float density = mCtx.getResources().getDisplayMetrics().density;
    mOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
    mOptions.inTargetDensity = ((int)(DisplayMetrics.DENSITY_DEFAULT * density));
    mOptions.inScaled = true;
    mOptions.inPurgeable = true;
    mOptions.inInputShareable = true;
    try
    {
      mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      // First pass only reads the bounds to pick a sample size
      mOptions.inJustDecodeBounds = true;
      is = new FileInputStream(bitmapPath);
      // With inJustDecodeBounds set, the decoder returns null and only fills outWidth and
      // outHeight, so bitmap stays null.
      bitmap = BitmapFactory.decodeStream(is, null, mOptions);
      // The loop below runs only when outWidth / 2 >= ceil(outWidth * density). For outWidth 400
      // at density 2.0, width is 800 and 200 >= 800 fails, so inSampleSize stays 1.
      int width = (int)Math.ceil(mOptions.outWidth * density);
      int height = (int)Math.ceil(mOptions.outHeight * density);

      int inSampleSize = 1;
      while ((mOptions.outWidth / 2 >= width) && (mOptions.outHeight / 2 >= height))
      {
        width /= 2;
        height /= 2;
        inSampleSize++;
      }
      mOptions.inSampleSize = inSampleSize;
      mOptions.inJustDecodeBounds = false;
      // The first pass consumed the stream, so the file is opened again for the real decode.
      is.close();
      is = new FileInputStream(bitmapPath);
      qualityBitmap = BitmapFactory.decodeStream(is, null, mOptions);
      return qualityBitmap;
    }
    catch (IOException ex)
    {
      // A missing file throws FileNotFoundException and returns null here, which makes getBitmap
      // try its next source.
      return bitmap;
    }
    catch (OutOfMemoryError e)
    {
      Log.e(TAG, "Create bitmap failed at RGB_565 Config: " + e.getMessage());
      bitmap = null;
      gc();
    }
    finally
    {
      if (is != null)
        try {
          is.close();
        }
        catch (IOException ex) {
        }
    }
    return bitmap;
  }

  private Bitmap loadAsRoundedBitmap(String bitmapPath)
  {
    Bitmap bitmap = null;
    Bitmap qualityBitmap = null;
    InputStream is = null;
    float density = mCtx.getResources().getDisplayMetrics().density;
    mOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
    mOptions.inTargetDensity = ((int)(DisplayMetrics.DENSITY_DEFAULT * density));
    mOptions.inScaled = true;
    mOptions.inPurgeable = true;
    mOptions.inInputShareable = true;
    try
    {
      mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      // First pass only reads the bounds to pick a sample size
      mOptions.inJustDecodeBounds = true;
      is = new FileInputStream(bitmapPath);
      BitmapFactory.decodeStream(is, null, mOptions);
      int width = (int)Math.ceil(mOptions.outWidth * density);
      int height = (int)Math.ceil(mOptions.outHeight * density);

      int inSampleSize = 1;
      while ((mOptions.outWidth / 2 >= width) && (mOptions.outHeight / 2 >= height))
      {
        width /= 2;
        height /= 2;
        inSampleSize++;
      }
      mOptions.inSampleSize = inSampleSize;
      mOptions.inJustDecodeBounds = false;
      is.close();
      is = new FileInputStream(bitmapPath);
      Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, mOptions);
      // A file that exists but is not an image decodes to null and is returned as null.
      if (decodedBitmap != null)
      {
        qualityBitmap = getRoundedCornerBitmap(decodedBitmap, (int)(this.mRoundedSize * density));
        // getRoundedCornerBitmap draws into a new bitmap, so the plain decode is no longer needed
        // and is recycled to free its pixels at once.
        decodedBitmap.recycle();
      }
      return qualityBitmap;
    }
    catch (IOException ex)
    {
      return bitmap;
    }
    catch (OutOfMemoryError e)
    {
      Log.e(TAG, "Create bitmap failed at RGB_565 Config: " + e.getMessage());
      gc();
    }
    finally
    {
      if (is != null)
        try {
          is.close();
        }
        catch (IOException ex) {
        }
    }
    return bitmap;
  }

  /**
   * Paints an anti-aliased rounded rectangle as a mask, then draws the source with SRC_IN so only
   * pixels inside the mask survive, leaving transparent corners. The result is a new ARGB_8888
   * bitmap of the same size, and the input stays with the caller.
   */
  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
  {
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    // Only the alpha of this colour matters: SRC_IN keeps the source colour wherever the mask is
    // opaque.
    int color = 0xff424242;
    Paint paint = new Paint();
    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    RectF rectF = new RectF(rect);
    float roundPx = pixels;

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    return output;
  }
}
