package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    private LocalProvider mProvider;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mProvider = LocalProvider.getInstance(Prefs.getDbPath());
    }

    /** Runs the main looper until no AsyncTask is queued or running and nothing is posted. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 5 && i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Starts the group with the intent a list screen builds and waits for the page to load. */
    static MapActivityGroup open(Intent intent) throws Exception {
        MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class, intent).setup().get();
        settle();
        return group;
    }

    static PoiInfoActivity page(MapActivityGroup group) {
        return (PoiInfoActivity) group.getLocalActivityManager().getCurrentActivity();
    }

    /** As PoiListActivity and MyBackpackActivity build it. */
    static Intent poiIntent(Poi poi) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivityGroup.class);
        intent.putExtra("from", poi.getTitle());
        intent.putExtra("poi", poi);
        intent.putExtra("id", "1");
        intent.putExtra("class", PoiInfoActivity.class);
        return intent;
    }

    /** MENU on the group, then a tap on the popup entry with the given label. */
    static void menu(MapActivityGroup group, int label) throws Exception {
        GridView grid = openMenu(group);
        List<String> entries = entries(grid.getAdapter());
        int position = entries.indexOf(group.getString(label));
        grid.performItemClick(null, position, position);
        settle();
    }

    static GridView openMenu(Activity group) throws Exception {
        View decor = group.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (GridView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    static List<String> entries(Adapter adapter) {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) entries.add(adapter.getItem(i).toString());
        return entries;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(Activity page, int id) {
        TextView view = page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean lit(Activity page, int id) {
        TextView view = page.findViewById(id);
        return shadowOf(view.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.ic_indicator_on;
    }

    private static int image(Activity page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void poiPageShowsTheDetails() throws Exception {
        PoiInfoActivity page = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0101"))));
        assertEquals("台北101", text(page, R.id.title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.indicatorContainer).getVisibility());
        assertTrue(lit(page, R.id.morning_indicator));
        assertFalse(lit(page, R.id.noon_indicator));
        assertTrue(lit(page, R.id.night_indicator));
        assertEquals("每日 09:00-22:00", text(page, R.id.bussiness_hours_text));
        assertEquals("假日人潮较多，建议提早购票。", text(page, R.id.note_text));
        assertEquals("台北最高的地标建筑，观景台可俯瞰整个台北盆地。", text(page, R.id.intro_text));
        assertEquals("搭乘捷运至台北101/世贸站，步行约3分钟。", text(page, R.id.traffic_text));
        assertEquals("电话\n\n02-8101-8800\n02-8101-8899", text(page, R.id.tel_text));
        assertEquals("地址\n\n台北市信义区信义路五段7号", text(page, R.id.address_text));
        assertEquals("网站\n\nhttp://127.0.0.1:8765/poi/P0101", text(page, R.id.web_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.galleryContainer).getVisibility());
        ViewGroup dots = page.findViewById(R.id.circle);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.ic_photo_on, dot(dots, 0));
        assertEquals(R.drawable.ic_photo_off, dot(dots, 1));
        Gallery gallery = (Gallery) ((ViewGroup) page.findViewById(R.id.galleryLayout)).getChildAt(0);
        assertEquals(2, gallery.getAdapter().getCount());
        gallery.setSelection(1);
        settle();
        assertEquals(R.drawable.ic_photo_off, dot(dots, 0));
        assertEquals(R.drawable.ic_photo_on, dot(dots, 1));
    }

    private static int dot(ViewGroup dots, int index) {
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sectionsWithoutDataAreHiddenAndOnePhotoHasNoDots() throws Exception {
        PoiInfoActivity bare = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0505"))));
        for (int id : new int[] { R.id.tipContainer, R.id.introContainer, R.id.trafficContainer,
                R.id.tel_text, R.id.address_text, R.id.web_text, R.id.galleryContainer }) {
            assertEquals(View.GONE, bare.findViewById(id).getVisibility());
        }

        PoiInfoActivity page = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0102"))));
        assertEquals(View.VISIBLE, page.findViewById(R.id.galleryContainer).getVisibility());
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.circle)).getChildCount());
        assertTrue(lit(page, R.id.morning_indicator) && lit(page, R.id.noon_indicator));
        assertFalse(lit(page, R.id.night_indicator));

        PoiInfoActivity noNote = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0103"))));
        assertNull(text(noNote, R.id.note_text));
        assertNull(text(noNote, R.id.web_text));

        // a shop's photos are found by its number
        PoiInfoActivity shop = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("H0101"))));
        assertEquals(2, ((ViewGroup) shop.findViewById(R.id.circle)).getChildCount());

        // a listed photo missing from images/ is left out
        assertTrue(new File(Prefs.getAppPath(), "images/photo_tp01_2.png").delete());
        PoiInfoActivity onePhoto = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0101"))));
        assertEquals(View.VISIBLE, onePhoto.findViewById(R.id.galleryContainer).getVisibility());
        assertEquals(0, ((ViewGroup) onePhoto.findViewById(R.id.circle)).getChildCount());

        PoiInfoActivity noHours = page(open(poiIntent(mProvider.fetchPoiByPoiNumber("P0104"))));
        assertNull(text(noHours, R.id.bussiness_hours_text));
        assertEquals("傍晚可在河岸欣赏夕阳。", text(noHours, R.id.note_text));
        assertEquals(View.VISIBLE, noHours.findViewById(R.id.tipContainer).getVisibility());
    }

    private static boolean marked(ListView list, int rowImage) {
        View row = list.getAdapter().getView(0, null, list);
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(rowImage)).getDrawable()).getBitmap();
        return shown.sameAs(Utils.getBitmapFromResouce(list.getContext(), R.drawable.ic_backpack_on));
    }

    @Test
    public void backpackButtonAddsAndRemovesAndTheListsShowTheMark() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("P0101");
        PoiInfoActivity page = page(open(poiIntent(poi)));
        assertEquals(R.drawable.ic_button_add_to_backpack, image(page, R.id.addOrRemoveBackpackBtn));
        page.findViewById(R.id.addOrRemoveBackpackBtn).performClick();
        settle();
        assertEquals(R.drawable.ic_button_remove_from_backpack, image(page, R.id.addOrRemoveBackpackBtn));

        Activity backpack = Robolectric.buildActivity(MyBackpackActivity.class,
                new Intent().putExtra("from", "我的背包")).setup().get();
        settle();
        ListView list = backpack.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(marked(list, R.id.image2));
        Activity results = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("keyword", "台北101")).setup().get();
        settle();
        assertTrue(marked((ListView) results.findViewById(R.id.resultList), R.id.menu_row_image3));

        // a page opened again shows the state; a second tap removes it
        page = page(open(poiIntent(poi)));
        assertEquals(R.drawable.ic_button_remove_from_backpack, image(page, R.id.addOrRemoveBackpackBtn));
        page.findViewById(R.id.addOrRemoveBackpackBtn).performClick();
        settle();
        assertEquals(R.drawable.ic_button_add_to_backpack, image(page, R.id.addOrRemoveBackpackBtn));
        results = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("keyword", "台北101")).setup().get();
        settle();
        assertFalse(marked((ListView) results.findViewById(R.id.resultList), R.id.menu_row_image3));
    }

    @Test
    public void giftPageShowsItsGiftAndDetails() throws Exception {
        Poi poi = mProvider.fetchPoiByPoiNumber("G001");
        Gift gift = mProvider.fetchGiftByNumber("G001");
        // as the dashboard's gift cover builds it
        Intent intent = poiIntent(poi).putExtra("from", "伴手好礼").putExtra("gift", gift);
        PoiInfoActivity page = page(open(intent));
        assertNull(page.findViewById(R.id.tipContainer));
        assertEquals("伴手好礼", text(page, R.id.title));
        assertEquals("数量有限，送完为止。", text(page, R.id.note_text));
        assertEquals("酥香内馅，是最受欢迎的台湾伴手礼。", text(page, R.id.intro_text));
        assertEquals("电话\n\n02-2700-1234", text(page, R.id.tel_text));
        assertEquals("地址\n\n台北市大安区敦化南路一段", text(page, R.id.address_text));
        assertNull(text(page, R.id.web_text));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.circle)).getChildCount());
        assertEquals("G001", ((Gift) field(page, "mGift")).getClassId());

        // without the gift extra (a search result) it is looked up by number; a saved gift shows it
        page.findViewById(R.id.addOrRemoveBackpackBtn).performClick();
        settle();
        page = page(open(poiIntent(poi)));
        assertEquals("G001", ((Gift) field(page, "mGift")).getClassId());
        assertEquals(R.drawable.ic_button_remove_from_backpack, image(page, R.id.addOrRemoveBackpackBtn));
    }

    @Test
    public void callDialsTheFirstNumberAndAddToContactFillsTheInsertScreen() throws Exception {
        MapActivityGroup group = open(poiIntent(mProvider.fetchPoiByPoiNumber("P0101")));
        menu(group, R.string.call);
        Intent dial = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0281018800"), dial.getData());

        menu(group, R.string.add_to_contact);
        Intent insert = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("台北101", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+886 2 8101 8800", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("台北市信义区信义路五段7号", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }

    @Test
    public void withoutATelephoneCallAndAddToContactAreOff() throws Exception {
        MapActivityGroup group = open(poiIntent(mProvider.fetchPoiByPoiNumber("P0505")));
        GridView grid = openMenu(group);
        List<String> entries = entries(grid.getAdapter());
        assertEquals(1, entries.size());
        assertEquals(group.getString(R.string.recommend_to_friends), entries.get(0));
    }
}
