// Stand-in for the Google Maps add-on's Overlay: something a MapView draws over its map and hands
// touches to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true if the event is consumed
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * @return true if the tap is consumed
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
