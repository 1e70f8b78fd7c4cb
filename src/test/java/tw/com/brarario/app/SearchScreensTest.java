/*
 * Robolectric tests drive the search screen and its result list through real clicks, key presses
 * and popup taps, then check the toasts, the launched intents and the stored search history. Each
 * test starts from installed test content, and the shared user-data store is used both to seed
 * history and backpack entries and to read back what a screen wrote. openSearch and results return
 * a screen only after its asynchronous content has appeared. started polls for the next launched
 * intent, and menu opens the MENU popup and taps one of its entries. Because screens fill in
 * later, every check on views or intents waits through waitUntil first.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.DashboardTaps.*;
import static tw.com.brarario.app.TestContent.settle;
import static tw.com.brarario.app.TestContent.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.SearchActivity;
import tw.com.brarario.app.taiwan_go.cn.SearchResultActivity;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.Gift;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.SearchHistory;
import tw.com.brarario.app.ui.PopupMenu;

/** The search screen (from the title bar's search button) and its result list. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {
    /**
     * Shared store that tests seed before a screen reads it and query after a screen writes to it.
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

    /**
     * Returns only after the recommendation container has a child, so tests can index into it
     * without racing its delayed fill.
     */
    private static SearchActivity openSearch() throws InterruptedException {
        SearchActivity screen = start(SearchActivity.class, new Intent());
        ViewGroup recommend = screen.findViewById(R.id.search_recommend);
        waitUntil(() -> recommend.getChildCount() > 0);
        return screen;
    }

    private static Intent started(Activity screen) throws InterruptedException {
        // The one-element array lets the lambda keep the intent. Testing intent[0] first stops
        // later polls, since another poll would pull a second intent off the queue and lose the
        // one already found.
        Intent[] intent = { null };
        waitUntil(() -> intent[0] != null || (intent[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Keeps child order but skips children that are not TextViews, so list indexes can differ from
     * child indexes.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Presses MENU as a phone does and taps an entry of the popup it brings up. */
    private static void menu(Activity screen, int entry) {
        // Keys go to the decor view so the activity's own key handling decides whether the popup
        // appears, and a DOWN followed by an UP makes a full press.
        View decor = screen.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Reads a private field by name, so renaming that field breaks every menu test.
        PopupMenu popup = ReflectionHelpers.getField(screen, "mPopupMenu");
        assertTrue(popup.isShowing());
        // The entry list is taken as the content view's last child, and entry is passed as both
        // position and id, with no row view.
        ViewGroup content = (ViewGroup) popup.getContentView();
        ((AdapterView<?>) content.getChildAt(content.getChildCount() - 1)).performItemClick(null, entry, entry);
    }

    private static SearchResultActivity results(String keyword) throws InterruptedException {
        SearchResultActivity screen = start(SearchResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", keyword));
        // The title gains the "all" prefix with a count, such as 全部(4), only once results are
        // loaded.
        waitUntil(() -> title(screen).startsWith(screen.getString(R.string.all)));
        return screen;
    }

    @Test
    public void searchScreenCompletesRecommendsAndSearches() throws Exception {
        SearchActivity screen = openSearch();
        AutoCompleteTextView field = screen.findViewById(R.id.search_text);
        ListAdapter completions = field.getAdapter();
        List<String> words = new ArrayList<>();
        // Copies the completions before typing, because filtering changes what the adapter
        // returns.
        for (int i = 0; i < completions.getCount(); i++) words.add((String) completions.getItem(i));
        assertTrue(words.containsAll(Arrays.asList("台北101", "花莲麻糬铺", "观景台", "夜市")));
        // The keyword appears once in the completions even though it may come from more than one
        // source.
        assertEquals(1, Collections.frequency(words, "夜市"));
        field.setText("观"); // typing filters the completions
        // Filtering finishes later, so the test waits until "观" narrows the completions to one
        // entry.
        waitUntil(() -> completions.getCount() == 1);
        assertEquals("观景台", completions.getItem(0));

        // The first child of the recommend panel is the keyword group, and its first text is the
        // heading.
        ViewGroup recommended = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.search_recommend)).getChildAt(0);
        assertEquals(Arrays.asList("推荐关键词", "夜市", "古迹", "老街", "博物馆", "伴手礼"), texts(recommended));

        field.setText("老街");
        screen.findViewById(R.id.search_button).performClick();
        Intent byButton = started(screen);
        assertOpens(SearchResultActivity.class, byButton);
        assertEquals("老街", byButton.getStringExtra("keyword"));

        field.setText(" 夜市 ");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The surrounding spaces are stripped before the keyword is sent.
        assertEquals("夜市", started(screen).getStringExtra("keyword"));
        // The DOWN and UP of one Enter press start exactly one search.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Child 3 is 古迹 although it is the third text, so one earlier child is not a TextView.
        recommended.getChildAt(3).performClick();
        assertEquals("古迹", started(screen).getStringExtra("keyword"));
    }

    @Test
    public void searchWithoutResultsToastsTheKeyword() throws Exception {
        SearchActivity screen = openSearch();
        ((TextView) screen.findViewById(R.id.search_text)).setText("火星");
        screen.findViewById(R.id.search_button).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("找不到与“火星”相关的结果", ShadowToast.getTextOfLatestToast());
        // With no results no screen opens, and the toast quotes the keyword instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void menuShowsTheHistoryAndClearsItOnlyAfterConfirmation() throws Exception {
        SearchActivity screen = openSearch();
        ViewGroup recommend = screen.findViewById(R.id.search_recommend);
        // Entry 0 shows the history, and while the history is empty it only toasts.
        menu(screen, 0);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.no_history_record), ShadowToast.getTextOfLatestToast());

        mUserData.addSearchHistory("美食"); // as a search for it leaves it
        menu(screen, 0);
        // Showing the history replaces the recommendations, so the test waits for more than the
        // heading.
        waitUntil(() -> recommend.getChildCount() > 1);
        assertEquals(Arrays.asList("搜索记录", "美食"), texts(recommend));
        // Child 2 holds 美食 while texts() puts it at index 1, because one non-text child precedes
        // it.
        recommend.getChildAt(2).performClick();
        assertEquals("美食", started(screen).getStringExtra("keyword"));

        // Entry 1 asks for confirmation, and the negative button must leave the history untouched.
        menu(screen, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs pending main-thread work, so a deletion, if any happened, would already show in the
        // count below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, mUserData.fetchSearchHistorys().size());

        menu(screen, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen.getString(R.string.alert_history_cleaned).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.<SearchHistory>emptyList(), mUserData.fetchSearchHistorys());
        // After clearing, the panel keeps only its first child.
        assertEquals(1, recommend.getChildCount());
    }

    @Test
    public void resultsListNameMatchesFirstThenKeywordMatches() throws Exception {
        // This backpack entry should make the row for that place show the mark checked at index 2.
        mUserData.addBackpack(0, "14"); // 安平古堡
        SearchResultActivity screen = results("老街");
        // Four places match, and places whose names contain the keyword come before places matched
        // only by keyword.
        assertEquals("全部(4)", title(screen));
        ListView list = screen.findViewById(R.id.resultList);
        assertEquals(Arrays.asList("淡水老街", "迪化街南北货", "安平古堡", "神农街"), titles(list));
        assertEquals("pic_p0104.png", ((Menu) list.getAdapter().getItem(0)).getIcon2());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.menu_row_image2).getVisibility());
        assertFalse(marked(list, 0, R.id.menu_row_image3));
        assertTrue(marked(list, 2, R.id.menu_row_image3));
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void keywordGoesToHistoryOnceAndNotWhenRecommended() throws Exception {
        results("美食");
        results("美食");
        results("老街");
        SearchResultActivity all = results("");
        // An empty keyword lists every POI, so the expected count is taken from the database.
        int every = LocalProvider.getInstance(Prefs.getDbPath()).fetchAllPois().size();
        assertEquals("全部(" + every + ")", title(all));
        List<SearchHistory> history = mUserData.fetchSearchHistorys();
        // 美食 searched twice is stored once, while the recommended 老街 and the empty keyword add
        // nothing.
        assertEquals(1, history.size());
        assertEquals("美食", history.get(0).getKeyword());
    }

    @Test
    public void resultTapOpensThePoiPageWithGiftOrStreetMap() throws Exception {
        SearchResultActivity screen = results("伴手礼");
        ListView list = screen.findViewById(R.id.resultList);
        // The shop row opens the map page with force_google_map set, and the gift row instead
        // carries a Gift without that flag.
        Intent shop = tap(screen, list, 0);
        assertOpens(MapActivityGroup.class, shop);
        assertEquals("H0101", ((Poi) shop.getSerializableExtra("poi")).getNumber());
        assertTrue(shop.getBooleanExtra("force_google_map", false));
        assertFalse(shop.hasExtra("gift"));
        Intent gift = tap(screen, list, 1);
        assertEquals("G001", ((Gift) gift.getSerializableExtra("gift")).getClassId());
        assertFalse(gift.hasExtra("force_google_map"));
    }
}
