/*
 * Adapter that draws Menu entries as menu_row rows. Each row has a title, an icon in image1, a
 * second icon in image2, a backpack on/off marker in image3 and a next arrow in image4. Icons load
 * in one of two ways, chosen by mIsLazyLoad: lazily through an ImageViewLoader, or right away
 * through the shared BitmapResolver. The entry setters copy data into the adapter's own list,
 * while setPoiList supplies a parallel Poi list and a backpack map that are read by the same
 * position. Each toggle redraws the list, and clearCache recycles the stock bitmaps and resets the
 * loader.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.ImageViewLoader;
import tw.com.brarario.app.utils.StringUtils;
import tw.com.brarario.app.utils.Utils;

public class MenuAdapter extends BaseAdapter {
	private static final String TAG = MenuAdapter.class.getSimpleName();

	/**
	 * The adapter owns this list; the setters copy entries into it, so later changes to the
	 * caller's collection do not show here.
	 */
	private List<Menu> mMenuList = new ArrayList<Menu>();
	private Context mCtx;
	private LayoutInflater mInflater;
	/**
	 * Stored and returned for callers; getView does not read it.
	 */
	private int mTouchedPosition;
	private Bitmap mDefaultImage;
	private Bitmap mNextImage;
	private ImageViewLoader mImageLoader;
	private boolean mIsRoundedIcon = false;
	private Bitmap mBackpackOnImage;
	private Bitmap mBackpackOffImage;
	/**
	 * Backpack state per Poi; a missing key or a null value shows the off marker.
	 */
	private Map<Poi,Boolean> mBackpackMap = null;
	/**
	 * Read by the same index as mMenuList, so the Poi at i must belong to the menu entry at i
	 * whenever favorites are shown.
	 */
	private List<Poi> mList;
	private BitmapResolver mBitmapResolver;
	private int mFontColor = Color.parseColor("#825A25");
	private boolean mIsFavoriteEnabled = false;
	private boolean mIsNextIndicatorEnabled = false;
	private boolean mIsLazyLoad = false;
	
	public MenuAdapter(Context ctx) {
		mCtx = ctx;
		init();
	}
	
	public MenuAdapter(Context ctx, List<Menu> entries) {
		mCtx = ctx;
		init();
		setEntries(entries);
	}
	
	public void enableLazyLoad(boolean state) {
		mIsLazyLoad = state;
		notifyDataSetChanged();
	}
	
	public void enableFavorite(boolean state) {
		mIsFavoriteEnabled = state;
		notifyDataSetChanged();
	}
	
	public void enableNextIndicator(boolean state) {
		mIsNextIndicatorEnabled = state;
		notifyDataSetChanged();
	}
	
	public void setFontColor(int color) {
		mFontColor = color;
		notifyDataSetChanged();
	}

	private void init() {
		mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The stock bitmaps are decoded once per adapter and shared by every row.
		mDefaultImage = Utils.getBitmapFromResouce(mCtx, R.drawable.ic_poi_stub);
		mNextImage = Utils.getBitmapFromResouce(mCtx, R.drawable.ic_arrow);
		mBackpackOffImage = Utils.getBitmapFromResouce(mCtx, R.drawable.ic_backpack_off);
		mBackpackOnImage = Utils.getBitmapFromResouce(mCtx, R.drawable.ic_backpack_on);
		mImageLoader = new ImageViewLoader();
		mBitmapResolver = BitmapResolver.getInstance(mCtx);
	}

	public List<Menu> getEntries() {
		// Returns the internal list itself, not a copy, so a caller's edits change what the
		// adapter shows.
		return (mMenuList != null ? mMenuList : new ArrayList<Menu>());
	}

	public void setEntries(List<Menu> entries) {
		// The list is cleared before the copy, so passing null simply empties the adapter.
		mMenuList.clear();
		if (entries != null) {
			mMenuList.addAll(entries);
		}
		notifyDataSetChanged();
	}

	public void setEntries(Menu[] entries) {
		mMenuList.clear();
		if (entries != null) {
			for (Menu e : entries) {
				mMenuList.add(e);
			}
		}
		notifyDataSetChanged();
	}

	public void setEntry(Menu entry) {
		mMenuList.clear();
		if (entry != null) {
			mMenuList.add(entry);
		}
		notifyDataSetChanged();
	}
	
	public void setPoiList(List<Poi> list, Map<Poi, Boolean> backpackMap) {
		mList = list;
		mBackpackMap = backpackMap;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public Object getItem(int position) {
		return (mMenuList.size() > 0 ? mMenuList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setTouchedPosition (int position) {
		mTouchedPosition = position;
		notifyDataSetChanged();
	}
	
	public int getTouchedPosition () {
		return mTouchedPosition;
	}
	
	public boolean isRoundedIcon() {
		return mIsRoundedIcon;
	}
	
	/**
	 * This setter does not redraw the list; the new setting applies from the next getView onward.
	 */
	public void setRoundedIcon(boolean isRoundedIcon) {
		this.mIsRoundedIcon = isRoundedIcon;
	}
	
	public boolean isNextIndicatorEnabled() {
		return mIsNextIndicatorEnabled;
	}
	
    static class ViewHolder {
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        TextView text1;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder; 
		
		if (convertView == null) {
            holder = new ViewHolder();
			// The row is inflated without a parent, so its root layout parameters are not resolved
			// against the list.
			convertView = mInflater.inflate(R.layout.menu_row, null);
			
            holder.image1 = (ImageView) convertView.findViewById(R.id.menu_row_image1);
            holder.image2 = (ImageView) convertView.findViewById(R.id.menu_row_image2);
            holder.image3 = (ImageView) convertView.findViewById(R.id.menu_row_image3);
            holder.image4 = (ImageView) convertView.findViewById(R.id.menu_row_image4);
            holder.text1 = (TextView) convertView.findViewById(R.id.menu_row_text1);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		if (mMenuList.get(position) != null) {
			String title = mMenuList.get(position).getTitle();
			String icon = mMenuList.get(position).getIcon();
			String icon2 = mMenuList.get(position).getIcon2();

			if (!StringUtils.isEmpty(title)) {
				holder.text1.setText(title);
				holder.text1.setTextColor(mFontColor);
			} else {
				// The title is cleared explicitly so a recycled row does not keep the text of its
				// earlier entry.
				holder.text1.setText("");
			}
			
			if (!StringUtils.isEmpty(icon)) {
				if (mIsLazyLoad) {
					// In lazy mode the view is tagged with its icon path before the loader is
					// asked to fill it.
					holder.image1.setTag(icon);
					mImageLoader.showImage(holder.image1, icon);
				} else {
					holder.image1.setImageBitmap(mBitmapResolver.getBitmap(icon));					
				}
				holder.image1.setVisibility(View.VISIBLE);
			} else {
				holder.image1.setVisibility(View.GONE);
			}
			
			if (!StringUtils.isEmpty(icon2)) {
				if (mIsLazyLoad) {
					// Lazy mode hands the stub image and the rounded setting to the loader; the
					// direct path below falls back to the stub itself when the resolver returns
					// null.
					mImageLoader.showImage(holder.image2, icon2, mDefaultImage, mIsRoundedIcon);
				} else {
					Bitmap bitmap;
					
					if (mIsRoundedIcon) {
						bitmap = mBitmapResolver.getRoundedBitmap(icon2);
					} else {
						bitmap = mBitmapResolver.getBitmap(icon2);
					}
					holder.image2.setImageBitmap(bitmap != null ? bitmap : mDefaultImage);
				}
				
				holder.image2.setVisibility(View.VISIBLE);
			} else {
				holder.image2.setVisibility(View.GONE);
			}
			
			if (mIsFavoriteEnabled) {
				// The null check on the map value comes before the ternary, which unboxes the
				// Boolean and would throw on null.
				if (mBackpackMap != null && mBackpackMap.get(mList.get(position)) != null) {
					holder.image3.setImageBitmap(mBackpackMap.get(mList.get(position)) ? mBackpackOnImage : mBackpackOffImage);
				} else { 
					holder.image3.setImageBitmap(mBackpackOffImage);
				}
				holder.image3.setVisibility(View.VISIBLE);
			} else {
				// The bitmap is cleared when the marker is hidden, so the row holds no backpack
				// image while favorites are off.
				holder.image3.setImageBitmap(null);
				holder.image3.setVisibility(View.GONE);
			}

			if (mIsNextIndicatorEnabled) {
				// When enabled, every row gets the same shared arrow bitmap.
				holder.image4.setImageBitmap(mNextImage);
			}
		}

		return convertView;
	}
	
	public void clearCache() {
		// Each stock bitmap is recycled and its field set to null, so rows drawn after this get no
		// stub, arrow or backpack images.
		if (mDefaultImage != null) {
			mDefaultImage.recycle();
			mDefaultImage = null;
		}
		if (mNextImage != null) {
			mNextImage.recycle();
			mNextImage = null;
		}
		if (mBackpackOffImage != null) {
			mBackpackOffImage.recycle();
			mBackpackOffImage = null;
		}
		if (mBackpackOnImage != null) {
			mBackpackOnImage.recycle();
			mBackpackOnImage = null;
		}
		if (mImageLoader != null)
			mImageLoader.reset();
	}

}
