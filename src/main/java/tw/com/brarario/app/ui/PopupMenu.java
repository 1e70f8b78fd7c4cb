package tw.com.brarario.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.utils.StringUtils;

/**
 * Popup window showing menu choices in a grid.
 */
@SuppressWarnings("deprecation")
public class PopupMenu extends PopupWindow
{
	/** Holds the layout to be inflated into the popup menu */
	private LinearLayout mLayout;

	/** Used to inflate the popup menu layout */
	private LayoutInflater mInflater;

	private GridView mGridView;
	
	private Drawable mMenuBg;
	private Drawable mMenuBg2x;
	
	/**
	 * Number of grid columns, and also the entry count above which the menu needs a second row and
	 * the taller background.
	 */
	private static final int ONE_ROW_LIMIT = 3;
	/**
	 * Constructor, builds the popup menu.
	 * @param context
	 * @param listener
	 * @param adapter one of menu adapter
	 * @param bgColor
	 * @param popupAnimation
	 */
	public PopupMenu(Context context, AdapterView.OnItemClickListener listener, MenuBodyAdapter adapter, int bgColor, int popupAnimation)
	{
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mLayout = (LinearLayout) mInflater.inflate(R.layout.popup_menu, null);

		// mGridView holds the real menu content
		mGridView = new GridView(context);
		mGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// setAdapter() runs before mMenuBg and mMenuBg2x are loaded, so its background call sees
		// null drawables. The call after loading applies the real background.
		if(adapter != null) setAdapter(adapter);
		mGridView.setNumColumns(ONE_ROW_LIMIT);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setGravity(android.view.Gravity.CENTER);
		mGridView.setClickable(true);
		mGridView.setBackgroundColor(bgColor);
        // A transparent selector removes the default highlight drawn on touched cells.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setOnItemClickListener(listener);
    
		mLayout.addView(mGridView);	
		mMenuBg = context.getResources().getDrawable(R.drawable.ic_menu_bg);
		mMenuBg2x = context.getResources().getDrawable(R.drawable.ic_menu_bg_2x);
		if(adapter != null) setBackground(adapter);
		setAnimationStyle(popupAnimation);
		setLayout();
	}
	
	public void setSelection(int position){
		// getChildAt indexes the visible children, so this is null before layout or out of range.
		// The row layout's root must be a LinearLayout.
		LinearLayout row = (LinearLayout)mGridView.getChildAt(position);
		row.setSelected(true);
	}
	
	private void setBackground(MenuBodyAdapter adapter){
		// An empty adapter counts 0, so it gets the single-row background. For example, 4 entries
		// gives 2x.
		if(adapter.getCount() > ONE_ROW_LIMIT){
			mLayout.setBackgroundDrawable(mMenuBg2x);
		}else{
			mLayout.setBackgroundDrawable(mMenuBg);
		}
	}
	
	public void setAdapter(MenuBodyAdapter adapter){
		//Set layout background
		setBackground(adapter);
		setLayout();
		
		mGridView.setAdapter(adapter);
	}

	/**
	 * Constructs the overall layout of the popup window.
	 */
	private void setLayout()
	{
		setContentView(mLayout);
		setFocusable(true);
		// A background is set so a focusable popup can be dismissed by an outside touch.
		// Transparent, so only mLayout's background shows.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Encapsulated adapter for managing the popup entries.
	 */
	public static class MenuBodyAdapter extends BaseAdapter
	{
		private String[] mTexts;
		private List<Drawable> mIcons;
		private LayoutInflater mInflater;

		/**
		 * Sets up the adapter with no entries. It is up to the developer to
		 * populate the adapter.
		 * 
		 * @param context
		 */
		public MenuBodyAdapter(Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Sets up the adapter with the following entries and icons. The array of
		 * String objects represent the text-body, and the array of Drawable
		 * objects represent the icons.
		 * 
		 * @param context
		 * @param texts
		 * @param icons
		 */
		public MenuBodyAdapter(Context context, String[] texts, Drawable[] icons)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setEntries(texts, icons);
		}
		
		public MenuBodyAdapter(Context context, String[] texts, List<Drawable> icons)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setEntries(texts, icons);
		}

		/**
		 * Sets the entries and their icons.
		 * 
		 * @param texts
		 * @param icons
		 */
		public void setEntries(String[] texts, Drawable[] icons)
		{
			mTexts = texts;
			if (mIcons == null){
				mIcons = new ArrayList<Drawable>();
			}
			// If the List overload ran before, mIcons is the caller's list, and this empties it. A
			// null icons array throws on the loop below.
			mIcons.clear();
			
			for(Drawable icon: icons){
				mIcons.add(icon);
			}
			
			notifyDataSetChanged();
		}

		public void setEntries(String[] texts, List<Drawable> icons)
		{
			mTexts = texts;
			// Keeps the caller's list by reference rather than copying it.
			mIcons = icons;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			// Null texts count as no entries.
			return mTexts == null ? 0 : mTexts.length;
		}

		@Override
		public Object getItem(int position)
		{
			return mTexts[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.popup_menu_row, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows with null or empty text are left untouched, so a recycled view keeps its
			// earlier state. mIcons must be at least as long as mTexts.
			if (mTexts != null && !StringUtils.isEmpty(mTexts[position])){
				holder.text.setText(mTexts[position]);
				// The selected state is what lets a marquee-ellipsized TextView scroll.
				holder.text.setSelected(true);
				if(mIcons != null && mIcons.get(position) != null){
					holder.text.setCompoundDrawablesWithIntrinsicBounds(null, mIcons.get(position), null, null);
				}
				holder.text.setCompoundDrawablePadding(0);
			}
			return convertView;
		}

		static class ViewHolder
		{
			TextView text;
			LinearLayout parent;
		}
	}
}
