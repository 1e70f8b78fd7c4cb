// Stand-in for the Google Maps add-on's Projection: converts between map points and view pixels
// with Web-Mercator arithmetic from the view's centre, zoom level and size.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final int TILE_SIZE = 256;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * @param out filled and returned; a new Point when null
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mMapView.getMapCenter();
		out.x = (int) Math.round(worldX(in) - worldX(center) + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(center) + mMapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mMapView.getMapCenter();
		double wx = x - mMapView.getWidth() / 2.0 + worldX(center);
		double wy = y - mMapView.getHeight() / 2.0 + worldY(center);
		double lng = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mMapView.getZoomLevel());
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}
}
