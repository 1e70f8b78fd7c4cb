/*
 * Checks the dashboard against the content TestContent installs: the list behind each of the six
 * gallery covers, the marquee text, a load cut off by a pause, BACK's exit dialog and the MENU
 * popup's about entry. Dashboard wraps an opened activity and reads its rows as Menu items. open
 * builds the activity and waits until the list has rows, and setUp does this for every test after
 * installing the content. tapPopupEntry takes any Activity, so it also works on screens other than
 * the dashboard.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.com.brarario.app.taiwan_go.cn.AboutActivity;
import tw.com.brarario.app.taiwan_go.cn.DashboardActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.ui.MyGallery;

/** The dashboard: its six covers and their lists, BACK and the MENU popup. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** An open dashboard whose content has loaded. */
    static class Dashboard {
        final DashboardActivity activity;

        Dashboard(DashboardActivity activity) {
            this.activity = activity;
        }

        ListView list() {
            return (ListView) activity.findViewById(R.id.list);
        }

        String marquee() {
            return ((TextView) activity.findViewById(R.id.marquee_text)).getText().toString();
        }

        String row(int position) {
            // Rows are cast to Menu, so this works only while the shown list holds Menu items;
            // every cover in eachCoverShowsItsList does.
            return ((Menu) list().getAdapter().getItem(position)).getTitle();
        }

        List<String> rows() {
            List<String> rows = new ArrayList<String>();
            for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add(row(i));
            return rows;
        }

        /**
         * Same offset-plus-cover arithmetic as DashboardTaps.tapRow. Idling the main looper
         * afterwards lets the gallery's posted selection change replace the list before rows()
         * reads it.
         */
        void selectCover(int cover) throws InterruptedException {
            ((MyGallery) activity.findViewById(R.id.gallery)).setSelection(1073741820 + cover);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        void tapRow(int position) {
            // A freshly built row view is passed as the clicked view, so the item-click listener
            // gets a real row and not null.
            list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        }
    }

    static Dashboard open(Intent intent) throws InterruptedException {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // An adapter alone is not enough, because the tests read rows right away; the count must
        // also be above zero.
        TestContent.waitUntil(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() > 0);
        return new Dashboard(activity);
    }

    /** Shows the activity's popup menu as the MENU key does and taps the given entry. */
    static TextView tapPopupEntry(android.app.Activity activity, int position) {
        RoboMenu menu = new RoboMenu(activity);
        // Preparing the menu and opening the options panel is what makes the activity show its
        // popup; it is then read back as the application's latest PopupWindow.
        activity.onPrepareOptionsMenu(menu);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content must be a LinearLayout whose first child is the entry grid, or these
        // casts fail.
        GridView grid = (GridView) ((LinearLayout) popup.getContentView()).getChildAt(0);
        android.view.View row = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(row, position, position);
        // Returns the tapped row's label so the caller can check which entry it was; position 0
        // reads about.
        return (TextView) row.findViewById(R.id.text1);
    }

    private Dashboard mDashboard;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mDashboard = open(new Intent());
    }

    @Test
    public void eachCoverShowsItsList() throws Exception {
        List<List<String>> lists = new ArrayList<List<String>>();
        // Covers 0 to 5 are turned in order on one activity, so lists.get(i) holds cover i's rows.
        for (int cover = 0; cover < 6; cover++) {
            mDashboard.selectCover(cover);
            lists.add(mDashboard.rows());
        }
        assertEquals(Arrays.asList("台北", "台中", "台南", "高雄", "花莲"), lists.get(0));
        assertTrue(lists.get(1).contains("台南府城古迹游") && lists.get(1).size() == 3);
        assertEquals(Arrays.asList("铁路与捷运", "机场交通"), lists.get(2));
        // Cover 3 lists the same areas as cover 0.
        assertEquals(lists.get(0), lists.get(3));
        assertEquals(Arrays.asList("台北凤梨酥礼盒"), lists.get(4).subList(0, 1));
        assertEquals(Arrays.asList("我的护照", "我的背包"), lists.get(5));
        assertTrue(mDashboard.marquee().contains("收藏喜欢的景点"));
    }

    @Test
    public void aLoadCancelledByAPauseLoadsAgainWithEachTrafficTypeOnce() throws Exception {
        // Only create() runs, so the load starts without a resume; pause then cuts it off, and
        // resume must start it again.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).create();
        TestContent.waitForWorkers();
        controller.pause().resume();
        Dashboard dashboard = new Dashboard(controller.get());
        TestContent.waitUntil(() -> dashboard.list().getAdapter() != null && dashboard.list().getAdapter().getCount() > 0);
        dashboard.selectCover(2);
        // Each traffic type must appear exactly once: rows left from the cut-off load must not be
        // added to those of the second load.
        assertEquals(Arrays.asList("铁路与捷运", "机场交通"), dashboard.rows());
    }

    @Test
    public void backAsksBeforeLeaving() {
        // onKeyDown is called directly, so only the activity's own BACK handling runs.
        mDashboard.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mDashboard.activity.getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
        // Showing the dialog must not finish the activity; only the positive button does, once its
        // click has been handled on the main looper.
        assertTrue(!mDashboard.activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mDashboard.activity.isFinishing());
    }

    @Test
    public void menuAboutOpensTheAboutScreen() {
        assertEquals("about", tapPopupEntry(mDashboard.activity, 0).getText().toString());
        Intent intent = shadowOf(mDashboard.activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
    }
}
