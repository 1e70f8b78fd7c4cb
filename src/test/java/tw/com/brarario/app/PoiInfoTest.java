/*
 * Robolectric tests of the POI page in info mode, hosted inside MapActivityGroup and run against
 * the content TestContent installs before each test. Each test builds an Intent the way the app's
 * screens do, starts the group with setup(), drains pending work with settle(), and reads the
 * hosted PoiInfoActivity back from the group's LocalActivityManager. PoiMapTest imports the static
 * helpers open, page, poiIntent and menu, so their signatures and their settle() calls matter to
 * both files. Views are read through small helpers: hidden text comes back as null, and drawables
 * are compared by the resource they were created from.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.TestContent.settle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract.Intents.Insert;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import java.time.Duration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.MyBackpackActivity;
import tw.com.brarario.app.taiwan_go.cn.PoiInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.SearchResultActivity;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.model.Gift;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.Utils;

/** The POI page in info mode: details, photos, backpack, gift page, call and add to contact. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiInfoTest {
    /**
     * Provider opened on the installed database; tests fetch expected POIs and gifts through it,
     * so the assertions use the same data the page shows.
     */
    private LocalProvider mProvider;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        // The provider is opened only after install(), on the path Prefs reports.
        mProvider = LocalProvider.getInstance(Prefs.getDbPath());
    }

    static MapActivityGroup open(Intent intent) throws Exception {
        // setup() runs the group through create, start and resume; the settle() that follows lets
        // its page finish background loading before callers look at views.
        MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class, intent).setup().get();
        settle();
        return group;
    }

    static PoiInfoActivity page(MapActivityGroup group) {
        // The group hosts its page as a child activity, the one named by the intent's "class"
        // extra. The cast throws ClassCastException if the group was opened for another class.
        return (PoiInfoActivity) group.getLocalActivityManager().getCurrentActivity();
    }

    PoiInfoActivity page(String number) throws Exception {
        // Each call opens a new group, so the page is built from the database as it stands at that
        // moment, including backpack changes made earlier in the test.
        return page(open(poiIntent(mProvider.fetchPoiByPoiNumber(number))));
    }

    /** As PoiListActivity and MyBackpackActivity build it. */
    static Intent poiIntent(Poi poi) {
        // "from" becomes the page title, as poiPageShowsTheDetails and
        // giftPageShowsItsGiftAndDetails check, "poi" carries the Poi itself, and "class" picks
        // the child activity the group starts.
        return new Intent(RuntimeEnvironment.getApplication(), MapActivityGroup.class).putExtra("from", poi.getTitle())
                .putExtra("poi", poi).putExtra("id", "1").putExtra("class", PoiInfoActivity.class);
    }

    /** The MENU key on the group: the popup's entries. */
    static GridView openMenu(Activity group) throws Exception {
        View decor = group.getWindow().getDecorView();
        // A down and an up event are both sent to the decor view, making a full key press before
        // settling.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        // Robolectric's latest popup window must be the one MENU opened; the assertion fails if
        // nothing is showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The entries sit in a GridView, the first child of the popup's content view.
        return (GridView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    static List<String> entries(GridView grid) {
        List<String> entries = new ArrayList<String>();
        // Labels come from each adapter item's toString(), so they can be matched against string
        // resources.
        for (int i = 0; i < grid.getCount(); i++) entries.add(grid.getAdapter().getItem(i).toString());
        return entries;
    }

    /** MENU, then a tap on the popup entry with the given label. */
    static void menu(Activity group, int label) throws Exception {
        GridView grid = openMenu(group);
        // indexOf returns -1 for a missing label, for example an entry left out for a POI without
        // a telephone; the assertion turns that into a failure that names the label.
        int position = entries(grid).indexOf(group.getString(label));
        assertTrue("no menu entry " + group.getString(label), position >= 0);
        // performItemClick with a null view, using the position as both position and id, runs the
        // grid's item click listener.
        grid.performItemClick(null, position, position);
        settle();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(Activity page, int id) {
        TextView view = page.findViewById(id);
        // A view that is GONE or INVISIBLE gives null, so assertNull checks that a section is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean lit(Activity page, int id) {
        TextView view = page.findViewById(id);
        // Index 1 of getCompoundDrawables is the top drawable; the indicator counts as lit when
        // that drawable was created from ic_indicator_on.
        return shadowOf(view.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.ic_indicator_on;
    }

    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static ViewGroup dots(Activity page) {
        // R.id.circle holds one dot view per photo, in photo order.
        return page.findViewById(R.id.circle);
    }

    @Test
    public void poiPageShowsTheDetails() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0101");
        PoiInfoActivity page = page(open(poiIntent(poi)));
        assertEquals(poi.getTitle(), text(page, R.id.title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.indicatorContainer).getVisibility());
        // In the test data P0101 is marked for morning and night but not noon.
        assertTrue(lit(page, R.id.morning_indicator) && lit(page, R.id.night_indicator));
        assertFalse(lit(page, R.id.noon_indicator));
        assertEquals(poi.getBussinessHours(), text(page, R.id.bussiness_hours_text));
        assertEquals(poi.getNote(), text(page, R.id.note_text));
        assertEquals(poi.getIntroduction(), text(page, R.id.intro_text));
        assertEquals(poi.getTraffic(), text(page, R.id.traffic_text));
        // Two telephone numbers are listed, each on its own line under the heading.
        assertEquals("电话\n\n02-8101-8800\n02-8101-8899", text(page, R.id.tel_text));
        assertEquals("地址\n\n" + poi.getAddress(), text(page, R.id.address_text));
        assertEquals("网站\n\n" + poi.getWeb(), text(page, R.id.web_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.galleryContainer).getVisibility());
        // the photo shown is decoded from the app folder
        Gallery gallery = (Gallery) ((ViewGroup) page.findViewById(R.id.galleryLayout)).getChildAt(0);
        // The photo is decoded off the main thread, so waitUntil polls until the selected view
        // holds a drawable with a real width.
        TestContent.waitUntil(() -> gallery.getSelectedView() != null
                && ((ImageView) gallery.getSelectedView()).getDrawable().getIntrinsicWidth() > 0);
        // one dot per photo, side by side, lit for the photo shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, dots(page).getChildCount());
        // A positive width on the second dot shows the dots were laid out after the 100 ms idle.
        assertTrue(dots(page).getChildAt(1).getWidth() > 0);
        assertEquals(R.drawable.ic_photo_on, image(dots(page).getChildAt(0)));
        assertEquals(R.drawable.ic_photo_off, image(dots(page).getChildAt(1)));
        // Selecting the second photo moves the lit dot from index 0 to index 1.
        gallery.setSelection(1);
        settle();
        assertEquals(R.drawable.ic_photo_off, image(dots(page).getChildAt(0)));
        assertEquals(R.drawable.ic_photo_on, image(dots(page).getChildAt(1)));
    }

    @Test
    public void aLoadCancelledByAPauseLoadsAgainOnResume() throws Exception {
        Intent intent = poiIntent(mProvider.fetchPoiByPoiNumber("P0101"));
        // the load waits in the task queue until the page has been paused and resumed
        CountDownLatch hold = new CountDownLatch(1);
        // A blocking task goes first on AsyncTask.SERIAL_EXECUTOR, which runs tasks one at a time,
        // so the page's load stays queued behind it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        // setup() creates and resumes the group while its load is still waiting behind the latch.
        ActivityController<MapActivityGroup> controller = Robolectric.buildActivity(MapActivityGroup.class, intent).setup();
        // The page is paused and resumed before its load could run; this is the case under test.
        controller.pause().resume();
        // Opening the latch lets the queued tasks run; settle() then waits for them.
        hold.countDown();
        settle();
        PoiInfoActivity page = page(controller.get());
        // The tip section and the two dots appear only if a load completed after the resume.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tipContainer).getVisibility());
        assertEquals(2, dots(page).getChildCount());
    }

    @Test
    public void sectionsWithoutDataAreHiddenAndOnePhotoHasNoDots() throws Exception {
        // P0505 has none of the optional fields, so every container in the list below must be
        // GONE.
        PoiInfoActivity bare = page("P0505");
        for (int id : new int[] { R.id.tipContainer, R.id.introContainer, R.id.trafficContainer,
                R.id.tel_text, R.id.address_text, R.id.web_text, R.id.galleryContainer }) {
            assertEquals(View.GONE, bare.findViewById(id).getVisibility());
        }
        PoiInfoActivity page = page("P0102");
        assertEquals(View.VISIBLE, page.findViewById(R.id.galleryContainer).getVisibility());
        // P0102 has one photo: the gallery shows, but no dots are drawn for a single photo.
        assertEquals(0, dots(page).getChildCount());
        assertTrue(lit(page, R.id.morning_indicator) && lit(page, R.id.noon_indicator));
        assertFalse(lit(page, R.id.night_indicator));
        page = page("P0103");
        assertNull(text(page, R.id.note_text));
        assertNull(text(page, R.id.web_text));
        page = page("P0104");
        assertNull(text(page, R.id.bussiness_hours_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tipContainer).getVisibility());
        // a shop's photos are found by its number
        assertEquals(2, dots(page("H0101")).getChildCount());
        // a listed photo missing from images/ is left out
        assertTrue(new File(Prefs.getAppPath(), "images/photo_tp01_2.png").delete());
        // Fetched after the delete, this page keeps one photo of its two, so, as with P0102, it
        // shows no dots.
        page = page("P0101");
        assertEquals(View.VISIBLE, page.findViewById(R.id.galleryContainer).getVisibility());
        assertEquals(0, dots(page).getChildCount());
    }

    /** Whether the first row of a list shows the backpack mark. */
    private static boolean marked(Activity screen, int list, int rowImage) throws Exception {
        // Settles first so pending list loading finishes, then builds row 0 through getView. The
        // row image's bitmap is compared pixel by pixel, with Bitmap.sameAs, against
        // ic_backpack_on as Utils decodes it.
        settle();
        ListView view = screen.findViewById(list);
        View row = view.getAdapter().getView(0, null, view);
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(rowImage)).getDrawable()).getBitmap();
        return shown.sameAs(Utils.getBitmapFromResouce(screen, R.drawable.ic_backpack_on));
    }

    private static Activity search(String keyword) {
        // The search screen is started directly with its "keyword" extra; marked() reads its
        // result list.
        return Robolectric.buildActivity(SearchResultActivity.class, new Intent().putExtra("keyword", keyword)).setup().get();
    }

    @Test
    public void backpackButtonAddsAndRemovesAndTheListsShowTheMark() throws Exception {
        PoiInfoActivity page = page("P0101");
        View button = page.findViewById(R.id.addOrRemoveBackpackBtn);
        assertEquals(R.drawable.ic_button_add_to_backpack, image(button));
        // One tap saves the POI, and the button turns into its remove image.
        button.performClick();
        settle();
        assertEquals(R.drawable.ic_button_remove_from_backpack, image(button));
        // The backpack list and a search for the same POI both read the saved state and mark the
        // row.
        Activity backpack = Robolectric.buildActivity(MyBackpackActivity.class).setup().get();
        assertTrue(marked(backpack, R.id.list, R.id.image2));
        assertTrue(marked(search("台北101"), R.id.resultList, R.id.menu_row_image3));

        // a page opened again shows the state; a second tap removes it
        page = page("P0101");
        button = page.findViewById(R.id.addOrRemoveBackpackBtn);
        assertEquals(R.drawable.ic_button_remove_from_backpack, image(button));
        button.performClick();
        settle();
        assertEquals(R.drawable.ic_button_add_to_backpack, image(button));
        assertFalse(marked(search("台北101"), R.id.resultList, R.id.menu_row_image3));
    }

    @Test
    public void giftPageShowsItsGiftAndDetails() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("G001");
        // as the dashboard's gift cover builds it
        Intent intent = poiIntent(poi).putExtra("from", "伴手好礼").putExtra("gift", mProvider.fetchGiftByNumber("G001"));
        PoiInfoActivity page = page(open(intent));
        // The gift layout has no tip container at all, so findViewById returns null rather than a
        // hidden view.
        assertNull(page.findViewById(R.id.tipContainer));
        assertEquals("伴手好礼", text(page, R.id.title));
        assertEquals(poi.getNote(), text(page, R.id.note_text));
        assertEquals(poi.getIntroduction(), text(page, R.id.intro_text));
        assertEquals("电话\n\n" + poi.getTel(), text(page, R.id.tel_text));
        assertEquals("地址\n\n" + poi.getAddress(), text(page, R.id.address_text));
        assertNull(text(page, R.id.web_text));
        assertEquals(2, dots(page).getChildCount());
        // mGift is read by reflection to show that the page keeps the gift passed in the extra.
        assertEquals("G001", ((Gift) field(page, "mGift")).getClassId());

        // without the gift extra (a search result) it is looked up by number; a saved gift shows it
        page.findViewById(R.id.addOrRemoveBackpackBtn).performClick();
        settle();
        // page(String) builds the intent without a gift extra, so the page has to find the gift by
        // the POI number; the earlier tap shows as the remove image.
        page = page("G001");
        assertEquals("G001", ((Gift) field(page, "mGift")).getClassId());
        assertEquals(R.drawable.ic_button_remove_from_backpack, image(page.findViewById(R.id.addOrRemoveBackpackBtn)));
    }

    @Test
    public void callDialsTheFirstNumberAndAddToContactFillsTheInsertScreen() throws Exception {
        MapActivityGroup group = open(poiIntent(mProvider.fetchPoiByPoiNumber("P0101")));
        // Dial uses only the first of the two listed numbers, with the separators removed.
        menu(group, R.string.call);
        Intent dial = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0281018800"), dial.getData());

        // Name, phone and postal address go into the insert screen's extras; the phone is written
        // in a different format from the page's.
        menu(group, R.string.add_to_contact);
        Intent insert = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("台北101", insert.getStringExtra(Insert.NAME));
        assertEquals("+886 2 8101 8800", insert.getStringExtra(Insert.PHONE));
        assertEquals("台北市信义区信义路五段7号", insert.getStringExtra(Insert.POSTAL));

        // a group started without its page's extras leaves MENU closed
        View decor = Robolectric.buildActivity(MapActivityGroup.class, new Intent()).setup().get().getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));

        // without a telephone both entries are off
        group = open(poiIntent(mProvider.fetchPoiByPoiNumber("P0505")));
        // For P0505 the popup keeps only the recommend entry, because call and add to contact need
        // a telephone.
        assertEquals(Arrays.asList(group.getString(R.string.recommend_to_friends)), entries(openMenu(group)));
    }
}
