/*
 * showImage runs on the caller's thread and puts requests into a shared queue, guarded by the
 * queue's own monitor. A single Loader thread takes requests in order, loads each bitmap, stores
 * it in the cache and posts it to the main thread through mHandler. The view's tag is checked
 * twice, before loading and again on the main thread, because the view may be rebound in between.
 * stopThread interrupts the loader and clears the queue, and the next showImage starts a new
 * thread.
 */
package tw.com.brarario.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import tw.com.brarario.app.Prefs;

/**
 * Loads images for ImageViews on one worker thread. A name is looked up in the app's images
 * folder, then as a file path, then as an http address. The view's tag is set to the name, and
 * the bitmap is set only while the tag still names it, so a recycled row never shows a stale
 * image.
 */
public class ImageViewLoader {
	private static final String TAG = ImageViewLoader.class.getSimpleName();
	private static final String IMAGES_FOLDER = "images";
	/**
	 * Appended to the cache key of rounded copies, so the plain and rounded bitmaps of one name
	 * are cached apart, e.g. "a.png" and "a.png#rounded".
	 */
	private static final String ROUNDED_KEY = "#rounded";
	private static final int CACHE_SIZE = 20;

	private ExpiredHashMap2 mCache = new ExpiredHashMap2(CACHE_SIZE);
	private LinkedList<Request> mQueue = new LinkedList<Request>();
	/**
	 * Bound to the main looper, so bitmaps are set on the UI thread whichever thread creates the
	 * loader.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written only in showImage and stopThread; the loader thread never reads it.
	 */
	private Thread mThread;
	private int mRoundedSize = BitmapResolver.ROUNDED_SIZE;

	private static class Request {
		ImageView view;
		String url;
		boolean rounded;
	}

	/**
	 * Corner radius in dip of rounded images.
	 */
	public void setRoundedIconSize(int roundedSize) {
		mRoundedSize = roundedSize;
	}

	public void showImage(ImageView view, String url) {
		showImage(view, url, null, false);
	}

	public void showImage(ImageView view, String url, boolean rounded) {
		showImage(view, url, null, rounded);
	}

	/**
	 * Shows a cached bitmap at once; otherwise shows defaultImage until the loaded one arrives.
	 */
	public void showImage(ImageView view, String url, Bitmap defaultImage, boolean rounded) {
		// The tag is set before any early return. Even a null or cached request replaces the
		// view's previous name, so a load still pending for the old name is dropped by the tag
		// checks.
		view.setTag(url);
		if (url == null) {
			view.setImageBitmap(defaultImage);
			return;
		}
		String key = rounded ? url + ROUNDED_KEY : url;
		Bitmap bitmap = mCache.containsKey(key) ? mCache.get(key) : null;
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageBitmap(defaultImage);

		Request request = new Request();
		request.view = view;
		request.url = url;
		request.rounded = rounded;
		synchronized (mQueue) {
			// An older request for the same view is no longer wanted.
			Iterator<Request> it = mQueue.iterator();
			while (it.hasNext()) {
				if (it.next().view == view) {
					it.remove();
				}
			}
			mQueue.addLast(request);
			// Wakes the loader if it is blocked in mQueue.wait(). notify must be called while
			// holding the queue's monitor, which this block does.
			mQueue.notify();
		}
		// A loader that was never started or has ended is replaced here, so the first request
		// after stopThread starts a new thread.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread(new Loader(), TAG);
			mThread.setPriority(Thread.NORM_PRIORITY - 1);
			mThread.start();
		}
	}

	/**
	 * Recycles the cached bitmaps and empties the cache.
	 */
	public void reset() {
		mCache.reset();
	}

	public void stopThread() {
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	private Bitmap load(Request request) {
		Bitmap bitmap = null;
		try {
			// The images folder is tried first, then the name as a path of its own. For example,
			// "tp.png" is looked up under the app path's images folder, while an absolute
			// "/sdcard/x.png" fails there and is then opened directly.
			File file = new File(Prefs.getAppPath() + File.separator + IMAGES_FOLDER + File.separator + request.url);
			if (!file.exists()) {
				file = new File(request.url);
			}
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
			} else if (request.url.startsWith("http")) {
				InputStream is = new URL(request.url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
			if (bitmap != null && request.rounded) {
				// mRoundedSize is in dip, and multiplying by density converts it to pixels: 10 dip
				// at density 1.5 gives 15 px.
				float density = request.view.getContext().getResources().getDisplayMetrics().density;
				Bitmap rounded = BitmapResolver.getRoundedCornerBitmap(bitmap, (int) (mRoundedSize * density));
				// The unrounded source is recycled at once because only the rounded copy is kept
				// and cached.
				bitmap.recycle();
				bitmap = rounded;
			}
		} catch (Exception e) {
			bitmap = null;
		} catch (OutOfMemoryError e) {
			mCache.gc();
			bitmap = null;
		}
		return bitmap;
	}

	private class Loader implements Runnable {
		public void run() {
			try {
				while (!Thread.interrupted()) {
					final Request request;
					synchronized (mQueue) {
						// wait releases the monitor, so showImage can add requests meanwhile, and
						// the loop rechecks the queue after each wake. An interrupt during wait
						// throws and ends run.
						while (mQueue.isEmpty()) {
							mQueue.wait();
						}
						request = mQueue.removeFirst();
					}
					// The view was rebound to another name while this request waited, so loading
					// it would be wasted.
					if (!request.url.equals(request.view.getTag())) {
						continue;
					}
					final Bitmap bitmap = load(request);
					if (bitmap == null) {
						continue;
					}
					// Cached even if the view has since moved on, so a later showImage for the
					// same name finds it at once.
					mCache.put(request.rounded ? request.url + ROUNDED_KEY : request.url, bitmap);
					mHandler.post(new Runnable() {
						public void run() {
							// Checked again on the main thread, because the view can be rebound
							// between loading and this post running.
							if (request.url.equals(request.view.getTag())) {
								request.view.setImageBitmap(bitmap);
							}
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread ends the loader
			}
		}
	}
}
