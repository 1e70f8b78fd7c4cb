/*
 * Robolectric tests that reach the About screen as a user does, through the dashboard's menu
 * popup, and that open the preference screen by its declared action. Clicks do not launch
 * activities here. Each test reads the next started Intent from the shadow activity and starts its
 * target itself with start. Content is installed fresh before every test.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.DashboardTaps.*;
import static tw.com.brarario.app.TestContent.settle;
import static tw.com.brarario.app.TestContent.waitUntil;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tw.com.brarario.app.taiwan_go.cn.AboutActivity;
import tw.com.brarario.app.taiwan_go.cn.DashboardActivity;
import tw.com.brarario.app.taiwan_go.cn.HtmlViewerActivity;
import tw.com.brarario.app.taiwan_go.cn.MyPreferenceActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.ui.PopupMenu;

/** About (dashboard MENU) and the preference screen started by its own action. */
@RunWith(RobolectricTestRunner.class)
public class AboutPreferenceTest {
    /**
     * The action MyPreferenceActivity must be declared under. openPreferences resolves it through
     * the package manager to check that the manifest maps it to that activity.
     */
    private static final String PREFERENCES = "tw.com.brarario.app.taiwan_go.cn.PREFERENCES";

    @Before
    public void setUp() throws Exception {
        TestContent.install();
    }

    @After
    public void tearDown() throws Exception {
        // Runs TestContent.settle after every test, whether or not it passed.
        settle();
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    private static Intent click(AboutActivity about, int id) {
        about.findViewById(id).performClick();
        // Returns null when the click started nothing. Each call consumes one started Intent, so
        // successive clicks are read in order.
        return shadowOf(about).getNextStartedActivity();
    }

    private static AboutActivity aboutFromDashboardMenu() throws InterruptedException {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The menu is tried only after the dashboard's list has an adapter, that is, once its
        // content has loaded.
        waitUntil(() -> ((ListView) dashboard.findViewById(R.id.list)).getAdapter() != null);
        View decor = dashboard.getWindow().getDecorView();
        // Both halves of the key press are dispatched to the decor view, as a hardware MENU key
        // would send them.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The popup is read from the private field mPopupMenu by reflection, so renaming that
        // field breaks this helper.
        PopupMenu popup = ReflectionHelpers.getField(dashboard, "mPopupMenu");
        assertTrue(popup.isShowing());
        // The popup's last child is taken as its item list, and its first item is clicked to
        // choose About.
        ViewGroup content = (ViewGroup) popup.getContentView();
        ((AdapterView<?>) content.getChildAt(content.getChildCount() - 1)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertOpens(AboutActivity.class, intent);
        AboutActivity about = start(AboutActivity.class, intent);
        // Runs posted main-thread work so the About views are filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    @Test
    public void aboutShowsVersionsAndOpensTheCompanionApps() throws Exception {
        AboutActivity about = aboutFromDashboardMenu();
        // The intro is the stored description, then a newline, then the PROMPT_URL string.
        assertEquals("台湾行是一款带你玩遍台湾的旅游指南，收录景点、行程、交通与伴手礼信息。\n"
                + about.getString(R.string.PROMPT_URL), text(about, R.id.about_intro));
        assertEquals("1.0", text(about, R.id.about_app_version));
        assertEquals("1.0.0", text(about, R.id.about_content_version));
        assertEquals("鹿港小镇导览", text(about, R.id.app1_text));
        assertEquals("台南古城导览", text(about, R.id.app2_text));
        assertEquals("恒春半岛导览", text(about, R.id.app3_text));

        // Each companion line maps by index to its address. The first comes from a string resource
        // and the other two from rows of the about table.
        int[] lines = { R.id.app1_text, R.id.app2_text, R.id.app3_text };
        String[] urls = { about.getString(R.string.LUKANG_PKG_URL), "http://127.0.0.1:8765/apps/tainan",
                "http://127.0.0.1:8765/apps/hengchun" };
        for (int i = 0; i < 3; i++) {
            Intent view = click(about, lines[i]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    @Test
    public void companionLineWithoutAnAddressOpensNothing() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Prefs.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Deletes the row behind the third line's address before About is opened, so the screen
        // reads the table without it.
        db.delete("about", "Item_Key = ?", new String[] { "hengchun_machine_url" });
        db.close();
        AboutActivity about = aboutFromDashboardMenu();
        // A line with no address starts nothing, while the line next to it still opens its
        // address.
        assertNull(click(about, R.id.app3_text));
        assertEquals("http://127.0.0.1:8765/apps/tainan", click(about, R.id.app2_text).getDataString());
    }

    private static MyPreferenceActivity openPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(PREFERENCES);
        // Resolving the action first proves the manifest declares it, instead of only building the
        // activity class directly.
        ResolveInfo declared = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MyPreferenceActivity.class.getName(), declared.activityInfo.name);
        MyPreferenceActivity screen = Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        // performItemClick is given a freshly made row view for position 0, the first preference.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Runs the click's posted work before the caller reads what it started.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void preferenceEntryOpensTheMap4funLogin() throws Exception {
        MyPreferenceActivity screen = openPreferences();
        // With the default active network, the first entry starts the HTML viewer.
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertOpens(HtmlViewerActivity.class, login);
        HtmlViewerActivity viewer = start(HtmlViewerActivity.class, login);
        assertEquals(screen.getString(R.string.map4fun), title(viewer));
        assertEquals(screen.getString(R.string.MAP4FUN_LOGIN_URL),
                shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void preferenceEntryWithoutNetworkToasts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same click should toast instead of starting anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyPreferenceActivity screen = openPreferences();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
    }
}
