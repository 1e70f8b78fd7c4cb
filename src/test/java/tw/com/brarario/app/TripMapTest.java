package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.PoiInfoTest.open;
import static tw.com.brarario.app.PoiInfoTest.settle;
import static tw.com.brarario.app.PoiMapTest.along;
import static tw.com.brarario.app.PoiMapTest.e6;
import static tw.com.brarario.app.PoiMapTest.mapView;
import static tw.com.brarario.app.PoiMapTest.red;
import static tw.com.brarario.app.PoiMapTest.switchMode;
import static tw.com.brarario.app.PoiMapTest.tap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.PoiInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.TripListActivity;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.map.PoiItemizedOverlay;
import tw.com.brarario.app.taiwan_go.map.TripOverlay;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.Utils;

/** A trip day on the street map, and the route overlays nothing in the app adds yet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripMapTest {
    private LocalProvider mProvider;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mProvider = LocalProvider.getInstance(Prefs.getDbPath());
    }

    static GeoPoint geo(Poi poi) {
        return new GeoPoint((int) (poi.getLatitude() * 1E6), (int) (poi.getLongitude() * 1E6));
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
        switchMode(trip);
        MapView map = mapView(trip);
        assertEquals(View.VISIBLE, map.getVisibility());
        PoiItemizedOverlay overlay = (PoiItemizedOverlay) map.getOverlays().get(0);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < overlay.size(); i++) shown.add(overlay.getItem(i).getPoi().getNumber());
        assertEquals(Arrays.asList("P0101", "P0103", "H0101"), shown);
        assertEquals(e6(geo(overlay.getItem(0).getPoi())), e6(map.getMapCenter()));

        // the user zooms out to see the whole day, taps the shop once (selects), then again (opens)
        map.getController().setZoom(12);
        Point shop = map.getProjection().toPixels(overlay.getItem(2).getPoint(), null);
        tap(map, shop.x, shop.y - 5);
        assertEquals("H0101", overlay.getTapPoi().getNumber());
        assertNull(shadowOf(group).getNextStartedActivity());
        tap(map, shop.x, shop.y - 5);
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(PoiInfoActivity.class, next.getSerializableExtra("class"));
        assertEquals("H0101", ((Poi) next.getSerializableExtra("poi")).getNumber());
    }

    @Test
    public void tripOverlayAndPoiOverlayDrawAFetchedRoute() throws Exception {
        TestContent.useServerAsProxy();
        Poi from = mProvider.fetchPoiByPoiNumber("P0101");
        Poi to = mProvider.fetchPoiByPoiNumber("P0105");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, (AttributeSet) null);
        activity.setContentView(map);
        map.getController().setZoom(15);
        map.getController().setCenter(geo(from));
        settle();
        Location start = new Location(LocationManager.GPS_PROVIDER);
        start.setLatitude(from.getLatitude());
        start.setLongitude(from.getLongitude());

        TripOverlay trip = new TripOverlay(activity);
        trip.setMapView(map);
        map.getOverlays().add(trip);
        trip.showRoute(from, to);
        settle();
        assertTrue(red(along(map, start, to, 50)));

        map.getOverlays().clear();
        PoiItemizedOverlay pois = new PoiItemizedOverlay(activity,
                new android.graphics.drawable.BitmapDrawable(Utils.getBitmapFromResouce(activity, R.drawable.ic_nearby_marker)));
        map.getOverlays().add(pois);
        pois.showRoute(map, start, to);
        settle();
        int colour = along(map, start, to, 50);
        assertTrue(Color.green(colour) > Color.red(colour) + 60);
    }
}
