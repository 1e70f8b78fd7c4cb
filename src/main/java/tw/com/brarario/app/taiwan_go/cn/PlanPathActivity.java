/*
 * Draws a planned route on a Google map. onCreate reads optional "from", "poi" and "location"
 * extras, then builds the title and the map. setGoogleMap sets a fixed zoom and adds a
 * PathPlannedOverlay. When a start location was passed, the overlay's showRoute takes that
 * location and the point. Without a location, the map is only invalidated and made visible. The
 * pause flag is reset on resume, but nothing is reloaded.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

import tw.com.brarario.app.taiwan_go.map.PathPlannedOverlay;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class PlanPathActivity extends MapActivity {

    private final static String TAG = PlanPathActivity.class.getSimpleName();
    
    private static final int DEFAULT_ZOOM_LEVEL = 16;
    
    private MapView mMapView;
    private PathPlannedOverlay mPathPlannedOverlay;
    
    private String mFrom;
    
    private Activity mCtx = this;
    private boolean mPause = false;
    
    private Location mLocation;
    private Poi mPoi;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plan_path);
        
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("from"))
                mFrom = bundle.getString("from");
            if (bundle.containsKey("poi"))
                mPoi = (Poi) bundle.getSerializable("poi");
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
        if (mMapView == null) {
            // The map view is looked up only once, even if this method runs again.
            mMapView = (MapView) findViewById(R.id.mapView);
        }
        mMapView.setBuiltInZoomControls(true);
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        
        mPathPlannedOverlay = new PathPlannedOverlay(mCtx, mMapView);
        
        final List<Overlay> mapOverlays = mMapView.getOverlays();
        mapOverlays.add(mPathPlannedOverlay);

        // The overlay is added to the map before showRoute is called. With no location, mPoi is
        // not used.
        if (mLocation != null)
            mPathPlannedOverlay.showRoute(mLocation, mPoi);
        else {
            mMapView.postInvalidate();
            mMapView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the flag is cleared. The route is not redrawn on resume.
        if (mPause) {
            mPause = false;
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // A route is drawn only when a start location was passed.
        return mLocation != null;
    }



}
