/*
 * Robolectric tests of the map side of the pages MapActivityGroup hosts: the custom tile map drawn
 * by Panel, the street MapView and its overlays, following my location, and path planning. Each
 * test reuses PoiInfoTest's open, page and menu helpers to start a group, then puts the page into
 * map mode with switchMode. Positions are checked by converting between latitude/longitude,
 * custom-map pixels (PointUtils.getBiPoint) and panel screen pixels (onPanel). Frames are rendered
 * into bitmaps, whose pixels are compared with tiles, icons, flags and route colours. GPS and
 * network state are set through shadows. Route requests go through the proxy
 * TestContent.useServerAsProxy sets; a proxy port of 1 makes them fail until that call runs again.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.PoiInfoTest.menu;
import static tw.com.brarario.app.PoiInfoTest.open;
import static tw.com.brarario.app.PoiInfoTest.page;
import static tw.com.brarario.app.PoiInfoTest.poiIntent;
import static tw.com.brarario.app.TestContent.settle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.AttributeSet;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import tw.com.brarario.app.taiwan_go.cn.TripListActivity;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.map.CanvasThread;
import tw.com.brarario.app.taiwan_go.map.LocationOverlay;
import tw.com.brarario.app.taiwan_go.map.Panel;
import tw.com.brarario.app.taiwan_go.map.PathPlannedOverlay;
import tw.com.brarario.app.taiwan_go.map.PoiItemizedOverlay;
import tw.com.brarario.app.taiwan_go.map.TripOverlay;
import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Tile;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.BitmapUtils;
import tw.com.brarario.app.utils.PointUtils;

/** Map mode of the POI page and of a trip day, my location, path planning and the route overlays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiMapTest {
    private LocalProvider mProvider;
    /**
     * Custom-map info for M01, used by mapPoint to turn coordinates into pixels on the panel's big
     * map.
     */
    private MapInfo mInfo;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mProvider = LocalProvider.getInstance(Prefs.getDbPath());
        // The P... pages opened in these tests are checked against this map's pixel conversion.
        mInfo = mProvider.fetchMapInfoByMapId("M01");
    }

    static void switchMode(Activity page) throws Exception {
        ViewGroup controls = page.findViewById(R.id.controls);
        // The mode switch is the last child of R.id.controls; tapping it toggles between info and
        // map mode, so the same call also switches back.
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        settle();
    }

    static Panel panel(Activity page) {
        FrameLayout custom = page.findViewById(R.id.customMapView);
        // A Panel sits in customMapView only in custom map mode; null means info or street mode.
        return custom.getChildCount() == 0 ? null : (Panel) custom.getChildAt(0);
    }

    /** A finger down at the first x, y, moved through the next ones and lifted: one point is a tap. */
    static void touch(View view, int... xy) throws Exception {
        // All events share one down time. Moves are stamped a few ms after it and the lift 50 ms
        // after, so a single x, y pair is a quick tap, and the lift happens at the last pair's
        // position.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        // Settles so that whatever the gesture started, such as a selection or a new activity, has
        // happened before the caller checks.
        settle();
    }

    /** A frame as the CanvasThread draws it (the panel's first frame goes to its own buffer). */
    static Bitmap frame(Panel panel) {
        Point screen = PointUtils.getScreenBoundary((Activity) panel.getContext());
        // The bitmap is sized to the whole screen boundary as PointUtils reports it, the same size
        // the drawing thread's canvas would cover.
        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        // The first onDraw goes to a copy that is thrown away; only the second call draws into the
        // bitmap the test inspects.
        panel.onDraw(new Canvas(Bitmap.createBitmap(bitmap)));
        panel.onDraw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean canvasThreadRuns() {
        // Scans every thread Thread.getAllStackTraces knows of; any live CanvasThread counts, so a
        // thread left over from another panel would also make this true.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CanvasThread && thread.isAlive()) return true;
        }
        return false;
    }

    static Point viewCentre(Panel panel) {
        Activity page = (Activity) panel.getContext();
        Point screen = PointUtils.getScreenBoundary(page);
        // The panel sits below the title bar, so the vertical centre is half of what is left.
        // Example: a 480 x 800 screen with a 50 px title bar gives (240, 375).
        return new Point(screen.x / 2, (screen.y - page.findViewById(R.id.titleBar).getLayoutParams().height) / 2);
    }

    /** Where the panel shows a map pixel: getScreenCenter() is the map pixel at the view's centre. */
    static Point onPanel(Panel panel, Point map) {
        Point view = viewCentre(panel);
        // Example: map pixel (1000, 600), screen centre (900, 500) and view centre (240, 375) land
        // at (340, 475).
        return new Point(map.x - panel.getScreenCenter().x + view.x, map.y - panel.getScreenCenter().y + view.y);
    }

    Point mapPoint(Panel panel, double lat, double lng) {
        // Converts a coordinate to a pixel on the big map, scaled by the panel's map size and
        // M01's info.
        return PointUtils.getBiPoint(new MapPoint(lat, lng), panel.getBigMap(), mInfo);
    }

    Point mapPoint(Panel panel, Poi poi) {
        return mapPoint(panel, poi.getLatitude(), poi.getLongitude());
    }

    /** The frame's pixel at x, y against the tile there, or the grid where the map has none. */
    static void assertTileAt(Panel panel, Bitmap frame, int x, int y, boolean valid) {
        // The map is 4 x 4 tiles, so a quarter of its width is one tile's side; a 1024 px map has
        // 256 px tiles.
        int tile = panel.getBigMap().x / 4;
        // This is onPanel in reverse: a frame pixel back to a map pixel.
        Point map = new Point(x - viewCentre(panel).x + panel.getScreenCenter().x, y - viewCentre(panel).y + panel.getScreenCenter().y);
        // Integer division picks the tile: map pixel (600, 300) with 256 px tiles is column 2, row
        // 1.
        Tile key = new Tile(map.x / tile, map.y / tile);
        assertEquals(valid, panel.getResolver().IsValidTile(key));
        // Where the map has no tile, the expected pixel comes from the grid background BitmapUtils
        // draws at one tile's size.
        Bitmap expected = valid ? panel.getResolver().getTile(key) : BitmapUtils.drawBackground(16, tile, tile);
        // The offset inside the tile is the map pixel minus the tile's origin: (600, 300) in
        // column 2, row 1 is (88, 44).
        assertEquals(expected.getPixel(map.x - key.col * tile, map.y - key.row * tile), frame.getPixel(x, y));
    }

    @Test
    public void customMapShowsTilesPoisCaptionsAndOpensTappedPois() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0105");
        MapActivityGroup group = open(poiIntent(poi));
        PoiInfoActivity page = page(group);
        switchMode(page);
        assertEquals(View.GONE, page.findViewById(R.id.infoContainer).getVisibility());
        Panel panel = panel(page);
        // 4 x 4 tiles from map/, centred on this POI, the map's POIs on screen, this one selected
        assertEquals(panel.getBigMap().x, panel.getBigMap().y);
        // The panel opens centred on the POI's own map pixel.
        assertEquals(mapPoint(panel, poi), panel.getScreenCenter());
        List<String> shown = new ArrayList<String>();
        for (Poi p : panel.getOnScreenPois()) shown.add(p.getNumber());
        // Only the map's POIs inside the screen are listed, in this order, and a shop is among
        // them.
        assertEquals(Arrays.asList("P0102", "P0105", "H0102"), shown);
        assertEquals("P0105", panel.getTapPoi().getNumber());
        Bitmap frame = frame(panel);
        assertTileAt(panel, frame, 5, 5, true);
        Bitmap icon = BitmapResolver.getInstance(page).getBitmap(poi.getIcon());
        Point own = onPanel(panel, mapPoint(panel, poi));
        // The POI's icon is centred on its map pixel, so a point five pixels below that centre
        // matches the icon's pixel at the same offset.
        assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2 + 5), frame.getPixel(own.x, own.y + 5));

        // first tap on another POI selects it (its caption), a second opens its page
        Point at = onPanel(panel, mapPoint(panel, mProvider.fetchPoiByPoiNumber("P0102")));
        touch(panel, at.x, at.y);
        assertEquals("P0102", panel.getTapPoi().getNumber());
        // A first tap on a POI that is not selected only selects it; no activity is started.
        assertNull(shadowOf(group).getNextStartedActivity());
        Thread.sleep(600);
        touch(panel, at.x, at.y);
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(PoiInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("P0102", ((Poi) next.getSerializableExtra("poi")).getNumber());
        // Opening another POI finishes the current page instead of keeping it underneath.
        assertTrue(page.isFinishing());
    }

    @Test
    public void customMapDragsWithinItsBoundsDrawsThroughItsThreadAndTapOnItsPoiGoesBack() throws Exception {
        PoiInfoActivity page = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0105"))));
        switchMode(page);
        Panel panel = panel(page);
        // Robolectric creates no real surface, so each registered callback's surfaceCreated is
        // called by hand; that starts the panel's CanvasThread.
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(panel.getHolder());
        }
        assertTrue(canvasThreadRuns());
        // to the background and back: the surface goes, then comes again, and its thread with it
        panel.surfaceDestroyed(panel.getHolder());
        assertFalse(canvasThreadRuns());
        panel.surfaceCreated(panel.getHolder());
        assertTrue(canvasThreadRuns());

        Point start = panel.getScreenCenter();
        // Dragging 50 px left and 30 px up moves the centre by +50, +30, so the map follows the
        // finger.
        touch(panel, 200, 200, 150, 170);
        assertEquals(new Point(start.x + 50, start.y + 30), panel.getScreenCenter());
        // A drag far past the top-left edge is clamped: the map's corner stops at the view's
        // corner, so the centre equals the view centre.
        touch(panel, 300, 400, 2000, 2000);
        assertEquals(viewCentre(panel), panel.getScreenCenter());
        // The opposite drag clamps at the bottom-right: the centre is the big map size minus the
        // view centre.
        touch(panel, 10, 10, -2000, -2000);
        Point view = viewCentre(panel);
        assertEquals(new Point(panel.getBigMap().x - view.x, panel.getBigMap().y - view.y), panel.getScreenCenter());
        // the map's last tile is missing: the grid shows there
        assertTileAt(panel, frame(panel), 2 * view.x - 5, 2 * view.y - 5, false);

        // this POI is selected from the start: one tap on it goes back to info mode
        Point at = onPanel(panel, start);
        Thread.sleep(600);
        touch(panel, at.x, at.y);
        assertEquals(View.VISIBLE, page.findViewById(R.id.infoContainer).getVisibility());
        assertNull(panel(page));
        // Leaving map mode removes the panel and stops its drawing thread.
        assertFalse(canvasThreadRuns());
    }

    /** As ShopListActivity and SearchResultActivity build it for an H... POI. */
    static Intent forcedIntent(Poi poi) {
        return poiIntent(poi).putExtra("force_google_map", true);
    }

    static String e6(GeoPoint p) {
        // Compares GeoPoints by their integer micro-degree fields, so two positions match only
        // after the same truncation.
        return p.getLatitudeE6() + "," + p.getLongitudeE6();
    }

    static GeoPoint geo(double lat, double lng) {
        // The cast truncates the product toward zero, to whole micro-degrees.
        return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
    }

    static MapView mapView(Activity page) {
        return page.findViewById(R.id.mapView);
    }

    static Object lastOverlay(MapView map) {
        // The most recently added overlay; it throws IndexOutOfBoundsException if the map has
        // none.
        return map.getOverlays().get(map.getOverlays().size() - 1);
    }

    static String message() {
        // The message of the newest AlertDialog; it throws if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void streetMapShowsThePoiMarkerAndCaptionAndNeedsANetwork() throws Exception {
        Poi shop = mProvider.fetchPoiByPoiNumber("H0101");
        PoiInfoActivity page = page(open(forcedIntent(shop)));
        switchMode(page);
        MapView map = mapView(page);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertNull(panel(page));
        // Street mode opens at zoom 16, centred on the shop's coordinates.
        assertEquals(16, map.getZoomLevel());
        assertEquals(e6(geo(shop.getLatitude(), shop.getLongitude())), e6(map.getMapCenter()));
        PoiItemizedOverlay overlay = (PoiItemizedOverlay) map.getOverlays().get(0);
        assertEquals("H0101", overlay.getItem(0).getPoi().getNumber());
        // The lone item shows its caption from the start, and the overlay has no tap check.
        assertTrue(overlay.getItem(0).isShowCaption() && !overlay.hasTapCheck());

        // gifts take the street map without the extra
        PoiInfoActivity gift = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("G002"))));
        switchMode(gift);
        assertEquals("G002", ((PoiItemizedOverlay) mapView(gift).getOverlays().get(0)).getItem(0).getPoi().getNumber());

        // no network: the no-connection dialog, no map
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page = page(open(forcedIntent(shop)));
        switchMode(page);
        assertEquals(page.getString(R.string.no_network_connection), message());
        assertEquals(View.GONE, mapView(page).getVisibility());
    }

    /** The phone's GPS switch, for the app and for the page's own LocationManager. */
    static void gps(Activity page, boolean on) {
        // Location permissions are granted first so the app's LocationManager calls are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The application's and the page's LocationManager are both set, so whichever context the
        // code asks reports the same state; the network provider is always off, so only GPS can
        // give fixes.
        for (Context context : new Context[] { RuntimeEnvironment.getApplication(), page }) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        }
    }

    static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time so the fix is recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A GPS fix, as the receiver reports it. */
    static GeoPoint fix(Activity page, double lat, double lng) throws Exception {
        // simulateLocation hands the fix to listeners registered on the page's LocationManager.
        // settle() lets the app react, and the returned GeoPoint is the same position in
        // micro-degrees, for e6 comparisons.
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lng));
        settle();
        return geo(lat, lng);
    }

    @Test
    public void myLocationFollowsOnTheCustomMapAndGoesToTheStreetMapOutsideIt() throws Exception {
        MapActivityGroup group = open(poiIntent(mProvider.fetchPoiByPoiNumber("P0105")));
        PoiInfoActivity page = page(group);
        switchMode(page);
        gps(page, false);
        // With GPS off, asking for my location only shows the gps_disabled dialog.
        menu(group, R.string.my_location);
        assertEquals(page.getString(R.string.gps_disabled), message());

        gps(page, true);
        menu(group, R.string.my_location);
        // A fix inside the custom map recentres the panel on it and shows the start_follow toast.
        fix(page, 25.10, 121.50);
        assertEquals(mapPoint(panel(page), 25.10, 121.50), panel(page).getScreenCenter());
        assertEquals(page.getString(R.string.start_follow), ShadowToast.getTextOfLatestToast());

        menu(group, R.string.my_location);
        // A fix outside the custom map asks to switch to the street map; accepting starts a group
        // for MyLocationActivity.
        GeoPoint outside = fix(page, 22.62, 120.28);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.alert_switch_to_google_maps), message());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(MyLocationActivity.class, next.getSerializableExtra("class"));
        // The started intent is opened in its own group so the street page can be checked.
        ActivityController<MapActivityGroup> streetGroup = Robolectric.buildActivity(MapActivityGroup.class, next).setup();
        settle();
        Activity street = streetGroup.get().getLocalActivityManager().getCurrentActivity();
        MapView map = mapView(street);
        LocationOverlay overlay = (LocationOverlay) map.getOverlays().get(0);
        // the fix the phone already has shows at once
        assertEquals(e6(outside), e6(overlay.getMyLocation()));
        assertEquals(e6(outside), e6(map.getMapCenter()));
        assertEquals(16, map.getZoomLevel());
        // after a pause and a resume a new fix still moves the map
        streetGroup.pause().resume();
        GeoPoint later = fix(street, 22.63, 120.30);
        assertEquals(e6(later), e6(overlay.getMyLocation()));
        assertEquals(e6(later), e6(map.getMapCenter()));

        // on the street map a location overlay shows the fix and the map moves to it
        group = open(forcedIntent(mProvider.fetchPoiByPoiNumber("H0101")));
        page = page(group);
        switchMode(page);
        gps(page, true);
        menu(group, R.string.my_location);
        GeoPoint here = fix(page, 25.04, 121.53);
        LocationOverlay first = (LocationOverlay) lastOverlay(mapView(page));
        assertEquals(e6(here), e6(first.getMyLocation()));
        assertEquals(e6(here), e6(mapView(page).getMapCenter()));
        // asked again, the earlier overlay stops and leaves the map for the new one
        menu(group, R.string.my_location);
        fix(page, 25.05, 121.54);
        GeoPoint moved = fix(page, 25.06, 121.55);
        // The replaced overlay no longer follows fixes: the newer position did not reach it.
        assertFalse(e6(moved).equals(e6(first.getMyLocation())));
        assertFalse(mapView(page).getOverlays().contains(first));
        assertEquals(e6(moved), e6(((LocationOverlay) lastOverlay(mapView(page))).getMyLocation()));
    }

    /** The route's first bend, as the content server's route answer puts it. */
    static GeoPoint bend(GeoPoint from, Poi to) {
        // One third of the way from the start to the POI, shifted 0.002 degrees east. Example:
        // from 25.10, 121.50 to a POI at 25.04, 121.56 gives 25.08, 121.522.
        double lat = from.getLatitudeE6() / 1E6, lng = from.getLongitudeE6() / 1E6;
        return geo(lat + (to.getLatitude() - lat) / 3, lng + (to.getLongitude() - lng) / 3 + 0.002);
    }

    /** The colour on the map view px pixels from a towards the route's first bend to b. */
    static int along(MapView map, GeoPoint a, Poi b, int px) {
        // Both ends are projected to map view pixels; the whole map is drawn into a bitmap of the
        // view's size, and the point px pixels along the segment is sampled.
        Point from = map.getProjection().toPixels(a, null);
        Point to = map.getProjection().toPixels(bend(a, b), null);
        double length = Math.hypot(to.x - from.x, to.y - from.y);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // Example: from (100, 100) to (130, 140) the segment is 50 px long, so px 40 samples (124,
        // 132).
        return bitmap.getPixel((int) (from.x + (to.x - from.x) * px / length), (int) (from.y + (to.y - from.y) * px / length));
    }

    static boolean red(int colour) {
        // Red must exceed both green and blue by more than 60: (200, 100, 100) counts, (200, 150,
        // 100) does not.
        return Color.red(colour) > Color.green(colour) + 60 && Color.red(colour) > Color.blue(colour) + 60;
    }

    /** A flag drawn with its bottom-left corner on the point: its upper left part shows there. */
    static void assertFlagAt(Bitmap frame, Activity page, int flag, Point corner) {
        Bitmap bitmap = BitmapFactory.decodeResource(page.getResources(), flag);
        // A point a quarter of the way into the flag from its left and top is compared. On the
        // frame it lies x to the right of the corner and height minus y above it, because the
        // corner is the flag's bottom left.
        int x = bitmap.getWidth() / 4, y = bitmap.getHeight() / 4;
        assertEquals(bitmap.getPixel(x, y), frame.getPixel(corner.x + x, corner.y - bitmap.getHeight() + y));
    }

    @Test
    public void planPathDrawsTheRouteOnTheCustomMapOrOnTheStreetMap() throws Exception {
        // Route requests go to the test server from the start of this test.
        TestContent.useServerAsProxy();
        Poi poi = mProvider.fetchPoiByPoiNumber("P0105");
        MapActivityGroup group = open(poiIntent(poi));
        PoiInfoActivity page = page(group);
        switchMode(page);
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the no-network case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // GPS is off for both requests: without a network the network dialog comes first; with the
        // network back, the GPS dialog shows.
        gps(page, false);
        menu(group, R.string.plan_path);
        assertEquals(page.getString(R.string.no_network_connection), message());
        shadowOf(cm).setActiveNetworkInfo(network);
        menu(group, R.string.plan_path);
        assertEquals(page.getString(R.string.gps_disabled), message());

        // a fix inside the custom map: the route is drawn on the panel, through its first bend
        gps(page, true);
        Panel panel = panel(page);
        Bitmap before = frame(panel);
        menu(group, R.string.plan_path);
        // The route from the fix passes through bend(), so the panel pixel there must gain green
        // compared with the frame drawn before it.
        GeoPoint bend = bend(fix(page, 25.10, 121.50), poi);
        Point at = onPanel(panel, mapPoint(panel, bend.getLatitudeE6() / 1E6, bend.getLongitudeE6() / 1E6));
        Bitmap drawn = frame(panel);
        assertTrue(Color.green(drawn.getPixel(at.x, at.y)) > Color.green(before.getPixel(at.x, at.y)));
        // No toast: the route request succeeded.
        assertNull(ShadowToast.getLatestToast());
        // its ends carry the start and end flags, each with its bottom-left corner on the point; the
        // selected POI's caption covers the end flag until another POI is tapped
        assertFlagAt(drawn, page, R.drawable.ic_direction_from, onPanel(panel, mapPoint(panel, 25.10, 121.50)));
        Point other = onPanel(panel, mapPoint(panel, mProvider.fetchPoiByPoiNumber("P0102")));
        // Tapping P0102 moves the selection, and its caption, away from the end POI, which
        // uncovers the end flag.
        touch(panel, other.x, other.y);
        assertFlagAt(frame(panel), page, R.drawable.ic_direction_to, onPanel(panel, mapPoint(panel, poi)));

        // outside it: PlanPathActivity draws the route on the street map
        menu(group, R.string.plan_path);
        GeoPoint outside = fix(page, 22.62, 120.28);
        Intent next = shadowOf(group).getNextStartedActivity();
        // A fix outside the custom map starts a group for PlanPathActivity instead of drawing on
        // the panel.
        assertEquals(PlanPathActivity.class, next.getSerializableExtra("class"));
        MapView map = mapView(open(next).getLocalActivityManager().getCurrentActivity());
        assertTrue(map.getOverlays().get(0) instanceof PathPlannedOverlay);
        assertEquals(e6(outside), e6(map.getMapCenter()));
        // Forty pixels from the fix towards the first bend are red on the street map.
        assertTrue(red(along(map, outside, poi, 40)));

        // on the page's street map a PathPlannedOverlay is added
        Poi shop = mProvider.fetchPoiByPoiNumber("H0101");
        group = open(forcedIntent(shop));
        page = page(group);
        switchMode(page);
        gps(page, true);
        menu(group, R.string.plan_path);
        GeoPoint here = fix(page, 25.04, 121.53);
        assertTrue(lastOverlay(mapView(page)) instanceof PathPlannedOverlay);
        assertTrue(red(along(mapView(page), here, shop, 40)));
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

    @Test
    public void tripDayMapShowsTheDaysPoisAndOpensATappedOneOnTheSecondTap() throws Exception {
        String day = mProvider.fetchTripInfosByAreaAndDistinctTitle("TP").get(0);
        // as TripInfoActivity builds it for a day row
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivityGroup.class)
                .putExtra("from", day).putExtra("trip", mProvider.fetchTripByArea("TP"))
                .putExtra("id", "3").putExtra("class", TripListActivity.class);
        MapActivityGroup group = open(intent);
        Activity trip = group.getLocalActivityManager().getCurrentActivity();
        // A trip day switches to the street map.
        switchMode(trip);
        MapView map = mapView(trip);
        assertEquals(View.VISIBLE, map.getVisibility());
        PoiItemizedOverlay overlay = (PoiItemizedOverlay) map.getOverlays().get(0);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < overlay.size(); i++) shown.add(overlay.getItem(i).getPoi().getNumber());
        // The day's POIs, in order, shop included.
        assertEquals(Arrays.asList("P0101", "P0103", "H0101"), shown);
        // The map centres on the first item.
        assertEquals(e6(overlay.getItem(0).getPoint()), e6(map.getMapCenter()));

        // the user zooms out to see the whole day, taps the shop once (selects), then again (opens)
        map.getController().setZoom(12);
        // The shop's pixel is read at zoom 12; both taps land 5 px above it.
        Point shop = map.getProjection().toPixels(overlay.getItem(2).getPoint(), null);
        settle();
        // Clearing the invalidated flag first shows that the selecting tap itself redraws the map.
        shadowOf(map).clearWasInvalidated();
        touch(map, shop.x, shop.y - 5);
        assertEquals("H0101", overlay.getTapPoi().getNumber());
        assertTrue(shadowOf(map).wasInvalidated());
        assertNull(shadowOf(group).getNextStartedActivity());
        touch(map, shop.x, shop.y - 5);
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(PoiInfoActivity.class, next.getSerializableExtra("class"));
        assertEquals("H0101", ((Poi) next.getSerializableExtra("poi")).getNumber());

        // back to the list: the overlay drops its items, so a tap where the shop was finds none
        switchMode(trip);
        // Once the overlay is emptied by going back to the list, onTap at the old spot returns
        // false.
        assertFalse(overlay.onTap(map.getProjection().fromPixels(shop.x, shop.y - 5), map));
    }

    @Test
    public void tripOverlayAndPoiOverlayDrawAFetchedRoute() throws Exception {
        TestContent.useServerAsProxy();
        Poi from = mProvider.fetchPoiByPoiNumber("P0101");
        Poi to = mProvider.fetchPoiByPoiNumber("P0105");
        // A plain activity hosting a bare MapView at zoom 15, centred on P0101, so each overlay is
        // tested apart from the pages.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, (AttributeSet) null);
        activity.setContentView(map);
        GeoPoint start = geo(from.getLatitude(), from.getLongitude());
        map.getController().setZoom(15);
        map.getController().setCenter(start);
        settle();

        TripOverlay trip = new TripOverlay(activity);
        trip.setMapView(map);
        map.getOverlays().add(trip);
        trip.showRoute(from, to);
        settle();
        // TripOverlay draws its route in red.
        assertTrue(red(along(map, start, to, 50)));
        // a second route replaces the first; one that cannot be had shows the toast and no route
        Poi other = mProvider.fetchPoiByPoiNumber("P0103");
        trip.showRoute(from, other);
        settle();
        // The second route replaces the first: the segment towards P0105 is no longer red.
        assertFalse(red(along(map, start, to, 50)));
        assertTrue(red(along(map, start, other, 50)));
        System.setProperty("http.proxyPort", "1");
        try {
            trip.showRoute(from, to);
            settle();
        } finally {
            TestContent.useServerAsProxy();
        }
        assertEquals(activity.getString(R.string.plan_mode_cannot_use), ShadowToast.getTextOfLatestToast());
        // A failed request shows the toast and leaves no route, not even the previous one.
        assertFalse(red(along(map, start, other, 50)));

        map.getOverlays().clear();
        PoiItemizedOverlay pois = new PoiItemizedOverlay(activity, activity.getResources().getDrawable(R.drawable.ic_marker));
        map.getOverlays().add(pois);
        pois.showRoute(map, location(from.getLatitude(), from.getLongitude()), to);
        settle();
        int colour = along(map, start, to, 50);
        // PoiItemizedOverlay draws its route in green, with green more than 60 above red.
        assertTrue(Color.green(colour) > Color.red(colour) + 60);
        pois.showRoute(map, location(from.getLatitude(), from.getLongitude()), other);
        settle();
        colour = along(map, start, to, 50);
        // Its second route also replaces the first.
        assertFalse(Color.green(colour) > Color.red(colour) + 60);

        map.getOverlays().clear();
        // PathPlannedOverlay likewise keeps only its latest route, drawn in red.
        PathPlannedOverlay path = new PathPlannedOverlay(activity, map);
        map.getOverlays().add(path);
        path.showRoute(location(from.getLatitude(), from.getLongitude()), to);
        settle();
        path.showRoute(location(from.getLatitude(), from.getLongitude()), other);
        settle();
        assertFalse(red(along(map, start, to, 50)));
        assertTrue(red(along(map, start, other, 50)));
    }
}
