/*
 * Configures the title bar already present in an activity's layout, and adds inflated controls to
 * linear layouts. Each public getter looks up the view with id titleBar and passes it, with the
 * flags, to one of two builders. The builders wire the home, back and search buttons, hide the
 * ones not asked for, start a marquee title and optionally set a background bitmap. The main and
 * inner builders differ only in the background drawable and the search icon.
 */
package tw.com.brarario.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.brarario.app.taiwan_go.cn.DashboardActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.SearchActivity;

public class LayoutHelper {
	private final static String TAG = "LayoutHelper";

	/**
	 * Usage:
	 * 
	 * Defaultly, titleBar background will show up
	 * 
	 * <code>
	 * getMainTitleBar(YourActivity.this, home, back, search);
	 * </code>
	 * 
	 * @param ctx
	 *            parent context
	 * @param home
	 *            home button
	 * @param back
	 *            back button
	 * @param search
	 *            search button
	 * @return main titleBar view
	 */
	public static View getMainTitleBar(final Activity ctx, boolean home,
			boolean back, boolean search) {
		// The activity's content view must already contain a view with id titleBar; otherwise
		// findViewById returns null and the builder fails with a NullPointerException on its first
		// lookup.
		View titleBar = ctx.findViewById(R.id.titleBar);

		// Passing true here means this overload always paints the main bar bitmap.
		return buildMainTitleBar(ctx, titleBar, true, home, back, search);
	}

	/**
	 * Usage:
	 * 
	 * <code>
	 * getMainTitleBar(YourActivity.this, background, home, back, search);
	 * </code>
	 * 
	 * @param ctx
	 *            parent context
	 * @param background
	 *            background image
	 * @param home
	 *            home button
	 * @param back
	 *            back button
	 * @param search
	 *            search button
	 * @return main titleBar view
	 */
	public static View getMainTitleBar(final Activity ctx, boolean background,
			boolean home, boolean back, boolean search) {
		View titleBar = ctx.findViewById(R.id.titleBar);

		return buildMainTitleBar(ctx, titleBar, background, home, back, search);
	}

	/**
	 * Usage:
	 * 
	 * Defaultly, titleBar background will show up
	 * 
	 * <code>
	 * getInnerTitleBar(YourActivity.this, home, back, search);
	 * </code>
	 * 
	 * @param ctx
	 *            parent context
	 * @param home
	 *            home button
	 * @param back
	 *            back button
	 * @param search
	 *            search button
	 * @return inner titleBar view
	 */
	public static View getInnerTitleBar(final Activity ctx, boolean home,
			boolean back, boolean search) {
		// Same lookup as for the main bar; only the builder differs, and with it the background
		// and the search icon.
		View titleBar = ctx.findViewById(R.id.titleBar);

		return buildInnerTitleBar(ctx, titleBar, true, home, back, search);
	}

	/**
	 * Usage:
	 * 
	 * <code>
	 * getInnerTitleBar(YourActivity.this, background, home, back, search);
	 * </code>
	 * 
	 * @param ctx
	 *            parent context
	 * @param background
	 *            background image
	 * @param home
	 *            home button
	 * @param back
	 *            back button
	 * @param search
	 *            search button
	 * @return inner titleBar view
	 */
	public static View getInnerTitleBar(final Activity ctx, boolean background,
			boolean home, boolean back, boolean search) {
		View titleBar = ctx.findViewById(R.id.titleBar);

		return buildInnerTitleBar(ctx, titleBar, background, home, back, search);
	}

	private static View buildMainTitleBar(final Activity ctx, View titleBar,
			boolean background, boolean home, boolean back, boolean search) {
		// All four child ids must exist inside titleBar, since each result is used without a null
		// check.
		ImageButton homeBtn = (ImageButton) titleBar.findViewById(R.id.homeBtn);
		ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.backBtn);
		ImageButton searchBtn = (ImageButton) titleBar
				.findViewById(R.id.searchBtn);
		TextView titleView = (TextView) titleBar.findViewById(R.id.title);

		// marquee
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 scrolls the title forever, and marquee text only moves while the
		// view is selected, hence the setSelected call.
		titleView.setMarqueeRepeatLimit(-1);
		titleView.setSelected(true);

		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ctx, DashboardActivity.class);
				// CLEAR_TOP finishes any activities above an existing dashboard in the task, so
				// home returns to it rather than stacking a new copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(i);
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the hosting activity, returning to whatever is below it on the
				// stack.
				ctx.finish();
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ctx, SearchActivity.class);
				ctx.startActivity(i);
			}
		});

		// Listeners are attached to every button; GONE hides the unwanted ones and also frees
		// their space in the bar.
		homeBtn.setVisibility((home) ? View.VISIBLE : View.GONE);
		backBtn.setVisibility((back) ? View.VISIBLE : View.GONE);
		searchBtn.setVisibility((search) ? View.VISIBLE : View.GONE);

		if (background) {
			Drawable titleDrawable = new BitmapDrawable(
					Utils.getBitmapFromResouce(ctx, R.drawable.ic_upper_bar));

			// When background is false, the bar keeps whatever background its layout already gives
			// it.
			titleBar.setBackgroundDrawable(titleDrawable);
		}

		if (home) {
			// Icons are set only for visible buttons; hidden ones keep their layout defaults.
			homeBtn.setImageResource(R.drawable.ic_home);
		}

		if (back) {
			backBtn.setImageResource(R.drawable.ic_back);
		}

		if (search) {
			searchBtn.setImageResource(R.drawable.ic_main_search);
		}

		return titleBar;
	}

	/**
	 * Mirrors buildMainTitleBar step for step, so the same preconditions and click behaviour
	 * apply.
	 */
	private static View buildInnerTitleBar(final Activity ctx, View titleBar,
			boolean background, boolean home, boolean back, boolean search) {
		ImageButton homeBtn = (ImageButton) titleBar.findViewById(R.id.homeBtn);
		ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.backBtn);
		ImageButton searchBtn = (ImageButton) titleBar
				.findViewById(R.id.searchBtn);
		TextView titleView = (TextView) titleBar.findViewById(R.id.title);

		// marquee
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleView.setMarqueeRepeatLimit(-1);
		titleView.setSelected(true);

		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ctx, DashboardActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(i);
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ctx.finish();
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ctx, SearchActivity.class);
				ctx.startActivity(i);
			}
		});

		homeBtn.setVisibility((home) ? View.VISIBLE : View.GONE);
		backBtn.setVisibility((back) ? View.VISIBLE : View.GONE);
		searchBtn.setVisibility((search) ? View.VISIBLE : View.GONE);

		if (background) {
			Drawable titleDrawable = new BitmapDrawable(
					Utils.getBitmapFromResouce(ctx,
							R.drawable.ic_info_title_bar));

			titleBar.setBackgroundDrawable(titleDrawable);
		}

		if (home) {
			homeBtn.setImageResource(R.drawable.ic_home);
		}

		if (back) {
			backBtn.setImageResource(R.drawable.ic_back);
		}

		if (search) {
			// Inner screens use the plain search icon, where the main bar uses the main search
			// icon.
			searchBtn.setImageResource(R.drawable.ic_search);
		}

		return titleBar;
	}

	/**
	 * Icon size in density-independent pixels, converted to physical pixels by getScaledSize.
	 */
	public static final int DEFAULT_ICON_SIZE = 48;

	public static View addControl(Context context, LinearLayout container) {
		int width = getScaledSize(context, DEFAULT_ICON_SIZE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a null root drops the layout's own root params, so lp supplies a fixed
		// width of one scaled icon and a wrap-content height.
		View control = inflater.inflate(R.layout.control, null);
		container.addView(control, lp);
		return control;
	}

	public static int getScaledSize(Context context, int size) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to the nearest value: 48 at density 1.5 gives 72.5,
		// truncated to 72; at density 2.0 it gives 96.
		return (int) (size * scale + 0.5f);
	}
}
