// Stand-in for the Google Maps add-on's MapController: moves a MapView's centre and zoom.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * @return the new zoom level
	 */
	public int setZoom(int zoomLevel) {
		// This stub stores the level unclamped, unlike the add-on, which clamps it to 1 through
		// 21.
		mMapView.mZoom = zoomLevel;
		mMapView.postInvalidate();
		return zoomLevel;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}

	/** Moves at once; there is no animation. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
