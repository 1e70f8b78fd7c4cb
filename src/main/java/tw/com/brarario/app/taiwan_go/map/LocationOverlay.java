/*
 * Replaces the default location drawing with a marker centred on the fix's screen position, and
 * animates the map to each new location it receives.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import tw.com.brarario.app.taiwan_go.cn.R;

public class LocationOverlay extends MyLocationOverlay {

	private MapController mMapController = null;

	private Drawable mMarker = null;
	/**
	 * Reused on every draw; toPixels writes the projected position into it.
	 */
	private Point mCurrentPoint = new Point();

	public LocationOverlay(Context context, MapView mapView) {
		super(context, mapView);

		mMapController = mapView.getController();
		mMarker = context.getResources().getDrawable(R.drawable.ic_marker);
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		mapView.getProjection().toPixels(myLocation, mCurrentPoint);
		
		// Half the intrinsic size on each side centres the marker; a 40x40 marker at (100,200)
		// gets bounds (80,180,120,220).
		mMarker.setBounds(mCurrentPoint.x - mMarker.getIntrinsicWidth()/2, mCurrentPoint.y - mMarker.getIntrinsicHeight()/2, 
				mCurrentPoint.x + mMarker.getIntrinsicWidth()/2, mCurrentPoint.y + mMarker.getIntrinsicHeight()/2);
		mMarker.draw(canvas);
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		// The base class handles the fix before the map is animated to it.
		super.onLocationChanged(location);
		
		if(mMapController != null) {
			mMapController.animateTo(getGeoPointFromLocation(location));
		}
	}
	
	private GeoPoint getGeoPointFromLocation(Location location) {
		// Converts degrees to integer microdegrees; for example, latitude 25.0330 becomes
		// 25033000, and the cast truncates toward zero.
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}
}
