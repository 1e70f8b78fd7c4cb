/*
 * Shows a list of image paths in a Gallery, loading each into its ImageView through an
 * ImageViewLoader. The list can come from the constructor or from addImages, and each call that
 * changes data redraws the gallery. setPosition pins every row to a single index, while -1 lets
 * each row show its own image. clearCache resets the loader, and release also stops the loader's
 * thread.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

import tw.com.brarario.app.utils.ImageViewLoader;

public class GalleryAdapter extends BaseAdapter {
	private static final String TAG = GalleryAdapter.class.getSimpleName();

	private List<String> mImages;

	private LayoutInflater mInflater;
	private ImageViewLoader mImageLoader;
	public int mWidth = 0;
	public int mHeight = 0;
	/**
	 * -1 means each row shows the image at its own position; any other value makes every row show
	 * the image at that index.
	 */
	private int mPosition = -1;
	/**
	 * A single LayoutParams instance is shared by every row, so all rows fill the width and wrap
	 * their height.
	 */
	private Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.WRAP_CONTENT);
	
	public GalleryAdapter(Context context) {
		init(context);
	}

	public GalleryAdapter(Context context, List<String> images) {
		init(context);
		mImages = images;
	}
	
	private void init(Context context) {
		mImageLoader = new ImageViewLoader();
		mImageLoader.setRoundedIconSize(16);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addImages (List<String> images) {
		// The caller's list is stored itself, not copied, so later edits by the caller show up
		// after the next redraw.
		this.mImages = images;
		notifyDataSetChanged();
	}

	public void setPosition(int position) {
		mPosition = position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// No list yet means an empty gallery rather than an exception.
		return (mImages != null ? mImages.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (mImages != null ? mImages.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_row, parent, false);
			holder = new ViewHolder();
			// The cast relies on the root view of gallery_row being an ImageView.
			holder.target = (ImageView)convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A pinned position replaces the one the gallery asked for, before any lookup.
		if (mPosition != -1)
			position = mPosition;
		
		if (mImages != null && mImages.get(position) != null) {
			holder.target.setAdjustViewBounds(true);
			holder.target.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.target.setBackgroundColor(Color.WHITE);
			holder.target.setLayoutParams(params);
			holder.target.setTag(mImages.get(position));

			mImageLoader.showImage(holder.target, mImages.get(position), true);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView target;
	}

	public void clearCache() {
		if (mImageLoader != null) {
			mImageLoader.reset();
		}
	}
	
	public void release() {
		mImageLoader.stopThread();
		mImageLoader.reset();
		notifyDataSetChanged();
	}

}
