/*
 * Feeds a Gallery of cover images that appears to loop without end by reporting a huge count and
 * mapping each position onto the image array with a modulo. Bitmaps are decoded once per resource
 * id and kept in mCache until clearCache recycles them. setSelection stores the selected position
 * and redraws, and getView sizes each cover by its distance from that position, so the selected
 * one is largest and the others get smaller and lower.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.Utils;

public class CoverAdapter extends BaseAdapter {
	private static final String TAG = CoverAdapter.class.getSimpleName();

	/**
	 * -1 means no selection; every position then counts as unselected, with a distance of position
	 * + 1.
	 */
	private int mCurrentSelection = -1;

	private Context mContext;

	/**
	 * Keyed by drawable resource id; a null decode result is stored too, so containsKey stays true
	 * and a failed decode is not retried.
	 */
	private Map<Integer, Bitmap> mCache = new HashMap<Integer, Bitmap>();

	private Integer[] mImageIds;

	private LayoutInflater mInflater;

	/**
	 * Scratch values reused by each getView call; they carry no meaning between calls.
	 */
	private float mWidth;
	private float mHeight;

	public CoverAdapter(Context ctx, Integer[] imageIds) {
		mContext = ctx;
		assert imageIds != null;
		mImageIds = imageIds;

		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The near-endless count makes the gallery scroll as a loop; with 5 ids, position 7 and
		// position 2 both show the image at index 2.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Returns the array index as an Integer, not the resource id stored at it.
		return position % mImageIds.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelection(int position) {
		mCurrentSelection = position;
		notifyDataSetChanged();
	}
	
	public int getSelection() {
		return mCurrentSelection;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = new ImageView(mContext);
			
			holder.image = (ImageView)convertView;
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled view drops its old cover, so a position without a bitmap shows none.
		holder.image.setImageDrawable(null);

		// Null slots in the id array leave their positions blank.
		if (mImageIds[position % mImageIds.length] != null) {
			holder.image.setAdjustViewBounds(true);
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bm = null;
			if (mCache.containsKey(mImageIds[position % mImageIds.length])) {
				bm = mCache.get(mImageIds[position % mImageIds.length]);
			} else {
				bm = Utils.getBitmapFromResouce(mContext, mImageIds[position % mImageIds.length]);
				mCache.put(mImageIds[position % mImageIds.length], bm);
			}

			if (bm != null) {
				holder.image.setImageBitmap(bm);
				holder.image.setBackgroundColor(Color.TRANSPARENT);

				// the selected cover keeps its full size, the others shrink with their distance to it
				if (mCurrentSelection == position) {
					mWidth = bm.getWidth();
					mHeight = bm.getHeight();

					holder.image.setPadding(0, LayoutHelper.getScaledSize(mContext, 14), 0, LayoutHelper.getScaledSize(mContext, 14));
				} else {
					// Example with a scaled 20 of 20 px, a 200x300 bitmap and a distance of 2:
					// width 200 - 20 - 40 = 140, height 300 - 20 - 40 = 240, and the padding below
					// is bottom (2 + 2) * 15 = 60.
					mWidth = bm.getWidth() - LayoutHelper.getScaledSize(mContext, 20) - Math.abs(position - mCurrentSelection) * LayoutHelper.getScaledSize(mContext, 20);
					mHeight = bm.getHeight() - LayoutHelper.getScaledSize(mContext, 20) - Math.abs(position - mCurrentSelection) * LayoutHelper.getScaledSize(mContext, 20);

					holder.image.setPadding(0, 0, 0, (Math.abs(position - mCurrentSelection) + 2) * LayoutHelper.getScaledSize(mContext, 15));
				}
				// Only negative sizes are clamped to 20; a result of exactly 0 stays 0.
				if (mWidth < 0) {
					mWidth = 20;
				}
				if (mHeight < 0) {
					mHeight = 20;
				}
				int width = Math.round(mWidth);
				int height = Math.round(mHeight);

				holder.image.setLayoutParams(new Gallery.LayoutParams(width, height));
			}
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView image;
	}

	public void clearCache() {
		synchronized (mCache) {
			// The values are copied and the map is cleared before recycling, so no map entry
			// points at a recycled bitmap; the next getView decodes afresh.
			List<Bitmap> removes = new ArrayList<Bitmap>(mCache.values());
			mCache.clear();
			for (Bitmap bitmap : removes) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			removes.clear();
		}
	}
}
