/*
 * Each test taps a row of a dashboard section through tapRow and checks the Intent it would start.
 * It then starts that screen itself, checks what it shows against the installed content, taps into
 * it and checks the next Intent. Saved places are written through the shared UserDataProvider,
 * either before a screen opens or while it is paused. Content is reinstalled before every test, so
 * backpack changes do not carry over between tests.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.DashboardTaps.*;
import static tw.com.brarario.app.TestContent.settle;
import static tw.com.brarario.app.TestContent.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.brarario.app.taiwan_go.cn.DashboardActivity;
import tw.com.brarario.app.taiwan_go.cn.HtmlViewerActivity;
import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.MyBackpackActivity;
import tw.com.brarario.app.taiwan_go.cn.MyPassportActivity;
import tw.com.brarario.app.taiwan_go.cn.PoiInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.PoiListActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.SearchActivity;
import tw.com.brarario.app.taiwan_go.cn.SearchResultActivity;
import tw.com.brarario.app.taiwan_go.cn.ShopListActivity;
import tw.com.brarario.app.taiwan_go.cn.TNTripInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.TrafficListActivity;
import tw.com.brarario.app.taiwan_go.cn.TripInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.TripListActivity;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.Gift;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Trip;

/** The screens behind the dashboard's area, spot, traffic, trip and backpack rows. */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreensTest {
    /**
     * The app's UserDataProvider instance; tests write backpack entries through it to set up the
     * marks and lists the screens read.
     */
    private UserDataProvider mUserData;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mUserData = UserDataProvider.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** An Intent that opens a POI page inside MapActivityGroup. */
    private static Poi assertPoiPage(Intent intent) {
        // Every POI tap must open the map group with id "1", the POI page class to show inside it
        // and the Poi itself. The origin title must equal the Poi's own title.
        assertOpens(MapActivityGroup.class, intent);
        assertEquals("1", intent.getStringExtra("id"));
        assertEquals(PoiInfoActivity.class, intent.getSerializableExtra("class"));
        Poi poi = (Poi) intent.getSerializableExtra("poi");
        assertEquals(poi.getTitle(), intent.getStringExtra("from"));
        return poi;
    }

    @Test
    public void areaRowShowsTheAreaAndItsLandmarks() throws Exception {
        // Saving the first landmark should make row 0 show its mark while row 1 does not.
        mUserData.addBackpack(0, "1"); // P0101, saved as the POI page saves it
        Intent intent = tapRow(AREAS, 0);
        assertOpens(PoiListActivity.class, intent);
        PoiListActivity screen = start(PoiListActivity.class, intent);
        waitLoaded(screen);
        ImageView photo = screen.findViewById(R.id.photo);
        // The header photo loads off the main thread, so the test waits for a drawable before
        // reading it. The tag holds the image name.
        waitUntil(() -> photo.getDrawable() != null);

        assertEquals("台北", title(screen));
        assertEquals("landmark_tp01.png", photo.getTag());
        assertTrue(((TextView) screen.findViewById(R.id.description)).getText().toString().startsWith("台北是台湾的首善之都"));
        // Compared after trimming, so padding around the marquee text does not matter.
        assertEquals("台北：101大楼、故宫与士林夜市",
                ((TextView) screen.findViewById(R.id.marquee_text)).getText().toString().trim());
        ListView list = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("台北101", "故宫博物院"), titles(list));
        assertTrue(marked(list, 0, R.id.image2));
        assertFalse(marked(list, 1, R.id.image2));

        // Tapping the second landmark should carry P0102, the landmark after the saved P0101.
        Poi poi = assertPoiPage(tap(screen, list, 1));
        assertEquals("P0102", poi.getNumber());
    }

    @Test
    public void spotRowListsTheAreaShops() throws Exception {
        mUserData.addBackpack(0, "7"); // H0102
        Intent intent = tapRow(SPOTS, 0);
        assertOpens(ShopListActivity.class, intent);
        ShopListActivity screen = start(ShopListActivity.class, intent);
        waitLoaded(screen);

        assertEquals("台北", title(screen));
        ListView list = screen.findViewById(R.id.resultList);
        assertEquals(Arrays.asList("永康街茶行", "迪化街南北货"), titles(list));
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
        // Only the second shop, the one saved above, shows its mark.
        assertFalse(marked(list, 0, R.id.menu_row_image3));
        assertTrue(marked(list, 1, R.id.menu_row_image3));

        Intent page = tap(screen, list, 0);
        assertEquals("H0101", assertPoiPage(page).getNumber());
        // The Intent for a shop page carries force_google_map set to true.
        assertTrue(page.getBooleanExtra("force_google_map", false));
    }

    @Test
    public void shopListOfAnAreaWithoutShopsShowsTheEmptyText() throws Exception {
        // Reuses the real row's Intent but swaps in an area with no shops, so the only difference
        // is the empty case.
        Intent intent = tapRow(SPOTS, 0).putExtra("area", "XX");
        ShopListActivity screen = start(ShopListActivity.class, intent);
        waitLoaded(screen);
        assertEquals(0, ((ListView) screen.findViewById(R.id.resultList)).getAdapter().getCount());
        TextView empty = screen.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.empty), empty.getText().toString());
    }

    @Test
    public void trafficRowsOpenTheirListOrTheirOnlyPage() throws Exception {
        Intent intent = tapRow(TRAFFIC, 0);
        assertOpens(TrafficListActivity.class, intent);
        // The first traffic row passes the ids of its three entries.
        assertTrue(Arrays.equals(new int[] { 1, 2, 3 }, intent.getIntArrayExtra("traffic_list")));
        TrafficListActivity screen = start(TrafficListActivity.class, intent);
        waitLoaded(screen);
        assertEquals("铁路与捷运", title(screen));
        ListView list = screen.findViewById(R.id.resultList);
        assertEquals(Arrays.asList("台湾高铁", "台湾铁路", "台北捷运"), titles(list));

        Intent page = tap(screen, list, 1);
        assertOpens(HtmlViewerActivity.class, page);
        assertEquals("台湾铁路", page.getStringExtra("from"));
        HtmlViewerActivity viewer = start(HtmlViewerActivity.class, page);
        assertEquals("台湾铁路", title(viewer));
        // The viewer loads the bundled asset page named by the entry.
        assertEquals("file:///android_asset/traffic_tra.html",
                shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());

        Intent single = tapRow(TRAFFIC, 1);
        assertOpens(HtmlViewerActivity.class, single);
        // The second row has a single entry, so it skips the list and names its page file in the
        // html extra.
        assertEquals("traffic_airport.html", single.getStringExtra("html"));
    }

    @Test
    public void tripRowShowsTheTripAndItsDays() throws Exception {
        Intent intent = tapRow(TRIPS, 0);
        assertOpens(TripInfoActivity.class, intent);
        TripInfoActivity screen = start(TripInfoActivity.class, intent);
        waitLoaded(screen);

        TextView date = screen.findViewById(R.id.date_text);
        // The three fields are joined by newlines in this fixed order, each label followed by a
        // space.
        assertEquals("出发日期︰ 每周六\n出发地点︰ 台北车站\n行程天数︰ 两天一夜", date.getText().toString());
        // The date text must carry a left compound drawable backed by a real bitmap.
        assertNotNull(((BitmapDrawable) date.getCompoundDrawables()[0]).getBitmap());
        ListView days = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("第一天 台北市区", "第二天 淡水与士林"), titles(days));

        Intent day = tap(screen, days, 0);
        assertOpens(MapActivityGroup.class, day);
        assertEquals("3", day.getStringExtra("id"));
        assertEquals(TripListActivity.class, day.getSerializableExtra("class"));
        assertEquals("第一天 台北市区", day.getStringExtra("from"));

        // The day's list runs inside MapActivityGroup, so it is fetched from the group's local
        // activity manager, and its clicks are started from the group.
        MapActivityGroup group = start(MapActivityGroup.class, day);
        TripListActivity trip = (TripListActivity) group.getLocalActivityManager().getCurrentActivity();
        waitLoaded(trip);
        ListView pois = trip.findViewById(R.id.list);
        assertEquals(Arrays.asList("台北101", "中正纪念堂", "永康街茶行"), titles(pois));
        // Position 2 is the shop in the day's list, so its page gets force_google_map like other
        // shop pages.
        pois.performItemClick(null, 2, 2);
        Intent page = shadowOf(group).getNextStartedActivity();
        assertEquals("H0101", assertPoiPage(page).getNumber());
        assertTrue(page.getBooleanExtra("force_google_map", false));
    }

    @Test
    public void moreInfoOpensTheEventPageOnlineAndTheBundledPageOffline() throws Exception {
        TripInfoActivity screen = start(TripInfoActivity.class, tapRow(TRIPS, 0));
        waitLoaded(screen);
        View more = screen.findViewById(R.id.moreInfoBtn);

        // The first click, with the default active network, gives the online event page.
        more.performClick();
        Intent online = shadowOf(screen).getNextStartedActivity();
        assertOpens(HtmlViewerActivity.class, online);
        assertEquals(screen.getString(R.string.EVENT_URL), online.getStringExtra("html"));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same button falls back to the bundled page.
        shadowOf(cm).setActiveNetworkInfo(null);
        more.performClick();
        Intent offline = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.EVENT_HTML), offline.getStringExtra("html"));
        HtmlViewerActivity viewer = start(HtmlViewerActivity.class, offline);
        assertEquals("file:///android_asset/event.html",
                shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void tnTripRowListsTheTnTripsWithNumberedIcons() throws Exception {
        // The third trips row opens the TN trip list instead of a trip page.
        Intent intent = tapRow(TRIPS, 2);
        assertOpens(TNTripInfoActivity.class, intent);
        TNTripInfoActivity screen = start(TNTripInfoActivity.class, intent);
        waitLoaded(screen);

        ListView list = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("赤崁楼与孔庙巡礼", "安平古堡半日游", "府城小吃一日游"), titles(list));
        for (int i = 0; i < 3; i++) {
            // Icons are named by position, e.g. row 0 uses ic_01.png, and each row's image must
            // decode to a real bitmap.
            assertEquals("ic_0" + (i + 1) + ".png", ((Menu) list.getAdapter().getItem(i)).getIcon());
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.menu_row_image1)).getDrawable()).getBitmap());
        }

        Intent page = tap(screen, list, 1);
        assertOpens(HtmlViewerActivity.class, page);
        assertEquals("安平古堡半日游", page.getStringExtra("from"));
        // Page files are numbered from 1, so the second trip maps to tn_trip_2.html.
        assertEquals("tn_trip_2.html", page.getStringExtra("html"));

        // the trip extra is optional
        waitLoaded(start(TNTripInfoActivity.class, new Intent()));
    }

    @Test
    public void backpackRowsOpenThePassportAndTheSavedPlaces() throws Exception {
        assertOpens(MyPassportActivity.class, tapRow(BACKPACK, 0));
        Intent intent = tapRow(BACKPACK, 1);
        assertOpens(MyBackpackActivity.class, intent);
        // The controller is kept so the screen can be paused and resumed around the backpack
        // changes, as when the user leaves and comes back.
        ActivityController<MyBackpackActivity> controller = Robolectric.buildActivity(MyBackpackActivity.class, intent).setup();
        MyBackpackActivity screen = controller.get();
        waitLoaded(screen);
        assertEquals("我的背包", title(screen));
        TextView empty = screen.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.empty), empty.getText().toString());

        // The user leaves for a POI page, saves three places there and comes back.
        controller.pause();
        // The list does not follow the order of saving: the place saved first, id 1, is shown
        // last.
        for (String id : new String[] { "1", "6", "8" }) mUserData.addBackpack(0, id);
        controller.resume();
        // The list reloads on resume, and the wait ends once the empty text hides.
        waitUntil(() -> empty.getVisibility() == View.GONE);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("台北凤梨酥礼盒", "永康街茶行", "台北101"), titles(list));
        for (int i = 0; i < 3; i++) assertTrue(marked(list, i, R.id.image2));

        Intent gift = tap(screen, list, 0);
        assertEquals("G001", assertPoiPage(gift).getNumber());
        // A gift entry also carries the Gift itself, and its page does not set force_google_map.
        assertEquals("G001", ((Gift) gift.getSerializableExtra("gift")).getClassId());
        assertFalse(gift.hasExtra("force_google_map"));
        Intent shop = tap(screen, list, 1);
        assertTrue(shop.getBooleanExtra("force_google_map", false));
        assertFalse(shop.hasExtra("gift"));
        Intent plain = tap(screen, list, 2);
        // A plain landmark gets neither extra.
        assertFalse(plain.hasExtra("gift") || plain.hasExtra("force_google_map"));

        // Removing every saved place empties the list as well.
        controller.pause();
        for (String id : new String[] { "1", "6", "8" }) mUserData.removeBackpack(0, id);
        controller.resume();
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        // Removals, like additions, show in the list only after resume.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void innerTitleBarGoesHomeBackAndToSearch() throws Exception {
        Trip trip = (Trip) tapRow(TRIPS, 0).getSerializableExtra("trip");
        // One of each inner screen, each started with the fewest extras it needs.
        List<Activity> screens = Arrays.asList(
                start(PoiListActivity.class, new Intent().putExtra("area", "TP")),
                start(ShopListActivity.class, new Intent().putExtra("area", "TP")),
                start(TrafficListActivity.class, new Intent().putExtra("traffic_list", new int[] { 4 })),
                start(TripInfoActivity.class, new Intent().putExtra("trip", trip)),
                start(TNTripInfoActivity.class, new Intent().putExtra("trip", trip)),
                start(MyBackpackActivity.class, new Intent()),
                start(SearchActivity.class, new Intent()),
                start(SearchResultActivity.class, new Intent().putExtra("keyword", "夜市")),
                start(HtmlViewerActivity.class, new Intent().putExtra("html", "event.html")));
        for (Activity screen : screens) {
            String name = screen.getClass().getSimpleName();
            screen.findViewById(R.id.homeBtn).performClick();
            Intent home = shadowOf(screen).getNextStartedActivity();
            assertOpens(DashboardActivity.class, home);
            // Home must clear the activities above the dashboard; the screen's name is given as
            // the failure message.
            assertTrue(name, (home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

            View search = screen.findViewById(R.id.searchBtn);
            // Not every screen shows a search button, so search is checked only where it is
            // visible.
            if (search.getVisibility() == View.VISIBLE) {
                search.performClick();
                assertOpens(SearchActivity.class, shadowOf(screen).getNextStartedActivity());
            }
            screen.findViewById(R.id.backBtn).performClick();
            // Back must finish the screen itself instead of starting another.
            assertTrue(name, screen.isFinishing());
        }
    }
}
