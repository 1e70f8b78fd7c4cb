/*
 * Drives the app's share features under Robolectric: recommending a POI or a trip by mail or
 * Facebook, and posting a passport picture to Facebook and Weibo. setUp installs the content,
 * empties the static records the Facebook and Weibo classes keep, and registers two ACTION_SEND
 * apps so the chooser lists "Mail" and "Facebook". Each test opens a screen and picks the menu
 * entry. It then calls choose with a label and checks the started intent or those records. Tests
 * that leave background threads behind wait with running until they end.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.weibo.net.RequestToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.brarario.app.taiwan_go.cn.EditMyPassportActivity;
import tw.com.brarario.app.taiwan_go.cn.MapActivityGroup;
import tw.com.brarario.app.taiwan_go.cn.PoiInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.TNTripInfoActivity;
import tw.com.brarario.app.taiwan_go.cn.TripInfoActivity;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Trip;
import tw.com.brarario.app.utils.WeiboAuthorizeListener;

/** Recommend to friends (POI page, trip pages) and the passport's photo share. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * A mail app that exists only as a package manager entry; choosing "Mail" starts an intent
     * whose component class is MAIL_ACTIVITY.
     */
    static final String MAIL_PACKAGE = "org.example.mail";
    static final String MAIL_ACTIVITY = "org.example.mail.ComposeActivity";

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        // These records are static and grow with every share, so they are emptied for checks such
        // as sDialogs.size() == 1 to hold.
        Facebook.sAlbums.clear();
        Facebook.sPhotos.clear();
        Facebook.sDialogs.clear();
        Weibo.sPosts.clear();
        // Nulls the private static sInstance by reflection so no Weibo object set by an earlier
        // test, such as the failing one in weiboSignInFailureIsShown, is still in place.
        java.lang.reflect.Field weibo = Weibo.class.getDeclaredField("sInstance");
        weibo.setAccessible(true);
        weibo.set(null, null);
        addSendApp("Mail", MAIL_PACKAGE, MAIL_ACTIVITY);
        addSendApp("Facebook", "com.facebook.katana", "com.facebook.katana.ShareLinkActivity");
    }

    /**
     * nonLocalizedLabel is the text the chooser shows for this row.
     */
    static void addSendApp(String label, String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // Only a query for ACTION_SEND with type text/plain gets this entry back.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Taps the row of the latest chooser dialog whose label is given. */
    static void choose(String label) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter rather than read from the list, so this works
            // even when the list has not laid them out.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(android.R.id.text1);
            // The platform's one-line row shows its label in text1; a row of the app's own layout
            // has it in R.id.text.
            if (text == null) text = row.findViewById(R.id.text);
            if (text.getText().toString().equals(label)) {
                list.performItemClick(row, i, i);
                // Runs what the click posted to the paused main looper, so the started intent or
                // dialog is there when choose returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** True while a thread still runs code of one of the named class's inner classes. */
    static boolean running(String owner) {
        // Scans every live thread's stack for a frame of owner's nested or anonymous classes:
        // owner "a.ShareHelper" matches "a.ShareHelper$1" but not ShareHelper itself.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(owner + "$")));
    }

    @Test
    public void recommendPoiToFriends() throws Exception {
        Poi poi = LocalProvider.getInstance(Prefs.getDbPath()).fetchPoiByPoiNumber("P0101");
        // The group shows the activity named under "class" as its current page, here the POI page
        // for this poi.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivityGroup.class)
                .putExtra("from", poi.getTitle()).putExtra("poi", poi)
                .putExtra("id", "1").putExtra("class", PoiInfoActivity.class);
        MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class, intent).setup().get();
        PoiInfoActivity page = (PoiInfoActivity) group.getLocalActivityManager().getCurrentActivity();
        // The page has finished loading once its progress view is gone.
        TestContent.waitUntil(() -> page.findViewById(R.id.progressDialog).getVisibility() == View.GONE);
        PoiInfoTest.menu(group, R.string.recommend_to_friends);
        choose("Mail");
        // The chooser started the mail app through the group, so the group's shadow holds the
        // intent.
        Intent sent = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(MAIL_ACTIVITY, sent.getComponent().getClassName());
        assertEquals(poi.getTitle(), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // For a POI the mail text joins telephone, address and the prompt URL with commas.
        assertEquals(poi.getTel() + "," + poi.getAddress() + "," + group.getString(R.string.PROMPT_URL),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // map mode: the same entry, Facebook goes to the feed dialog after signing in
        View switchMode = ((ViewGroup) page.findViewById(R.id.controls)).getChildAt(0);
        // The first child of the controls switches the page to map mode; the test goes on once the
        // map container is visible.
        switchMode.performClick();
        TestContent.waitUntil(() -> page.findViewById(R.id.mapContainer).getVisibility() == View.VISIBLE);
        PoiInfoTest.menu(group, R.string.recommend_to_friends);
        // Facebook.authorize completes at once and Facebook.dialog records its parameters in
        // sDialogs instead of showing anything.
        choose("Facebook");
        TestContent.waitUntil(() -> Facebook.sDialogs.size() == 1);
        Bundle feed = Facebook.sDialogs.get(0);
        assertEquals("feed", feed.getString("action"));
        assertEquals(poi.getTitle(), feed.getString("name"));
        assertEquals(poi.getIntroduction() + "\n" + "我正在用台湾行玩台湾，一起来吧！" + "http://127.0.0.1:8765/share",
                feed.getString("description"));
        // Facebook.authorize kept a token in this preferences file; next() throws on an empty
        // file, so this also proves a token was stored.
        assertNotNull(group.getSharedPreferences("facebook-session", 0).getAll().values().iterator().next());
        // Lets the share's background threads end so they cannot touch the next test's state.
        TestContent.waitUntil(() -> !running("tw.com.brarario.app.utils.ShareHelper"));
    }

    @Test
    public void recommendTripsToFriends() throws Exception {
        String prompt = RuntimeEnvironment.getApplication().getString(R.string.PROMPT_URL);
        for (String area : new String[] { "TP", "TN" }) {
            Trip trip = LocalProvider.getInstance(Prefs.getDbPath()).fetchTripByArea(area);
            Class<? extends Activity> screen = area.equals("TN") ? TNTripInfoActivity.class : TripInfoActivity.class;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("from", trip.getName()).putExtra("trip", trip);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            TestContent.waitUntil(() -> activity.findViewById(R.id.progressDialog).getVisibility() == View.GONE);

            PoiInfoTest.menu(activity, R.string.recommend_to_friends);
            choose("Mail");
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MAIL_ACTIVITY, sent.getComponent().getClassName());
            assertEquals(trip.getName(), sent.getStringExtra(Intent.EXTRA_SUBJECT));
            // For a trip the mail text is the prompt URL alone, unlike the POI page.
            assertEquals(prompt, sent.getStringExtra(Intent.EXTRA_TEXT));

            // Emptied so the wait below sees only this area's feed dialog; without it the second
            // pass would find two.
            Facebook.sDialogs.clear();
            PoiInfoTest.menu(activity, R.string.recommend_to_friends);
            choose("Facebook");
            TestContent.waitUntil(() -> Facebook.sDialogs.size() == 1);
            assertEquals(trip.getName(), Facebook.sDialogs.get(0).getString("name"));
            assertEquals(prompt, Facebook.sDialogs.get(0).getString("description"));
            TestContent.waitUntil(() -> !running(screen.getName()));
        }
    }

    private static int photoCount() {
        // Takes the lock Facebook.request holds while it adds photos, so the lists are never read
        // mid-change.
        synchronized (Facebook.class) {
            return Facebook.sPhotos.values().stream().mapToInt(java.util.List::size).sum();
        }
    }

    private static void sharePassport(Activity edit, String to) {
        edit.findViewById(R.id.shareBtn).performClick();
        // Runs the click's posted work so the chooser dialog exists before choose reads it.
        shadowOf(Looper.getMainLooper()).idle();
        choose(to);
    }

    @Test
    public void sharePassportPhotoToFacebookAndWeibo() throws Exception {
        PassportTest.fillPrefs();
        EditMyPassportActivity edit = PassportTest.openEdit(R.string.template1);
        String text = edit.getString(R.string.meet_taiwan_go) + " " + edit.getString(R.string.PROMPT_URL);
        for (int i = 1; i <= 2; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int shared = i;
            sharePassport(edit, "Facebook");
            TestContent.waitUntil(() -> photoCount() == shared
                    && edit.getString(R.string.shared_to_facebook).equals(ShadowToast.getTextOfLatestToast()));
        }
        // Two shares but one album: the second share found the album through GET me/albums and did
        // not create it again.
        assertEquals("[Map4Fun Photos]", Facebook.sAlbums.values().toString());
        // Facebook.request stores the request's parameters with the photo, so message and picture
        // are what the app sent.
        Bundle photo = Facebook.sPhotos.values().iterator().next().get(0);
        assertEquals(text, photo.getString("message"));
        assertTrue(photo.getByteArray("picture").length > 0);

        sharePassport(edit, edit.getString(R.string.sina_weibo));
        TestContent.waitUntil(() -> Weibo.sPosts.size() == 1);
        assertTrue(Weibo.getInstance().isSessionValid());
        assertEquals(text, Weibo.sPosts.get(0).getString("status"));
        // Weibo gets the picture as a file path, and that file must hold the written image.
        File image = new File(Prefs.getAppPath(), "weibo.png");
        assertEquals(image.getPath(), Weibo.sPosts.get(0).getString("pic"));
        assertTrue(image.length() > 0);

        // a service that refuses to make the album: nothing is posted
        java.lang.reflect.Field field = EditMyPassportActivity.class.getDeclaredField("mFacebook");
        field.setAccessible(true);
        field.set(edit, new Facebook(edit.getString(R.string.facebook_app_id)) {
            @Override
            public String request(String path, Bundle params, String method) throws java.io.IOException {
                return path.equals("me/albums") && method.equals("POST")
                        ? "{\"error\":{\"message\":\"refused\"}}" : super.request(path, params, method);
            }
        });
        // With no album listed the app must create one, and that request is refused.
        Facebook.sAlbums.clear();
        sharePassport(edit, "Facebook");
        TestContent.waitUntil(() -> edit.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Earlier photos stay in sPhotos because only sAlbums was emptied; a count of 2 means the
        // failed share posted none.
        assertEquals(2, photoCount());
        TestContent.waitUntil(() -> !running("tw.com.brarario.app.utils.ShareHelper"));
    }

    @Test
    public void weiboSignInFailureIsShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        java.lang.reflect.Field weibo = Weibo.class.getDeclaredField("sInstance");
        weibo.setAccessible(true);
        // A Weibo whose request-token step fails as if offline, put in sInstance for WeiboHelper
        // to pick up.
        weibo.set(null, new Weibo() {
            @Override
            public RequestToken getRequestToken(android.content.Context context, String key, String secret,
                    String callbackUrl) throws WeiboException {
                throw new WeiboException("no network");
            }
        });
        WeiboHelper.authorize(activity, new WeiboAuthorizeListener(activity));
        // Read right after authorize with no looper idle, so the failure must reach the toast
        // within that call.
        assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
    }
}
