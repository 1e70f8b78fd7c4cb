/*
 * Bitmap cache keyed by Tile on a ConcurrentHashMap, with synchronized accessors. gc frees part of
 * it once it reaches mMaxSize, reset recycles every bitmap, and clear drops entries without
 * recycling them.
 */
package tw.com.brarario.app.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.brarario.app.taiwan_go.model.Tile;

public class ExpiredHashMap
{
	private static final String TAG = ExpiredHashMap.class.getSimpleName();
	private ConcurrentHashMap<Tile, Bitmap> mCacheMap;
	private int mMaxSize = 0;

	public ExpiredHashMap(int size)
	{
		mMaxSize = size;
		mCacheMap = new ConcurrentHashMap<Tile, Bitmap>(size / 2);
	}

	public void clear()
	{
		mCacheMap.clear();
	}

	public synchronized boolean containsKey(Tile key)
	{
		return mCacheMap.containsKey(key);
	}

	public synchronized Set<Tile> keySet()
	{
		return mCacheMap.keySet();
	}

	public synchronized void put(Tile key, Bitmap value)
	{
		mCacheMap.put(key, value);
	}

	public synchronized void remove(Tile key)
	{
		mCacheMap.remove(key);
	}

	public synchronized Bitmap get(Tile key)
	{
		return mCacheMap.get(key);
	}

	public synchronized int size()
	{
		return mCacheMap.size();
	}

	/**
	 * recycle 掉一半的 cache bitmap
	 */
	public void gc()
	{
		// With mMaxSize 20, nothing happens below 20 entries; at 21 entries size / 2 = 10 of them
		// are removed.
		if (mCacheMap.size() < mMaxSize)
			return;

		// Keys are taken in the map's iteration order, which follows hashing, not insertion or
		// last use.
		Iterator<Tile> it = mCacheMap.keySet().iterator();
		List<Tile> tiles = new ArrayList<Tile>();
		List<Bitmap> removes = new ArrayList<Bitmap>();
		while (it.hasNext())
			tiles.add(it.next());

		int size = mCacheMap.size() / 2;
		for (int i = 0; i < size; i++)
		{
			removes.add(mCacheMap.remove(tiles.get(i)));
		}
		for (Bitmap bitmap : removes)
		{
			// A key removed by another thread between the snapshot and this removal yields null
			// here.
			if (bitmap != null)
				bitmap.recycle();
		}
	}

	public synchronized void reset()
	{
		for (Bitmap value : mCacheMap.values())
		{
			if (value != null)
				value.recycle();
		}
		mCacheMap.clear();
	}
}
