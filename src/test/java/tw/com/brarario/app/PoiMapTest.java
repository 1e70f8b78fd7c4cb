package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.PoiInfoTest.open;
import static tw.com.brarario.app.PoiInfoTest.page;
import static tw.com.brarario.app.PoiInfoTest.poiIntent;
import static tw.com.brarario.app.PoiInfoTest.settle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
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
import org.robolectric.annotation.GraphicsMode;

import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.PoiInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.map.CanvasThread;
import tw.com.brarario.app.taiwan_go.map.Panel;
import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Tile;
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
        assertTileAt(panel, frame(panel), 5, 5, true);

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
}
