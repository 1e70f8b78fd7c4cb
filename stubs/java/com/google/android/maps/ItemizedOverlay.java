// Stand-in for the Google Maps add-on's ItemizedOverlay: a list of items, each drawn with the
// default marker (bottom centre on the item's point); a tap on a marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads size() and createItem() again; call after every change to the subclass's items. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Draws every item in list order with the default marker, on the shadow pass as well; the
	 * add-on uses an item's own marker when set and draws a skewed shadow on that pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection proj = mapView.getProjection();
		for (Item item : mItems) {
			mDefaultMarker.setBounds(markerBounds(proj.toPixels(item.getPoint(), null)));
			mDefaultMarker.draw(canvas);
		}
	}

	/** The topmost item whose marker, widened by the touch slop, holds the tap gets it. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(p, null);
		int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Rect hit = markerBounds(proj.toPixels(mItems.get(i).getPoint(), null));
			hit.inset(-slop, -slop);
			if (hit.contains(tap.x, tap.y)) {
				mLastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	private Rect markerBounds(Point pt) {
		int w = Math.max(mDefaultMarker.getIntrinsicWidth(), 0);
		int h = Math.max(mDefaultMarker.getIntrinsicHeight(), 0);
		return new Rect(pt.x - w / 2, pt.y - h, pt.x + w / 2, pt.y);
	}
}
