// Stand-in for the Google Maps add-on's MyLocationOverlay: follows the LocationManager and draws
// the latest fix.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks every enabled provider for updates. Without a fix yet, the newest last known location
	 * of those providers becomes the fix.
	 *
	 * @return true if there was any enabled provider
	 */
	public synchronized boolean enableMyLocation() {
		List<String> providers = mLocationManager.getProviders(true);
		Location newest = null;
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			Location known = mLocationManager.getLastKnownLocation(provider);
			if (known != null && (newest == null || known.getTime() > newest.getTime())) {
				newest = known;
			}
		}
		if (mLastFix == null && newest != null) {
			onLocationChanged(newest);
		}
		return !providers.isEmpty();
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		mLastFix = location;
		List<Runnable> runnables = new ArrayList<Runnable>(mFirstFixRunnables);
		mFirstFixRunnables.clear();
		for (Runnable runnable : runnables) {
			runnable.run();
		}
		mMapView.postInvalidate();
	}

	/** @return the latest fix, or null before the first one */
	public GeoPoint getMyLocation() {
		Location fix = mLastFix;
		return fix == null ? null
				: new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/**
	 * Runs the runnable now if there is a fix already, otherwise at the first fix.
	 *
	 * @return true if it ran now
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLastFix != null) {
			runnable.run();
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = mLastFix;
		if (fix != null) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
		}
	}

	/** Draws a blue dot at the fix. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point pt = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(pt.x, pt.y, 8, paint);
	}
}
