/*
 * Supplies backpack list rows. Each row shows a point's title, an icon and an on or off backpack
 * marker. setBackpacks copies the given points into the adapter's own list and keeps a reference
 * to the map of each point to its backpack state, then asks the list to redraw. getView inflates a
 * row once, caches its views in a ViewHolder, and fills them from the point at that position.
 * Icons are either handed to ImageViewLoader (lazy mode) or fetched at once from BitmapResolver,
 * rounded or not. The stub and backpack bitmaps are decoded once in init and released by
 * clearCache.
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

import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.ImageViewLoader;
import tw.com.brarario.app.utils.StringUtils;
import tw.com.brarario.app.utils.Utils;

public class MyBackpackAdapter extends BaseAdapter {

    private final String TAG = MyBackpackAdapter.class.getSimpleName();

    /**
     * Holds the adapter's own copy of the points. The caller's list can change afterwards without
     * affecting the rows shown.
     */
    private List<Poi> mPois = new ArrayList<Poi>();

    private LayoutInflater mInflater;
    private Context mCtx;

    /**
     * Null until setBackpacks is called. getView treats a null map or a missing key the same as
     * "not in backpack".
     */
    private Map<Poi, Boolean> mBackpackMap = null;

    private Bitmap mDefaultImage;
    private Bitmap mNextImage;
    private Bitmap mBackpackOffImage;
    private Bitmap mBackpackOnImage;
    private ImageViewLoader mImageLoader;
    private BitmapResolver mBitmapResolver;
    private int mFontColor = Color.parseColor("#825A25");

    private boolean mIsRoundedIcon = false;
    private boolean mIsLazyLoad = false;

    public MyBackpackAdapter(Context context) {
        mCtx = context;
        init();
    }

    private void init() {
        mInflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultImage = Utils.getBitmapFromResouce(mCtx,
                R.drawable.ic_poi_stub);
        mBackpackOffImage = Utils.getBitmapFromResouce(mCtx,
                R.drawable.ic_backpack_off);
        mBackpackOnImage = Utils.getBitmapFromResouce(mCtx,
                R.drawable.ic_backpack_on);

        mImageLoader = new ImageViewLoader();
        mBitmapResolver = BitmapResolver.getInstance(mCtx);
    }

    public void setFontColor(int color) {
        mFontColor = color;
        // notifyDataSetChanged makes rows already on screen redraw with the new color.
        // enableLazyLoad and setBackpacks do the same.
        this.notifyDataSetChanged();
    }

    public void enableLazyLoad(boolean state) {
        mIsLazyLoad = state;
        this.notifyDataSetChanged();
    }

    public void setBackpacks(List<Poi> pois,
            Map<Poi, Boolean> backpackMap) {
        mPois.clear();
        mPois.addAll(pois);
        mBackpackMap = backpackMap;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPois.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list gives null instead of throwing. Otherwise the position goes to List.get
        // unchecked.
        return mPois.size() > 0 ? mPois.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }
    
    public boolean isRoundedIcon() {
        return mIsRoundedIcon;
    }

    /**
     * Does not notify the list, so it must be set before rows are drawn. MyBackpackActivity sets
     * it before calling setAdapter.
     */
    public void setRoundedIcon(boolean isRoundedIcon) {
        this.mIsRoundedIcon = isRoundedIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its views are looked up once. A recycled row gets its holder
        // back from the view tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.my_backpack_row, parent,
                    false);
            viewHolder = new ViewHolder();

            viewHolder.image1 = (ImageView) convertView
                    .findViewById(R.id.image1);
            viewHolder.image2 = (ImageView) convertView
                    .findViewById(R.id.image2);
            viewHolder.image3 = (ImageView) convertView
                    .findViewById(R.id.image3);
            viewHolder.text = (TextView) convertView.findViewById(R.id.text1);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // For a null entry the row is left untouched, so a recycled row keeps what it last showed.
        if (mPois.get(position) != null) {
            Poi poi = mPois.get(position);
            String title = poi.getTitle();
            String icon = poi.getPhoto();

            // An empty or null title clears the text. The font color is applied only when there is
            // a title.
            if (!StringUtils.isEmpty(title)) {
                viewHolder.text.setText(poi.getTitle());
                viewHolder.text.setTextColor(mFontColor);
            } else {
                viewHolder.text.setText("");
            }

            if (mIsLazyLoad == true) {
                viewHolder.image1.setTag(icon);
                mImageLoader.showImage(viewHolder.image1, icon, mDefaultImage, mIsRoundedIcon);
            } else {
                // Synchronous path: the resolver result is used when it is not null, otherwise the
                // stub image is shown.
                Bitmap bitmap = null;
                
                if (mIsRoundedIcon == true) {
                    bitmap = mBitmapResolver.getRoundedBitmap(icon);
                } else {
                    bitmap = mBitmapResolver.getBitmap(icon);
                }
                viewHolder.image1
                        .setImageBitmap(bitmap != null ? bitmap : mDefaultImage);
            }

            // A stored true shows the "on" image and a stored false shows "off". With no map, or
            // no entry for this point, the row shows "off".
            if (mBackpackMap != null && mBackpackMap.get(poi) != null)
                viewHolder.image2.setImageBitmap(mBackpackMap.get(poi) == true ? mBackpackOnImage : mBackpackOffImage);
            else
                viewHolder.image2.setImageBitmap(mBackpackOffImage);
        }

        return convertView;
    }

    /**
     * The shared bitmaps are recycled and set to null, so rows must not be drawn after this call.
     * Otherwise image views would receive null in place of the stub and backpack images.
     */
    public void clearCache() {
        if (mDefaultImage != null) {
            mDefaultImage.recycle();
            mDefaultImage = null;
        }
        if (mBackpackOffImage != null) {
            mBackpackOffImage.recycle();
            mBackpackOffImage = null;
        }
        if (mBackpackOnImage != null) {
            mBackpackOnImage.recycle();
            mBackpackOnImage = null;
        }
        if (mImageLoader != null) {
            mImageLoader.reset();
        }
    }

    /**
     * Holds the views of one inflated row, found once and reused while that row is recycled.
     */
    static class ViewHolder {
        ImageView image1;
        ImageView image2;
        ImageView image3;
        TextView text;
    }
}
