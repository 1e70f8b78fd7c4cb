// Stand-in for the Google Maps add-on's MapView. It renders no map tiles: it paints a plain
// background, then its overlays in list order, and hands touches and taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int BACKGROUND_COLOR = Color.rgb(229, 227, 223);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final int mTouchSlop;
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private boolean mBuiltInZoomControls;
	private float mDownX, mDownY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/**
	 * The API key is ignored in this stub, unlike the add-on, which needs it to show map tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, (AttributeSet) null);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public void setBuiltInZoomControls(boolean on) {
		// This stub only stores the flag, unlike the add-on, which shows zoom buttons on the map.
		mBuiltInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			// This stub runs only the non-shadow pass, unlike the add-on, which draws each overlay
			// twice with the shadow pass first.
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Overlays see the event topmost first until one consumes it. A release close to where the
	 * press began is a tap, offered to the overlays the same way; the map then redraws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - mDownX) <= mTouchSlop
				&& Math.abs(event.getY() - mDownY) <= mTouchSlop) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
			invalidate();
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
