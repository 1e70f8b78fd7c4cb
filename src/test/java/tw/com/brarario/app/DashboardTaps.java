/*
 * Drives DashboardActivity and the list screens it starts under Robolectric, for tests that walk
 * from a dashboard cover into a list. tapRow builds a fresh dashboard, turns its gallery and
 * clicks a row, then returns the Intent that click started. start builds the next screen from that
 * Intent, and waitLoaded holds until its progress overlay is gone. tap, titles and marked then act
 * on that screen's list.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import tw.com.brarario.app.taiwan_go.cn.DashboardActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.ui.MyGallery;

/** Test-side steps of a user on the dashboard and the lists behind it. */
final class DashboardTaps {
    /**
     * Cover indices for tapRow, in the order the dashboard's gallery shows its lists; index 4 has
     * no name here.
     */
    static final int AREAS = 0, TRIPS = 1, TRAFFIC = 2, SPOTS = 3, BACKPACK = 5;

    private DashboardTaps() {
    }

    /** Turns the dashboard gallery to a cover, taps a row of its list; the Intent it started. */
    static Intent tapRow(int cover, int row) throws InterruptedException {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        // setup() has already run create, start and resume, so the load is under way; the gallery
        // is only turned once the list has an adapter.
        TestContent.waitUntil(() -> list.getAdapter() != null);
        MyGallery gallery = dashboard.findViewById(R.id.gallery);
        // The position is the same fixed offset plus the cover that DashboardTest's selectCover
        // uses, so cover 3 selects the offset plus 3.
        gallery.setSelection(1073741820 + cover);
        // Runs the gallery's posted selection change, which swaps the list's rows before the click
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, row, row);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until a list screen hides its progress overlay. */
    static void waitLoaded(Activity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progressDialog);
        TestContent.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    /** Taps a list row and follows the posted start. */
    static Intent tap(Activity activity, ListView list, int row) {
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Whether a row shows the adapter's "in backpack" marker in the given image view. */
    static boolean marked(ListView list, int row, int imageId) {
        // A fresh row view is built through the adapter rather than read from the laid-out
        // children, so rows off screen can be checked too.
        View view = list.getAdapter().getView(row, null, list);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(imageId)).getDrawable()).getBitmap();
        // The comparison is by reference: true only when the row holds exactly the bitmap kept in
        // the adapter's mBackpackOnImage field, which is looked up by that name.
        Bitmap on = ReflectionHelpers.getField(list.getAdapter(), "mBackpackOnImage");
        return shown == on;
    }

    /** The titles of a list's rows, whether they hold POIs or menu entries. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Any item that is not a Poi is cast to Menu, so a list holding a third item type
            // throws ClassCastException.
            titles.add(item instanceof Poi ? ((Poi) item).getTitle() : ((Menu) item).getTitle());
        }
        return titles;
    }

    static void assertOpens(Class<?> type, Intent intent) {
        // A null intent, when nothing was started, ends in NullPointerException rather than an
        // assertion message.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static String title(Activity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.title)).getText().toString();
    }
}
