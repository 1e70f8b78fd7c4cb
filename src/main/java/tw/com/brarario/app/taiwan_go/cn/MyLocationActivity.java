/*
 * Shows a Google map with a my-location overlay and centers it on a point. onCreate reads optional
 * "from" and "location" extras and then builds the title and the map. setGoogleMap sets a fixed
 * zoom, adds an enabled LocationOverlay, and registers a first-fix callback. That callback
 * animates to the passed Location if one was given, otherwise to the device's own fixed position.
 * Location tracking stops in onPause and restarts in onResume.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

import tw.com.brarario.app.taiwan_go.map.LocationOverlay;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class MyLocationActivity extends MapActivity {

    private final static String TAG = MyLocationActivity.class.getSimpleName();
    
    private static final int DEFAULT_ZOOM_LEVEL = 16;
    
    private MapView mMapView;
    private LocationOverlay mMyLocationOverlay;
    
    private String mFrom;
    
    private Activity mCtx = this;
    private boolean mPause = false;
    private Location mLocation;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_location);
        
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("from"))
                mFrom = bundle.getString("from");
            // The Location is read with a plain get and a cast.
            if (bundle.containsKey("location"))
                mLocation = (Location) bundle.get("location");
        }
        buildViews();
    }
    
    private void buildViews() {
        View titleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
        TextView title = (TextView) titleBar.findViewById(R.id.title);
        if (!StringUtils.isEmpty(mFrom))
            title.setText(mFrom);

        setGoogleMap();
    }
    
    private void setGoogleMap() {
        // The map view is looked up only once, even if this method runs again.
        if (mMapView == null) {
            mMapView = (MapView) findViewById(R.id.mapView);
        }
        mMapView.setBuiltInZoomControls(true);
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        
        // The overlay must be added to the map's overlay list to be drawn. Enabling it starts the
        // fix that the callback below waits for.
        mMyLocationOverlay = new LocationOverlay(mCtx, mMapView);
        mMyLocationOverlay.enableMyLocation();
        
        final List<Overlay> mapOverlays = mMapView.getOverlays();
        mapOverlays.add(mMyLocationOverlay);
        
        mMapView.postInvalidate();
        mMapView.setVisibility(View.VISIBLE);
        
        // Runs once the first fix arrives. A passed location wins over the device position.
        // Degrees are turned into integer microdegrees, so a latitude of 25.033 becomes 25033000.
        mMyLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                if (mLocation != null) {
                    mMapView.getController().animateTo(new GeoPoint((int) (mLocation
                            .getLatitude() * 1E6), (int) (mLocation
                            .getLongitude() * 1E6)));
                } else {
                    mMapView.getController().animateTo(
                            mMyLocationOverlay.getMyLocation());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
        
        // Location updates stop here. onResume restarts them.
        mMyLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPause) {
            mPause = false;
            // Tracking restarts only after onPause has stopped it, not on the first resume.
            mMyLocationOverlay.enableMyLocation();
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this screen.
        return false;
    }



}
