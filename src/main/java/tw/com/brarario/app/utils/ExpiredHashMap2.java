/*
 * Caches bitmaps by URL string through soft references, so the VM may reclaim a bitmap under
 * memory pressure while its key stays in the map. Callers put and get entries. They call gc to cut
 * the map by half once it reaches its configured size, and reset to recycle every live bitmap and
 * empty the map.
 */
package tw.com.brarario.app.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExpiredHashMap2 {

	private static final String TAG = ExpiredHashMap2.class.getSimpleName();

	/**
	 * Entry count at or above which gc evicts; the constructor also sets the map's initial
	 * capacity to half of it.
	 */
	private int mMaxSize;

	private ConcurrentHashMap<String, SoftReference<Bitmap>> mCacheMap;

	public ExpiredHashMap2(int max_size) {
		mMaxSize = max_size;
		mCacheMap = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
				max_size / 2);
	}

	public void clear() {
		mCacheMap.clear();
	}

	public synchronized boolean containsKey(String key) {
		return mCacheMap.containsKey(key);
	}

	public synchronized Set<String> keySet() {
		return mCacheMap.keySet();
	}

	public void put(String url, Bitmap bitmap) {
		synchronized (mCacheMap) {
			mCacheMap.put(url, new SoftReference<Bitmap>(bitmap));
		}
	}

	public void remove(String key) {
		synchronized (mCacheMap) {
			mCacheMap.remove(key);
		}
	}

	public synchronized Bitmap get(String url) {
		SoftReference<Bitmap> softRef = mCacheMap.get(url);
		// Returns null for a url that is not cached, or once the VM has cleared the soft reference.
		return softRef == null ? null : softRef.get();
	}

	public synchronized int size() {
		return mCacheMap.size();
	}

	/**
	 * This method is not thread safe.
	 */
	public void gc() {
		// With mMaxSize 10 and 10 entries, max is 5, so five keys are removed; with fewer than 10
		// nothing happens. Keys are taken in the map's iteration order, which for
		// ConcurrentHashMap is not insertion order.
		if (mCacheMap.size() >= mMaxSize) {
			Iterator<String> iterator = mCacheMap.keySet().iterator();
			List<String> keys = new ArrayList<String>();
			List<SoftReference<Bitmap>> toRecycle = new ArrayList<SoftReference<Bitmap>>();
			while (iterator.hasNext()) {
				keys.add(iterator.next());
			}
			// drop the first half of the entries and recycle their bitmaps
			int max = mCacheMap.size() / 2;
			for (int i = 0; i < max; i++) {
				toRecycle.add(mCacheMap.remove(keys.get(i)));
			}
			// Bitmaps are recycled only after their entries have left the map, so get no longer
			// hands them out.
			for (SoftReference<Bitmap> softRef : toRecycle) {
				Bitmap bitmap = softRef.get();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Unlike clear, this frees the pixels of each bitmap still referenced before emptying the map.
	 */
	public synchronized void reset() {
		for (SoftReference<Bitmap> softRef : mCacheMap.values()) {
			Bitmap bitmap = softRef.get();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		mCacheMap.clear();
	}
}
