/*
 * Shows the points of interest for one day of a trip, either as a list or on a Google map, and
 * opens a detail screen when one is picked. onCreate reads the day title and the Trip from the
 * launching intent. LoadListTask then looks up each stop's Poi in the local database on a worker
 * thread, flags which ones are in the backpack and hands both to the list adapter. The title-bar
 * button runs SwitchModeTask, which clears any map overlays, flips mCurrentMode and shows either
 * the list container or the map container. onPause cancels running tasks and the next onResume
 * reloads the list.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Global;
import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.map.PoiItemizedOverlay;
import tw.com.brarario.app.taiwan_go.map.PoiOverlayItem;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Trip;
import tw.com.brarario.app.taiwan_go.model.TripInfo;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.IOUtils;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;
import tw.com.brarario.app.utils.Utils;

@SuppressWarnings("unused")
public class TripListActivity extends MapActivity {

    // ==========================================================================
    // Constants
    // ==========================================================================
    @SuppressWarnings("hiding")
    private static final String TAG = TripListActivity.class.getSimpleName();
    /**
     * Applied by setGoogleMap every time the map is shown, whether or not any markers were added.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;


    /**
     * GOOGLE_MAP and INFO_MODE are both 0, so one value serves as a view mode (with MAP_MODE) and
     * as a map state; the modes must stay 0 and 1 for the modulo toggle in SwitchModeTask.
     */
    public interface POI_TOGGLE_STATE {
        int GOOGLE_MAP = 0, INFO_MODE = POI_TOGGLE_STATE.GOOGLE_MAP, MAP_MODE = 1;
    }

    /**
     * Marker taps follow a two-step rule: a tap on a newly selected marker gives SHOW_NAME, and a
     * repeat tap on the same Poi gives ACT, which opens its details.
     */
    public interface TAP_STATE {
	final int DEFAULT = -1;
        final int SHOW_NAME = 0;
        final int ACT = 1;
    }

    // ==========================================================================
    // Variables
    // ==========================================================================
    private Activity mCtx = this;
    /**
     * Day title passed as "from"; used both as the screen title and as the day key in the
     * trip-info query.
     */
    private String mFrom;
    private Trip mTrip;
    /**
     * Set only in onPause, so onResume reloads the list after a real pause but not on the first
     * resume that follows onCreate.
     */
    private boolean mPause = false;
    private BitmapResolver mImageLoader;
    private FrameLayout mListContainer, mMapContainer;
    private ListView mMenuList;
    private MyBackpackAdapter mAdapter;

    private ImageButton mSwitchModeBtn;
    private Drawable mListModeImage, mMapModeImage;

    private Drawable mMarkerImage, mBubbleImage;

    private SwitchModeTask mSwitchModeTask;
    private LoadListTask mLoadListTask;
    private RelativeLayout mProgressDialog;
    /**
     * Backpack flag per Poi, rebuilt on every load and handed to the adapter together with mPois.
     */
    private Map<Poi, Boolean> mBackpackMap;
    /**
     * Only replaced when a load finds at least one Poi, so a later empty result keeps the previous
     * list.
     */
    private List<Poi> mPois;

 // Google Map
    private PoiItemizedOverlay mPoiOverlay;
    /**
     * Looked up lazily by setGoogleMap; detachMap does nothing while it is still null.
     */
    private MapView mMapView;

    private boolean hasNetwork = false;

    /**
     * Overlays this screen put on the map; detachMap empties it before each switch and
     * setGoogleMap adds one, so it normally holds at most one overlay.
     */
    private List<PoiItemizedOverlay> mPoiOverlays = new ArrayList<PoiItemizedOverlay>();

    // mCurrentMode: 0 = list, 1 = map
    private int mCurrentMode = POI_TOGGLE_STATE.INFO_MODE, mCurrentMapState = POI_TOGGLE_STATE.GOOGLE_MAP, mCurrentPoiTapState = TAP_STATE.DEFAULT;

    // ==========================================================================
    // Override / Implemented Methods
    // ==========================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_list);

        // Both extras are optional here, but LoadListTask reads the area of mTrip, so callers are
        // expected to pass "trip".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("from")) {
                mFrom = extras.getString("from");
            }
            if (extras.containsKey("trip")) {
                mTrip = (Trip) extras.get("trip");
            }
        }

        // Views must exist before updateViews, because LoadListTask shows the progress overlay and
        // fills mAdapter.
        buildViews();
        updateViews();
    }

    // ==========================================================================
    // Private Methods
    // ==========================================================================
    private void buildViews() {

        mImageLoader = BitmapResolver.getInstance(mCtx);

        mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);

        View titleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
        final TextView titleText = (TextView) titleBar.findViewById(R.id.title);

        // Without a day title the title bar keeps its default text.
        if (!StringUtils.isEmpty(mFrom)) {
            titleText.setText(mFrom);
        }

        LinearLayout contols = (LinearLayout) titleBar.findViewById(R.id.controls);
        mSwitchModeBtn = (ImageButton) LayoutHelper.addControl(mCtx, contols);
        // Starts on the map icon because the screen opens in list mode; SwitchModeTask swaps in
        // the list icon while the map is shown.
        mSwitchModeBtn.setImageResource(R.drawable.ic_map);
        mSwitchModeBtn.setOnClickListener(mSwitchModeListener);
        mSwitchModeBtn.setVisibility(View.VISIBLE);

        mListContainer = (FrameLayout) findViewById(R.id.listContainer);
        mMapContainer = (FrameLayout) findViewById(R.id.mapContainer);

        mMenuList = (ListView) findViewById(R.id.list);

        mAdapter = new MyBackpackAdapter(mCtx);
        mAdapter.setRoundedIcon(true);
        mMenuList.setAdapter(mAdapter);
        mMenuList.setOnItemClickListener(mOnItemClickListener);

        // Images
        mListModeImage = getResources().getDrawable(
                R.drawable.ic_list);
        // Both icons are loaded once here and only swapped by SwitchModeTask.
        mMapModeImage = getResources().getDrawable(
                R.drawable.ic_map);

    }

    private void updateViews() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        mLoadListTask = new LoadListTask();
        mLoadListTask.execute((Void) null);
    }

    /**
     * With update true the mode toggles between list and map; with false the current mode is shown
     * again after the map is detached.
     */
    private void switchMode(boolean update) {
        mSwitchModeTask = new SwitchModeTask();
        mSwitchModeTask.execute(update);
    }

    /**
     * Shows the Google map for the given state when a network is available,
     * otherwise shows the no-connection dialog.
     * 
     * @param requestedState the requested map toggle state
     */
    private void setMapToggleState(int requestedState) {

        try {
            // Checked on every call, so a map that failed for lack of network can appear on a
            // later switch once connectivity is back.
            hasNetwork = IOUtils.isNetworkActive(getApplicationContext());

            // mCurrentMapState is never reassigned in this class, so the map appears whenever the
            // network is active; otherwise the dialog shows while the map container stays visible.
            if (hasNetwork && requestedState == POI_TOGGLE_STATE.GOOGLE_MAP) {
                setGoogleMap();
                mMapView.setVisibility(View.VISIBLE);
            } else {
                IOUtils.showNoConnectionDialog(mCtx);
            }
        } catch (Exception e) {
            // Map setup failures are only logged; the screen remains in map mode with whatever was
            // drawn.
            e.printStackTrace();
        }

    }

    /**
     * Builds a fresh overlay from mPois on each call, centred on the first Poi; with no Pois only
     * the zoom, zoom controls and visibility are set.
     */
    private void setGoogleMap() throws Exception {
        if (mMapView == null) {
            mMapView = (MapView) findViewById(R.id.mapView);
        }

        // Backpack List Markers
        if (mPois != null && mPois.size() > 0) {
            List<Overlay> mapOverlays = mMapView.getOverlays();

            // Marker and bubble drawables are created once and reused by every overlay built
            // later.
            if (mMarkerImage == null)
                mMarkerImage = new BitmapDrawable(Utils.getBitmapFromResouce(mCtx,
                        R.drawable.ic_nearby_marker));

            if (mBubbleImage == null)
                mBubbleImage = new BitmapDrawable(Utils.getBitmapFromResouce(mCtx,
                        R.drawable.ic_bubble));

            mPoiOverlay = new PoiItemizedOverlay(mCtx, mMarkerImage, mBubbleImage);
            mPoiOverlay.setOnTapListener(mPoiOnTapListener);
            mPoiOverlay.setEnableAddress(false);

            // Pre-selecting the first Poi means the first tap on its marker already counts as a
            // repeat tap and opens its details, while any other marker needs two taps.
            mPoiOverlay.setTapPoi(mPois.get(0));
            // GeoPoint takes microdegrees: a latitude of 25.033 becomes 25033000 after the 1E6
            // multiply and int cast.
            GeoPoint currentGeoPoint = new GeoPoint(
                    (int) (mPois.get(0).getLatitude() * 1E6), (int) (mPois
                    .get(0).getLongitude() * 1E6));

            for (Poi poi : mPois) {
                PoiOverlayItem overlayItem = new PoiOverlayItem(poi);
                overlayItem.setShowCaption(true);

                // The icon path is preferred and the landmark path is the fallback; with neither,
                // no icon is set on the item.
                String path = null;
                if (!StringUtils.isEmpty(poi.getIcon())) {
                    path = poi.getIcon();
                } else if (!StringUtils.isEmpty(poi.getLandmark())) {
                    path = poi.getLandmark();
                }

                if (!StringUtils.isEmpty(path)) {
                    overlayItem.setIcon(mImageLoader.getBitmap(path));
                }

                mPoiOverlay.addOverlayItem(overlayItem);

            }
            // Tracked in mPoiOverlays as well as on the map so detachMap can also remove its
            // items.
            mPoiOverlays.add(mPoiOverlay);
            mapOverlays.addAll(mPoiOverlays);

            mMapView.getController().setCenter(currentGeoPoint);
        }

        mMapView.setBuiltInZoomControls(true);
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        mMapView.setVisibility(View.VISIBLE);
        mMapView.postInvalidate();
    }

    /**
     * Runs on the UI thread from SwitchModeTask.onPreExecute before every switch, so each
     * setGoogleMap starts from an empty overlay list.
     */
    private void detachMap() {

        try {
            if (mMapView != null) {
                mMapView.getOverlays().clear();
                for (PoiItemizedOverlay poiItemizedOverlay : mPoiOverlays) {
                    poiItemizedOverlay.removeOverlayItems();
                }
                mPoiOverlays.clear();
                mMapView.invalidate();
                mMapView.setVisibility(View.GONE);
                mMapView.setBuiltInZoomControls(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==========================================================================
    // Inherited Methods
    // ==========================================================================
    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;

        // Only tasks in RUNNING state are cancelled; a task that is still PENDING is left to run.
        onCancelRunningTasks();
    }

    @Override
    protected void onResume() {
        if (mPause) {
            mPause = false;
            // Reloads from the database, so backpack changes made on other screens appear on
            // return.
            updateViews();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Drops the adapter's cache once the screen is gone.
            mAdapter.clearCache();
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Required by MapActivity; false since no route is drawn on this map.
        return false;
    }

    private void onCancelRunningTasks() {
        if (mLoadListTask != null
                && mLoadListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadListTask.cancel(true);
            mLoadListTask = null;
        }

        if (mSwitchModeTask != null
                && mSwitchModeTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSwitchModeTask.cancel(true);
            mSwitchModeTask = null;
        }
    }

    // ==========================================================================
    // Anonymous InnerClasses
    // ==========================================================================
    private View.OnClickListener mSwitchModeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every click starts a new SwitchModeTask that toggles the mode.
            switchMode(true);
        }

    };
    private class LoadListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            // The map is replaced before the query, so even a load that finds nothing discards the
            // old flags while mPois keeps its old list.
            mBackpackMap = new HashMap<Poi, Boolean>();
            List<Poi> pois = new ArrayList<Poi>();

            LocalProvider localProvider = LocalProvider
                    .getInstance(Prefs.getDbPath());

            // Stops are selected by the trip's area and by the day title held in mFrom.
            List<TripInfo> poiInfos = localProvider
                    .fetchTripInfosByAreaAndDayTitle(mTrip.getArea(), mFrom);

            for (TripInfo poiInfo : poiInfos) {

                // Entries without a number are skipped, numbers are trimmed before the lookup, and
                // numbers that match no Poi are dropped.
                if (!StringUtils.isEmpty(poiInfo.getPoiNumber())) {
                    Poi poi = localProvider.fetchPoiByPoiNumber(poiInfo.getPoiNumber().trim());
                    if (poi != null) {
                        pois.add(poi);
                    }
                }
            }

            if (pois.size() > 0) {
                mPois = pois;

                UserDataProvider userDataProvider = UserDataProvider
                        .getInstance(getApplicationContext());
                for (Poi poi : mPois) {
                    // Every Poi is checked with 0 as the first argument, and the answer becomes
                    // that Poi's flag in mBackpackMap.
                    if (userDataProvider.isBackpackExists(
                            0, poi.getId())) {
                        mBackpackMap.put(poi, true);
                    } else {
                        mBackpackMap.put(poi, false);
                    }
                }
            }

            // The result is unused; the Pois and flags reach onPostExecute through fields, which
            // AsyncTask makes visible on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            
            // mPois is null only until some load has found a Poi; until then the adapter is left
            // empty.
            if (mPois != null) {
                mAdapter.setBackpacks(mPois, mBackpackMap);
            }

            mProgressDialog.setVisibility(View.GONE);
            
            super.onPostExecute(result);
        }
    }

    public class SwitchModeTask extends AsyncTask<Boolean, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.setVisibility(View.VISIBLE);

            // Called here because onPreExecute runs on the UI thread, where the map view may be
            // changed.
            detachMap();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // Comes from switchMode; exactly one Boolean is passed.
            boolean updateState = params[0];

            if (updateState) {
                // Alternates between the two modes: 0 (list) gives (0+1)%2 = 1 (map), and 1 gives
                // 2%2 = 0 (list).
                mCurrentMode = (mCurrentMode + 1) % 2;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCurrentMode == POI_TOGGLE_STATE.MAP_MODE) {

                mSwitchModeBtn.setImageDrawable(mListModeImage);

                mListContainer.setVisibility(View.GONE);
                mMapContainer.setVisibility(View.VISIBLE);

                // Passes mCurrentMapState, which stays GOOGLE_MAP, so setMapToggleState decides
                // only on network availability.
                setMapToggleState(mCurrentMapState);
            } else {
                mSwitchModeBtn.setImageDrawable(mMapModeImage);

                mListContainer.setVisibility(View.VISIBLE);
                mMapContainer.setVisibility(View.GONE);

            }

            // Hidden in both branches, even if setMapToggleState failed and only logged.
            mProgressDialog.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            MyBackpackAdapter adapter = (MyBackpackAdapter) parent.getAdapter();
            // The Poi is taken from the adapter by position rather than from mPois.
            Poi poi = (Poi) adapter.getItem(position);

            Intent intent = new Intent();
            intent.putExtra("from", poi.getTitle());
            intent.putExtra("poi", poi);
            // List taps set force_google_map to true; marker taps below leave this extra unset.
            intent.putExtra("force_google_map", true);
            intent.putExtra("id", Global.POI_INFO_ID);
            intent.putExtra("class", PoiInfoActivity.class);
            // The target is MapActivityGroup, with PoiInfoActivity and POI_INFO_ID carried as the
            // "class" and "id" extras.
            intent.setClass(mCtx, MapActivityGroup.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade, R.anim.hold);
        }
    };

    private PoiItemizedOverlay.OnTapListener mPoiOnTapListener = new PoiItemizedOverlay.OnTapListener() {

        @Override
        public void OnTap(int index) {
            // The tapped Poi is read from the current overlay by the index the overlay reports.
            Poi tapPoi = ((PoiOverlayItem) mPoiOverlay
                    .getItem(index)).getPoi();

            // Selection is compared by Poi id: with none selected or a different Poi the tapped
            // one is selected and named, and a tap on the already selected Poi acts.
            if (mPoiOverlay.getTapPoi() == null) {
                mPoiOverlay.setTapPoi(tapPoi);
                mCurrentPoiTapState = TAP_STATE.SHOW_NAME;
            } else if (mPoiOverlay.getTapPoi().getId()
                    .equals(tapPoi.getId())) {
                mCurrentPoiTapState = TAP_STATE.ACT;
            } else {
                mPoiOverlay.setTapPoi(tapPoi);
                mCurrentPoiTapState = TAP_STATE.SHOW_NAME;
            }

            // Only the second tap on the same marker leaves the screen; the selection stays on
            // that Poi after returning.
            if (mCurrentPoiTapState == TAP_STATE.ACT) {
                Intent intent = new Intent();
                intent.putExtra("from", ((PoiOverlayItem) mPoiOverlay
                        .getItem(index)).getTitle());

                intent.putExtra("poi",
                        ((PoiOverlayItem) mPoiOverlay
                                .getItem(index)).getPoi());

                intent.putExtra("id", Global.POI_INFO_ID);
                intent.putExtra("class",
                        PoiInfoActivity.class);
                intent.setClass(mCtx, MapActivityGroup.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        }

    };

}
