package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.PoiInfoTest.menu;
import static tw.com.brarario.app.PoiInfoTest.open;
import static tw.com.brarario.app.PoiInfoTest.page;
import static tw.com.brarario.app.PoiInfoTest.poiIntent;
import static tw.com.brarario.app.PoiInfoTest.settle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.MyLocationActivity;
import tw.com.brarario.app.taiwan_go.cn.PlanPathActivity;
import tw.com.brarario.app.taiwan_go.cn.PoiInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.map.CanvasThread;
import tw.com.brarario.app.taiwan_go.map.LocationOverlay;
import tw.com.brarario.app.taiwan_go.map.Panel;
import tw.com.brarario.app.taiwan_go.map.PathPlannedOverlay;
import tw.com.brarario.app.taiwan_go.map.PoiItemizedOverlay;
import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Tile;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.BitmapUtils;
import tw.com.brarario.app.utils.PointUtils;

/** The POI page's map mode: the custom map, the street map, my location and path planning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiMapTest {
    private LocalProvider mProvider;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mProvider = LocalProvider.getInstance(Prefs.getDbPath());
    }

    static void switchMode(Activity page) throws Exception {
        ViewGroup controls = page.findViewById(R.id.controls);
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        settle();
    }

    static Panel panel(Activity page) {
        FrameLayout custom = page.findViewById(R.id.customMapView);
        return custom.getChildCount() == 0 ? null : (Panel) custom.getChildAt(0);
    }

    /** A press and release at one point of the view, as a finger tap. */
    static void tap(View view, int x, int y) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static void drag(View view, int fromX, int fromY, int toX, int toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** One frame as the CanvasThread draws it, into a fresh screen-sized canvas. */
    static Bitmap frame(Panel panel) {
        Point screen = PointUtils.getScreenBoundary((Activity) panel.getContext());
        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        panel.onDraw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean canvasThreadRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CanvasThread && thread.isAlive()) return true;
        }
        return false;
    }

    /** Where the panel shows a map point: its offset is the screen centre's map point less the view centre. */
    static Point onPanel(Panel panel, Point mapPoint) {
        Point view = viewCentre(panel);
        return new Point(mapPoint.x - panel.getScreenCenter().x + view.x, mapPoint.y - panel.getScreenCenter().y + view.y);
    }

    static Point viewCentre(Panel panel) {
        Activity page = (Activity) panel.getContext();
        Point screen = PointUtils.getScreenBoundary(page);
        return new Point(screen.x / 2, (screen.y - page.findViewById(R.id.titleBar).getLayoutParams().height) / 2);
    }

    static Point mapPoint(Panel panel, MapInfo info, Poi poi) {
        return PointUtils.getBiPoint(new MapPoint(poi.getLatitude(), poi.getLongitude()), panel.getBigMap(), info);
    }

    /** The frame's pixel at x, y against the tile (or the grid where the map has no tile) there. */
    static void assertTileAt(Panel panel, Bitmap frame, int x, int y, boolean valid) {
        int tile = panel.getBigMap().x / 4;
        Point map = new Point(x - viewCentre(panel).x + panel.getScreenCenter().x, y - viewCentre(panel).y + panel.getScreenCenter().y);
        Tile key = new Tile(map.x / tile, map.y / tile);
        assertEquals(valid, panel.getResolver().IsValidTile(key));
        Bitmap expected = valid ? panel.getResolver().getTile(key) : BitmapUtils.drawBackground(16, tile, tile);
        assertEquals(expected.getPixel(map.x - key.col * tile, map.y - key.row * tile), frame.getPixel(x, y));
    }

    @Test
    public void customMapShowsTilesPoisCaptionsAndOpensTappedPois() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0105");
        MapInfo info = mProvider.fetchMapInfoByMapId("M01");
        MapActivityGroup group = open(poiIntent(poi));
        PoiInfoActivity page = page(group);
        switchMode(page);
        assertEquals(View.GONE, page.findViewById(R.id.infoContainer).getVisibility());
        Panel panel = panel(page);
        // 4 x 4 tiles from map/, centred on this POI, the map's POIs on screen, this one selected
        assertEquals(panel.getBigMap().x, panel.getBigMap().y);
        assertEquals(mapPoint(panel, info, poi), panel.getScreenCenter());
        List<String> shown = new ArrayList<String>();
        for (Poi p : panel.getOnScreenPois()) shown.add(p.getNumber());
        assertEquals(Arrays.asList("P0102", "P0105", "H0102"), shown);
        assertEquals("P0105", panel.getTapPoi().getNumber());
        frame(panel);
        Bitmap frame = frame(panel);
        assertTileAt(panel, frame, 5, 5, true);
        Bitmap icon = BitmapResolver.getInstance(page).getBitmap(poi.getIcon());
        Point own = onPanel(panel, mapPoint(panel, info, poi));
        assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2 + 5), frame.getPixel(own.x, own.y + 5));

        // first tap on another POI selects it (its caption), a second opens its page
        Point at = onPanel(panel, mapPoint(panel, info, mProvider.fetchPoiByPoiNumber("P0102")));
        tap(panel, at.x, at.y);
        assertEquals("P0102", panel.getTapPoi().getNumber());
        assertNull(shadowOf(group).getNextStartedActivity());
        Thread.sleep(600);
        tap(panel, at.x, at.y);
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(PoiInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("P0102", ((Poi) next.getSerializableExtra("poi")).getNumber());
        assertTrue(page.isFinishing());
    }

    @Test
    public void customMapDragsWithinItsBoundsDrawsThroughItsThreadAndTapOnItsPoiGoesBack() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0105");
        PoiInfoActivity page = page(open(poiIntent(poi)));
        switchMode(page);
        Panel panel = panel(page);
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(panel.getHolder());
        }
        assertTrue(canvasThreadRuns());

        Point start = panel.getScreenCenter();
        drag(panel, 200, 200, 150, 170);
        assertEquals(new Point(start.x + 50, start.y + 30), panel.getScreenCenter());
        drag(panel, 300, 400, 2000, 2000);
        assertEquals(viewCentre(panel), panel.getScreenCenter());
        drag(panel, 10, 10, -2000, -2000);
        Point view = viewCentre(panel);
        Point end = panel.getScreenCenter();
        assertEquals(new Point(panel.getBigMap().x - view.x, panel.getBigMap().y - view.y), end);
        // the last tile of the map is missing: the grid shows there
        frame(panel);
        Bitmap frame = frame(panel);
        assertTileAt(panel, frame, frame.getWidth() - 5, 2 * view.y - 5, false);

        // this POI is selected from the start: one tap on it goes back to info mode
        Point at = onPanel(panel, start);
        Thread.sleep(600);
        tap(panel, at.x, at.y);
        assertEquals(View.VISIBLE, page.findViewById(R.id.infoContainer).getVisibility());
        assertNull(panel(page));
        assertFalse(canvasThreadRuns());
    }

    static Intent forcedIntent(Poi poi) {
        // as ShopListActivity and SearchResultActivity build it for an H... POI
        return poiIntent(poi).putExtra("force_google_map", true);
    }

    static String e6(GeoPoint p) {
        return p.getLatitudeE6() + "," + p.getLongitudeE6();
    }

    static MapView mapView(Activity page) {
        return page.findViewById(R.id.mapView);
    }

    @Test
    public void streetMapShowsThePoiMarkerAndCaptionAndNeedsANetwork() throws Exception {
        PoiInfoActivity page = page(open(forcedIntent(mProvider.fetchPoiByPoiNumber("H0101"))));
        switchMode(page);
        MapView map = mapView(page);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertNull(panel(page));
        assertEquals(16, map.getZoomLevel());
        assertEquals("25033000,121529600", e6(map.getMapCenter()));
        PoiItemizedOverlay overlay = (PoiItemizedOverlay) map.getOverlays().get(0);
        assertEquals("H0101", overlay.getItem(0).getPoi().getNumber());
        assertTrue(overlay.getItem(0).isShowCaption());
        assertFalse(overlay.hasTapCheck());

        // gifts take the street map without the extra
        PoiInfoActivity gift = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("G002"))));
        switchMode(gift);
        assertEquals(View.VISIBLE, mapView(gift).getVisibility());
        assertEquals("G002", ((PoiItemizedOverlay) mapView(gift).getOverlays().get(0)).getItem(0).getPoi().getNumber());

        // no network: the no-connection dialog, no map
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        page = page(open(forcedIntent(mProvider.fetchPoiByPoiNumber("H0101"))));
        switchMode(page);
        assertEquals(page.getString(R.string.no_network_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, mapView(page).getVisibility());
    }

    /** The phone's GPS switch, for the app and for the page's own LocationManager. */
    static void gps(Activity page, boolean on) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Context context : new Context[] { RuntimeEnvironment.getApplication(), page }) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        }
    }

    /** A GPS fix, as the receiver reports it. */
    static Location fix(Activity page, double lat, double lng) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
        return location;
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void myLocationFollowsOnTheCustomMapAndGoesToTheStreetMapOutsideIt() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0105");
        MapActivityGroup group = open(poiIntent(poi));
        PoiInfoActivity page = page(group);
        switchMode(page);
        gps(page, false);
        menu(group, R.string.my_location);
        assertEquals(page.getString(R.string.gps_disabled), dialogMessage());

        gps(page, true);
        menu(group, R.string.my_location);
        Panel panel = panel(page);
        fix(page, 25.10, 121.50);
        assertEquals(PointUtils.getBiPoint(new MapPoint(25.10, 121.50), panel.getBigMap(),
                mProvider.fetchMapInfoByMapId("M01")), panel.getScreenCenter());
        assertEquals(page.getString(R.string.start_follow), ShadowToast.getTextOfLatestToast());

        menu(group, R.string.my_location);
        Location outside = fix(page, 22.62, 120.28);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.alert_switch_to_google_maps), dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(MyLocationActivity.class, next.getSerializableExtra("class"));
        MapActivityGroup mine = open(next);
        Activity street = mine.getLocalActivityManager().getCurrentActivity();
        MapView map = mapView(street);
        assertTrue(map.getOverlays().get(0) instanceof LocationOverlay);
        gps(street, true);
        fix(street, 22.62, 120.28);
        assertEquals(e6(geo(outside)), e6(map.getMapCenter()));
        assertEquals(16, map.getZoomLevel());

        // on the street map a location overlay shows the fix and the map moves to it
        group = open(forcedIntent(mProvider.fetchPoiByPoiNumber("H0101")));
        page = page(group);
        switchMode(page);
        gps(page, true);
        menu(group, R.string.my_location);
        Location here = fix(page, 25.04, 121.53);
        map = mapView(page);
        assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof LocationOverlay);
        assertEquals(e6(geo(here)), e6(map.getMapCenter()));
    }

    /** The route's first bend, as the content server's route answer puts it. */
    static Location bend(double lat, double lng, Poi to) {
        Location bend = new Location(LocationManager.GPS_PROVIDER);
        bend.setLatitude(lat + (to.getLatitude() - lat) / 3);
        bend.setLongitude(lng + (to.getLongitude() - lng) / 3 + 0.002);
        return bend;
    }

    static GeoPoint geo(Location location) {
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour on the map view px pixels from a towards the route's first bend to b. */
    static int along(MapView map, Location a, Poi b, int px) {
        Point from = map.getProjection().toPixels(geo(a), null);
        Point to = map.getProjection().toPixels(geo(bend(a.getLatitude(), a.getLongitude(), b)), null);
        double length = Math.hypot(to.x - from.x, to.y - from.y);
        return draw(map).getPixel((int) (from.x + (to.x - from.x) * px / length), (int) (from.y + (to.y - from.y) * px / length));
    }

    static boolean red(int colour) {
        return Color.red(colour) > Color.green(colour) + 60 && Color.red(colour) > Color.blue(colour) + 60;
    }

    @Test
    public void planPathDrawsTheRouteOnTheCustomMapOrOnTheStreetMap() throws Exception {
        TestContent.useServerAsProxy();
        Poi poi = mProvider.fetchPoiByPoiNumber("P0105");
        MapActivityGroup group = open(poiIntent(poi));
        PoiInfoActivity page = page(group);
        switchMode(page);
        ConnectivityManager cm = (ConnectivityManager) page.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        gps(page, false);
        menu(group, R.string.plan_path);
        assertEquals(page.getString(R.string.no_network_connection), dialogMessage());
        shadowOf(cm).setActiveNetworkInfo(network);
        menu(group, R.string.plan_path);
        assertEquals(page.getString(R.string.gps_disabled), dialogMessage());

        // a fix inside the custom map: the route is drawn on the panel
        gps(page, true);
        Panel panel = panel(page);
        MapInfo info = mProvider.fetchMapInfoByMapId("M01");
        frame(panel);
        Bitmap before = frame(panel);
        menu(group, R.string.plan_path);
        fix(page, 25.10, 121.50);
        // the route's first bend (see route_kml in the content server)
        Location first = bend(25.10, 121.50, poi);
        Point bend = onPanel(panel, PointUtils.getBiPoint(new MapPoint(first.getLatitude(), first.getLongitude()),
                panel.getBigMap(), info));
        int drawn = frame(panel).getPixel(bend.x, bend.y);
        assertTrue(Color.green(drawn) > Color.green(before.getPixel(bend.x, bend.y)));
        assertNull(ShadowToast.getLatestToast());

        // outside it: PlanPathActivity draws the route on the street map
        menu(group, R.string.plan_path);
        Location outside = fix(page, 22.62, 120.28);
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(PlanPathActivity.class, next.getSerializableExtra("class"));
        Activity planned = open(next).getLocalActivityManager().getCurrentActivity();
        MapView map = mapView(planned);
        assertTrue(map.getOverlays().get(0) instanceof PathPlannedOverlay);
        assertEquals(e6(geo(outside)), e6(map.getMapCenter()));
        assertTrue(red(along(map, outside, poi, 40)));

        // on the street map of the page a PathPlannedOverlay is added
        Poi shop = mProvider.fetchPoiByPoiNumber("H0101");
        group = open(forcedIntent(shop));
        page = page(group);
        switchMode(page);
        gps(page, true);
        menu(group, R.string.plan_path);
        Location here = fix(page, 25.04, 121.53);
        map = mapView(page);
        assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof PathPlannedOverlay);
        assertTrue(red(along(map, here, shop, 40)));
        assertNull(ShadowToast.getLatestToast());

        // no route to be had: the plan_mode_cannot_use toast
        System.setProperty("http.proxyPort", "1");
        try {
            menu(group, R.string.plan_path);
            fix(page, 25.04, 121.53);
        } finally {
            TestContent.useServerAsProxy();
        }
        assertEquals(page.getString(R.string.plan_mode_cannot_use), ShadowToast.getTextOfLatestToast());
    }
}
