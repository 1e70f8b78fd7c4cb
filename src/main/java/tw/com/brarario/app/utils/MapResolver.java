/*
 * Resolves map tiles to bitmaps through one shared instance. fill registers a file path for each
 * tile. getTile then tries an in-memory cache, a cache-directory file keyed by the path's hash,
 * two local paths and finally a download into that cache file, keeping any loaded bitmap in
 * memory. Public methods synchronize on the instance, and cache access also locks the cache
 * object.
 */
package tw.com.brarario.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.model.MapFile;
import tw.com.brarario.app.taiwan_go.model.Tile;

public class MapResolver {

	private static final String TAG = MapResolver.class.getSimpleName();

	/**
	 * Created once by getInstance; the context from that first call is the one used for all later
	 * decoding.
	 */
	private static MapResolver INSTANCE = null;

	private Context mCtx;

	public static final int CACHE_SIZE = 20;

	private static final String MAP_FOLDER = "map";
	private static final String CACHE_FOLDER = "cache";

	private ExpiredHashMap mCache;
	private HashMap<Tile, String> mFiles;

	/**
	 * Shared decode options, reset at the start of each load so a fallback to ALPHA_8 in one call
	 * does not carry into the next.
	 */
	private static BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private File mCacheDir = null;

	private MapResolver(Context context) {
		mCache = new ExpiredHashMap(CACHE_SIZE);
		mFiles = new HashMap<Tile, String>();
		mCtx = context;

		// The cache directory is set only when external storage is mounted; otherwise mCacheDir
		// stays null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mCacheDir = new File(Prefs.getAppPath(), CACHE_FOLDER);
		}

		if (mCacheDir != null && !mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	public static MapResolver getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new MapResolver(context);
		}
		return INSTANCE;
	}

	/**
	 * True only for tiles registered by fill since the last reset.
	 */
	public synchronized boolean IsValidTile(Tile key) {
		return mFiles.containsKey(key);
	}

	/**
	 * Looks the tile up in the memory cache, then the cache directory, then
	 * the local path, and finally downloads it into the cache directory.
	 * 
	 * @param key
	 * @return bitmap, or null if the tile could not be loaded
	 */
	public synchronized Bitmap getTile(Tile key) {
		Bitmap value = getBitmapFromCache(key);
		if (null == value) {
			String url = mFiles.get(key);
			// Downloads are cached under the decimal string of the path's hashCode, so the same
			// path always maps to the same cache file.
			String hash = String.valueOf(url.hashCode());
			File cacheFile = new File(mCacheDir, hash);
			value = load(cacheFile.getPath());

			if (value != null) {
				// save cache
				addBitmapToCache(key, value);
			} else {
				// external directory
				value = load(Prefs.getAppPath() + File.separator + url);

				if (value != null) {
					// save cache
					addBitmapToCache(key, value);
				} else {
					value = load(url);
					if (value != null) {
						// save cache
						addBitmapToCache(key, value);
					} else {
						// online
						InputStream is = null;
						OutputStream os = null;
						try {
							is = new URL(url).openStream();

							// The download is written to the cache file and then decoded from
							// disk, so the next request finds it in the cache directory.
							os = new FileOutputStream(cacheFile);

							IOUtils.CopyStream(is, os);

							os.close();

							value = load(cacheFile.getPath());

							if (value != null) {
								// save cache
								addBitmapToCache(key, value);
							}

						} catch (Exception err) {
							Log.e(TAG, err.getMessage() + err);
							value = null;
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (os != null) {
									os.close();
								}
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
		return value;
	}

	private void addBitmapToCache(Tile key, Bitmap value) {
		if (value != null) {
			synchronized (mCache) {
				mCache.put(key, value);
			}
		}
	}

	private Bitmap getBitmapFromCache(Tile key) {
		Bitmap value = null;

		synchronized (mCache) {
			if (mCache.containsKey(key)) {
				value = mCache.get(key);
				if (value != null) {
					// Remove the existing entry (if any) and add it
					// since there is no put-to-front operation
					mCache.remove(key);
					mCache.put(key, value);
				} else {
					// A null stored value is dropped so that the entry cannot block a later
					// reload.
					mCache.remove(key);
				}
			}
		}

		return value;
	}

	public synchronized void reset() {
		mFiles.clear();
		mCache.reset();
		System.gc();
	}

	public synchronized void gc() {
		mCache.gc();
	}

	public synchronized void fill(Context context, List<MapFile> mapFiles) {
		for (MapFile file : mapFiles) {
			// Map files number tiles from 1, so X and Y shift to 0-based indices, with Y becoming
			// the column: X=3, Y=5 gives Tile(4, 2).
			int col = file.getY() - 1;
			int row = file.getX() - 1;
			Tile tile = new Tile(col, row);
			mFiles.put(tile, Prefs.getAppPath() + File.separator + MAP_FOLDER
					+ File.separator + file.getPath());
		}
	}

	private Bitmap load(String filePath) {
		Bitmap value = null;
		InputStream is = null;

		float density = mCtx.getResources().getDisplayMetrics().density;

		// Tiles are decoded as high-density images and scaled to the screen: at density 1.0 the
		// target is 160, so a 240-pixel tile decodes at 160 pixels; at density 1.5 the target
		// equals 240 and no scaling occurs.
		mOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
		mOptions.inTargetDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
		mOptions.inScaled = true;
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			try {
				is = new FileInputStream(filePath);

				value = BitmapFactory.decodeStream(is, null, mOptions);
			} catch (FileNotFoundException fe) {
				value = null;
			} catch (OutOfMemoryError oe) {

				Log.e(TAG,
						"Create bitmap failed at RGB_565 Config: "
								+ oe.getMessage());
				value = null;
				// When memory runs out, the cache is trimmed before retrying with ALPHA_8, which
				// uses one byte per pixel instead of RGB_565's two.
				gc();

				// try a lower memory consuming way to allocate the bitmap
				try {
					mOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
					is.close();
					is = new FileInputStream(filePath);

					value = BitmapFactory.decodeFile(filePath, mOptions);
				} catch (IOException fe) {
					value = null;
				} catch (OutOfMemoryError oee) {
					Log.e(TAG,
							"Create bitmap failed at ALPHA_8 Config: "
									+ oee.getMessage());

					value = null;
					gc();
				}
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		return value;
	}
}
