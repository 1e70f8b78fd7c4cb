/*
 * Checks the data layer under the screens: the archive TestContent installs, LocalProvider's
 * queries over it, UserDataProvider's backpack, search history and check-ins, plus the bitmap,
 * drawable, download and watchdog utilities they use. setUp installs the content and then opens
 * LocalProvider on the database path from Prefs, so each query runs against the same installed
 * data. Work started on other threads is joined with a time cap, and main-looper work is idled
 * before the result is read.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.About;
import tw.com.brarario.app.taiwan_go.model.CheckPoint;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.BitmapUtils;
import tw.com.brarario.app.utils.DownloadList;
import tw.com.brarario.app.utils.ExpiredHashMap2;
import tw.com.brarario.app.utils.SingleUpdateListener;
import tw.com.brarario.app.utils.Utils;
import tw.com.brarario.app.utils.Watchdog;

/** The downloaded content and the two providers the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private LocalProvider mProvider;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        // The provider is opened on the database that install() placed at Prefs.getDbPath().
        mProvider = LocalProvider.getInstance(Prefs.getDbPath());
    }

    @Test
    public void archiveIsDownloadedAndUnpacked() {
        assertTrue(new File(Prefs.getDbPath()).isFile());
        // Images and map tiles from the archive are unpacked under the app path next to the
        // database.
        assertTrue(new File(Prefs.getAppPath(), "images/landmark_tp01.png").isFile());
        assertTrue(new File(Prefs.getAppPath(), "map/m01_1_1.png").isFile());
    }

    @Test
    public void unreachableAddressReportsAnError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] result = { null };
        DownloadList list = new DownloadList();
        // Port 1 on the loopback address is used so the connection fails without leaving the
        // machine.
        list.addFile(new DownloadList.File("http://127.0.0.1:1/content.zip",
                Prefs.getAppPath() + "/other.zip", null, -1));
        // The listener's argument is true on error; the one-element array lets the lambda set it
        // from the callback.
        list.setOnCompletedListener(error -> result[0] = error);
        list.startDownload(activity);
        // Joining the download thread and then idling the main looper delivers a completion posted
        // back to the main thread. The 30-second cap bounds a stalled connect.
        list.getThread().join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, result[0]);
    }

    @Test
    public void updatingABackpackEntryKeepsTheOthers() {
        UserDataProvider data = UserDataProvider.getInstance(RuntimeEnvironment.getApplication());
        // Adds 7 and then 8 and updates 7: 7 moves behind 8, giving the order 8, 7, and 8 survives
        // the update.
        data.addBackpack(1, "7");
        data.addBackpack(1, "8");
        assertTrue(data.updateBackpack(1, 7));
        assertEquals(Arrays.asList("8", "7"), data.fetchBackpacksByType(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAssetStillLoadsAfterAMiss() {
        BitmapResolver resolver = BitmapResolver.getInstance(RuntimeEnvironment.getApplication());
        // A miss must not break later lookups: after null for a missing name, a real asset still
        // loads.
        assertNull(resolver.getBitmap("no_such_image.png"));
        assertNotNull(resolver.getBitmap("area_tp.png"));
        // A fresh ExpiredHashMap2 answers null for an absent key.
        assertNull(new ExpiredHashMap2(4).get("no_such_image.png"));
    }

    @Test
    public void pressedOrFocusedShowsTheFocusedDrawable() {
        // Two distinct drawables, so getCurrent can be compared by identity.
        ColorDrawable normal = new ColorDrawable(1), focused = new ColorDrawable(2);
        StateListDrawable states = BitmapUtils.loadStateListDrawable(normal, focused);
        states.setState(new int[] { android.R.attr.state_enabled });
        assertTrue(states.getCurrent() == normal);
        // Pressed alone is enough to switch to the focused drawable; with only enabled the normal
        // one shows.
        states.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
        assertTrue(states.getCurrent() == focused);
    }

    @Test
    @Config(qualifiers = "100dpi")
    public void reflectedImageOnALowDensityScreen() throws Exception {
        Object[] image = { null };
        // The 100dpi qualifier makes the resource scale on decode. The work runs on a daemon
        // thread with a 10-second join, so a hang fails the assertion and does not stall the run.
        Thread thread = new Thread(() -> image[0] = Utils.createReflectedImageFromResouce(
                RuntimeEnvironment.getApplication(), R.drawable.ic_cover_0, 4));
        thread.setDaemon(true);
        thread.start();
        thread.join(10000);
        assertNotNull(image[0]);
    }

    @Test
    public void watchdogTimeoutEndsItsThreadWithoutAContext() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        Throwable[] failure = { null };
        // A 10 ms watchdog times out almost at once and notifies a listener built with no context;
        // the thread must end with no uncaught exception.
        Watchdog watchdog = new Watchdog(10);
        watchdog.addTimeoutObserver(new SingleUpdateListener(lm, null, null));
        Thread thread = new Thread(watchdog);
        thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        thread.start();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertNull(failure[0]);
    }

    @Test
    public void landmarkFilterKeepsOnlyPoisWithALandmark() {
        List<Poi> all = mProvider.fetchPoisByArea("TP");
        List<Poi> landmarks = mProvider.fetchLandmarkPoisByArea("TP");
        // Landmark POIs must be a non-empty proper subset of the area's POIs, and each one must
        // carry a landmark.
        assertTrue(landmarks.size() > 0 && landmarks.size() < all.size());
        for (Poi poi : landmarks) {
            assertFalse(poi.getLandmark().isEmpty());
        }
    }

    @Test
    public void keywordsAreSplitOnCommas() {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0101");
        // The POI's keyword field is split on commas into three entries; searching one of them
        // finds exactly one POI.
        assertEquals(Arrays.asList("地标", "观景台", "购物"), poi.getKeywords());
        assertEquals(1, mProvider.fetchPoisByKeyword("观景台").size());
    }

    @Test
    public void nearbySearchKeepsWhatLiesWithinTheDistanceNearestFirst() {
        Poi from = mProvider.fetchPoiByPoiNumber("P0101");
        List<Poi> near = mProvider.fetchNearByPoisByDistance(from, 5000);
        // The origin lies at distance 0 from itself, so it comes first; every result is within
        // 5000 and sorted nearest first.
        assertEquals("P0101", near.get(0).getNumber());
        for (int i = 0; i < near.size(); i++) {
            assertTrue(near.get(i).getDistance() <= 5000);
            if (i > 0) assertTrue(near.get(i - 1).getDistance() <= near.get(i).getDistance());
        }
        // Fewer results than all TP POIs shows the distance actually filters.
        assertTrue(near.size() < mProvider.fetchPoisByArea("TP").size());

        // Check points are searched around a MapPoint built from the same POI's coordinates, with
        // a 1000 radius.
        List<CheckPoint> points = mProvider.fetchNearByCheckPointsByDistance(
                new MapPoint(from.getLatitude(), from.getLongitude()), 1000);
        for (CheckPoint point : points) {
            assertTrue(point.getDistance() <= 1000);
        }
    }

    @Test
    public void giftAndTripLookups() {
        assertEquals("G001", mProvider.fetchGiftByNumber("G001").getClassId());
        // A POI number matches no gift, so the lookup answers null rather than throwing.
        assertNull(mProvider.fetchGiftByNumber("P0101"));
        List<String> days = mProvider.fetchTripInfosByAreaAndDistinctTitle("TP");
        // The day titles are distinct only when distinct() keeps the list's full size.
        assertEquals(days.size(), days.stream().distinct().count());
        assertTrue(days.size() >= 2);
        assertEquals(mProvider.fetchTripInfosByAreaAndDayTitle("TP", days.get(0)).size() > 0, true);
    }

    @Test
    public void aboutHoldsTheKeyValuePairs() {
        About about = mProvider.fetchAbout();
        assertNotNull(about.get(About.ABOUT_MSG));
        assertNotNull(about.get(About.DB_VERSION));
        // An unknown key answers null.
        assertNull(about.get("no_such_key"));
    }

    @Test
    public void userDataKeepsBackpackHistoryAndCheckIns() {
        UserDataProvider data = UserDataProvider.getInstance(RuntimeEnvironment.getApplication());
        // Backpack entries are keyed by type and id together, so the same id under type 1 stays
        // absent.
        assertFalse(data.isBackpackExists(0, "P0101"));
        data.addBackpack(0, "P0101");
        assertTrue(data.isBackpackExists(0, "P0101"));
        assertFalse(data.isBackpackExists(1, "P0101"));
        assertEquals(Arrays.asList("P0101"), data.fetchBackpacksByType(0));
        data.removeBackpack(0, "P0101");
        assertFalse(data.isBackpackExists(0, "P0101"));

        // Adding a search term makes it exist; removeAllSearchHistorys then clears it.
        data.addSearchHistory("夜市");
        assertTrue(data.isHistoryExist("夜市"));
        assertEquals(1, data.fetchSearchHistorys().size());
        data.removeAllSearchHistorys();
        assertFalse(data.isHistoryExist("夜市"));

        // Only the checked-in id exists: 3 is present, 4 is not, and the count is 1.
        data.addCheckIn(3);
        assertTrue(data.isCheckInExist(3));
        assertFalse(data.isCheckInExist(4));
        assertEquals(1, data.fetchAllCheckIns().size());
    }
}
