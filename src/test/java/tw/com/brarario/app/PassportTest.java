/*
 * Drives the three passport screens against TestContent's data, the values held in Prefs and
 * UserDataProvider's check-ins. MyPassportActivity picks a template, EditMyPassportActivity edits
 * the holder's details, serial and photo, and CheckinMyPassportActivity checks in at a nearby
 * check point and shares. The "from" extra carries the template's title string from screen to
 * screen and selects the artwork and badge icons. Helpers fill Prefs, record check-ins, open a
 * screen and wait until its frame is visible, and compare shown bitmaps with BitmapResolver's.
 * Location, dialogs and toasts are driven and read through Robolectric's shadows.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.brarario.app.ShareTest.choose;
import static tw.com.brarario.app.TestContent.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.brarario.app.taiwan_go.cn.CheckinMyPassportActivity;
import tw.com.brarario.app.taiwan_go.cn.EditMyPassportActivity;
import tw.com.brarario.app.taiwan_go.cn.MyPassportActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.LocationUtils;
import tw.com.brarario.app.utils.SingleUpdateListener;
import tw.com.brarario.app.utils.Watchdog;

/** The travel passport: template choice, the edit screen and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PassportTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestContent.install();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Dates are stored as year/month/day with slashes and no zero padding; the screens show them
     * with dots, so 2024/3/5 shows as 2024.3.5.
     */
    static void fillPrefs() {
        Prefs.setPassportName("Alice");
        Prefs.setPassportCountry("Canada");
        Prefs.setPassportStartDate("2024/3/5");
        Prefs.setPassportEndDate("2024/3/9");
    }

    static void checkIn(int... ids) {
        // Each id is a check point checked in through UserDataProvider, as if visited before the
        // screen opens.
        for (int id : ids) UserDataProvider.getInstance(RuntimeEnvironment.getApplication()).addCheckIn(id);
    }

    /** Opens the edit screen as the template buttons do and waits for its frame. */
    static EditMyPassportActivity openEdit(int template) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extra is the template's display string, not its resource id; the screen uses it as
        // its title and to choose its artwork.
        Intent intent = new Intent(app, EditMyPassportActivity.class).putExtra("from", app.getString(template));
        EditMyPassportActivity edit = Robolectric.buildActivity(EditMyPassportActivity.class, intent).setup().get();
        // top_frame only turns visible once loading is done, so later assertions see loaded
        // content.
        waitUntil(() -> edit.findViewById(R.id.top_frame).getVisibility() == View.VISIBLE);
        return edit;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Bitmap bitmapOf(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /** The image the app's own loader gives for name. */
    static boolean shows(Bitmap bitmap, String name) {
        Bitmap expected = BitmapResolver.getInstance(RuntimeEnvironment.getApplication()).getBitmap(name);
        // sameAs compares pixels, so a separately decoded bitmap still matches; a null bitmap
        // counts as not shown.
        return bitmap != null && bitmap.sameAs(expected);
    }

    /** The five region badges: the last five views of the badge bar. */
    static String awards(Activity activity, String[] icons) {
        ViewGroup bar = activity.findViewById(R.id.badgeBar);
        String[] awarded = activity.getResources().getStringArray(R.array.badge_icons);
        boolean[] result = new boolean[5];
        // Slot i is checked first against the awarded icon and then against the template's default
        // icon from icons; a slot showing neither fails the assertion. Slot 0 needs every check
        // point and slot 1 is north (check points 1 and 2), as the tests below show.
        for (int i = 0; i < 5; i++) {
            Bitmap shown = bitmapOf(((ImageView) bar.getChildAt(bar.getChildCount() - 5 + i)).getDrawable());
            result[i] = shows(shown, awarded[i]);
            assertTrue(result[i] || shows(shown, icons[i]));
        }
        return Arrays.toString(result);
    }

    @Test
    public void templateButtonsOpenTheEditScreen() throws Exception {
        Intent intent = new Intent(mApp, MyPassportActivity.class).putExtra("from", "我的护照");
        MyPassportActivity passport = Robolectric.buildActivity(MyPassportActivity.class, intent).setup().get();
        assertEquals("我的护照", text(passport, R.id.title));
        // Each pair is a template button and the template string its Intent must carry.
        int[][] buttons = { { R.id.showTemplate1Btn, R.string.template1 }, { R.id.showTemplate2Btn, R.string.template2 } };
        for (int[] button : buttons) {
            passport.findViewById(button[0]).performClick();
            Intent next = shadowOf(passport).getNextStartedActivity();
            assertEquals(EditMyPassportActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(mApp.getString(button[1]), next.getStringExtra("from"));
            // The edit screen is also built from the started Intent, to see that it takes its
            // title from the extra.
            Activity edit = Robolectric.buildActivity(EditMyPassportActivity.class, next).setup().get();
            assertEquals(mApp.getString(button[1]), text(edit, R.id.title));
        }
    }

    @Test
    public void aLoadCancelledByAPauseStartsAgainOnResume() throws Exception {
        // Both screens must start their load again when a pause cuts off the first one.
        for (Class<? extends Activity> screen : Arrays.asList(EditMyPassportActivity.class, CheckinMyPassportActivity.class)) {
            Intent intent = new Intent(mApp, screen).putExtra("from", mApp.getString(R.string.template1));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            TestContent.waitForWorkers();
            controller.pause().resume();
            waitUntil(() -> controller.get().findViewById(R.id.top_frame).getVisibility() == View.VISIBLE);
        }
    }

    static String serialFor(String id) throws Exception {
        // The expected serial is requested from the GENE_URL service with the device id appended,
        // so the check follows whatever that service answers.
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.GENE_URL) + id).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void editPassportAndCheckIn() throws Exception {
        fillPrefs();
        // the platform answers Settings.System reads of android_id from Settings.Secure; Robolectric does not
        Settings.System.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "wt6-device");
        // Check points 1 to 3 complete north and middle only.
        checkIn(1, 2, 3);
        EditMyPassportActivity edit = openEdit(R.string.template2);
        assertTrue(shows(bitmapOf(edit.findViewById(R.id.top_frame).getBackground()), "passport_bg_2.png"));
        assertTrue(shows(bitmapOf(edit.findViewById(R.id.name).getBackground()), "passport_input_2.png"));
        assertEquals("Alice", text(edit, R.id.name));
        assertEquals("Canada", text(edit, R.id.country));
        // The stored slash dates are shown with dots.
        assertEquals("2024.3.5", text(edit, R.id.startDate));
        assertEquals("2024.3.9", text(edit, R.id.endDate));
        String serial = serialFor("wt6-device");
        // The screen fetched the serial for the device id and saved it in Prefs.
        assertEquals(serial, Prefs.getSerialNumber());
        assertEquals("No:" + serial, text(edit, R.id.serial_number));
        // north (1, 2) and middle (3) are complete, south, east and all are not
        String[] icons = edit.getResources().getStringArray(R.array.badge_default2_icons);
        // Template 2's unearned slots show badge_default2_icons; slot 0 stays false because not
        // every check point has been checked in.
        assertEquals("[false, true, true, false, false]", awards(edit, icons));

        edit.findViewById(R.id.startDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is January and the field shows 2025.1.2.
        picker.updateDate(2025, 0, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025.1.2", text(edit, R.id.startDate));
        ((TextView) edit.findViewById(R.id.name)).setText("Bob");

        edit.findViewById(R.id.checkinBtn).performClick();
        // Saving and finishing have not finished when the click returns, so the test waits for
        // isFinishing before reading the started Intent.
        waitUntil(edit::isFinishing);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(CheckinMyPassportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mApp.getString(R.string.template2), next.getStringExtra("from"));
        // Only the edited fields change: name and start date take the new values in slash form,
        // and the end date keeps its stored value.
        assertEquals("Bob", Prefs.getPassportName());
        assertEquals("2025/1/2", Prefs.getPassportStartDate());
        assertEquals("2024/3/9", Prefs.getPassportEndDate());
    }

    @Test
    public void serialIsAskedForOnceAndBadgeZeroNeedsEveryCheckPoint() throws Exception {
        Settings.System.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "wt6-other");
        // Check-ins at 1 to 6 complete every region, so all five slots are awarded, slot 0
        // included.
        checkIn(1, 2, 3, 4, 5, 6);
        EditMyPassportActivity edit = openEdit(R.string.template1);
        String serial = Prefs.getSerialNumber();
        assertEquals("No:" + serial, text(edit, R.id.serial_number));
        String[] icons = edit.getResources().getStringArray(R.array.badge_default1_icons);
        assertEquals("[true, true, true, true, true]", awards(edit, icons));

        // An empty stored serial counts as none and the same serial comes back for the same id; a
        // non-empty stored serial such as kept is shown as it is.
        Prefs.setSerialNumber("");
        assertEquals("No:" + serial, text(openEdit(R.string.template1), R.id.serial_number));
        Prefs.setSerialNumber("kept");
        assertEquals("No:kept", text(openEdit(R.string.template1), R.id.serial_number));
    }

    @Test
    public void checkInAndShareNeedEveryFieldAndShareNeedsANetwork() throws Exception {
        EditMyPassportActivity edit = openEdit(R.string.template1);
        String hint = mApp.getString(R.string.input_hint);
        // With every field empty, check-in only shows the input-hint toast.
        edit.findViewById(R.id.checkinBtn).performClick();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.name)).setText("Alice");
        ((TextView) edit.findViewById(R.id.country)).setText("Canada");
        // Accepting the picker unchanged fills the start date with its default.
        edit.findViewById(R.id.startDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the next toast check cannot read the earlier toast.
        ShadowToast.reset();
        edit.findViewById(R.id.shareBtn).performClick();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // Share with the end date still empty is refused the same way and starts nothing.
        assertNull(shadowOf(edit).getNextStartedActivity());

        edit.findViewById(R.id.endDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes share end in the no-connection dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        edit.findViewById(R.id.shareBtn).performClick();
        // Share saves the fields before it finds no network, so Prefs is polled for the saved name
        // and end date.
        waitUntil(() -> "Alice".equals(Prefs.getPassportName()) && Prefs.getPassportEndDate() != null);
        assertEquals(mApp.getString(R.string.no_network_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The end date came from the picker's default, so only its slash form is checked, not a
        // particular day.
        assertTrue(Prefs.getPassportEndDate().matches("\\d+/\\d+/\\d+"));
    }

    /** The phone's media store: answers a picked image's file path and scans the camera's file. */
    public static class Gallery extends ContentProvider {
        static String sPath;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { sPath });
            return cursor;
        }
    }

    @Test
    public void photoComesFromTheGalleryOrTheCamera() throws Exception {
        EditMyPassportActivity edit = openEdit(R.string.template1);
        // Registered under MediaStore's authority, so the screen's media queries reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Gallery.sPath = Prefs.getAppPath() + "/images/photo_tp01_1.png";
        edit.findViewById(R.id.photo).performClick();
        // The photo tap opens a choice dialog; choosing the gallery entry starts a GET_CONTENT
        // pick for images.
        choose(mApp.getString(R.string.pick_photo_from_gallery));
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The returned URI differs from the one call gives, but query answers sPath for any URI,
        // so the photo shows sPath and it is saved as the self photo path.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ImageView photo = edit.findViewById(R.id.photo);
        assertTrue(shows(bitmapOf(photo.getDrawable()), Gallery.sPath));
        assertEquals(Gallery.sPath, Prefs.getSelfPhotoPath());

        edit.findViewById(R.id.photo).performClick();
        choose(mApp.getString(R.string.take_picture));
        Intent capture = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The camera path is chosen and saved before the capture Intent is sent, under
        // gallery/img_ in the app path.
        String taken = Prefs.getSelfPhotoPath();
        assertTrue(taken.startsWith(Prefs.getAppPath() + "/gallery/img_"));
        // A real image is written to that path as a camera would; the result carries no data, so
        // the screen must load the path it chose itself.
        Files.copy(new File(Prefs.getAppPath(), "images/photo_hl01_1.png").toPath(), new File(taken).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(shows(bitmapOf(photo.getDrawable()), taken));
    }

    static CheckinMyPassportActivity openCheckin(int template) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CheckinMyPassportActivity.class).putExtra("from", app.getString(template));
        CheckinMyPassportActivity checkin = Robolectric.buildActivity(CheckinMyPassportActivity.class, intent).setup().get();
        // The check-in screen waits on bottom_frame instead of top_frame.
        waitUntil(() -> checkin.findViewById(R.id.bottom_frame).getVisibility() == View.VISIBLE);
        return checkin;
    }

    /** GPS on (network off), location permission granted. */
    static LocationManager gps(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and the network provider is always off, so only
        // the GPS flag decides.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return lm;
    }

    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static ImageView badgeOfCheckPoint(Activity checkin, int row, int column) {
        // badge_frame holds rows of check-point badges; (0, 1) is the first row's second badge,
        // check point n02 in these tests.
        return (ImageView) ((ViewGroup) ((ViewGroup) checkin.findViewById(R.id.badge_frame)).getChildAt(row)).getChildAt(column);
    }

    @Test
    public void checkInAtANearbyCheckPoint() throws Exception {
        ShareTest.addSendApp("Mail", ShareTest.MAIL_PACKAGE, ShareTest.MAIL_ACTIVITY);
        fillPrefs();
        Prefs.setSerialNumber("00000042");
        checkIn(1);
        CheckinMyPassportActivity checkin = openCheckin(R.string.template2);
        assertEquals("Alice", text(checkin, R.id.name));
        assertEquals(android.graphics.Color.WHITE, ((TextView) checkin.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("2024.3.5", text(checkin, R.id.startDate));
        assertEquals("No:00000042", text(checkin, R.id.serial_number));
        // With no self photo saved, the photo shows the photo_stub resource.
        assertEquals(R.drawable.photo_stub,
                shadowOf(((ImageView) checkin.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
        ViewGroup frame = checkin.findViewById(R.id.badge_frame);
        // The installed check points fill five badges in the first row and one in the second.
        assertEquals(2, frame.getChildCount());
        assertEquals(5, ((ViewGroup) frame.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) frame.getChildAt(1)).getChildCount());
        assertTrue(shows(bitmapOf(badgeOfCheckPoint(checkin, 0, 0).getDrawable()), "badge_n01.png"));
        // Check point 1 is earned; 2 is not and shows its gray icon under template 2, while
        // template 1 shows cp_n02.png for the same state.
        assertTrue(shows(bitmapOf(badgeOfCheckPoint(checkin, 0, 1).getDrawable()), "cp_n02_gray.png"));
        String[] icons = checkin.getResources().getStringArray(R.array.badge_default2_icons);
        // A single check-in completes no region, so every slot is false.
        assertEquals("[false, false, false, false, false]", awards(checkin, icons));

        LocationManager lm = gps(true);
        checkin.findViewById(R.id.checkinBtn).performClick();
        // The fix lies near 淡水老街, which the screen offers in a dialog to choose from; choosing it
        // records check-in 2.
        shadowOf(lm).simulateLocation(fix(25.1690, 121.4400));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        choose("淡水老街");
        // Check-in 2 completes north with check point 1, so n02's badge turns earned and slot 1
        // turns true.
        waitUntil(() -> UserDataProvider.getInstance(mApp).isCheckInExist(2)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shows(bitmapOf(badgeOfCheckPoint(checkin, 0, 1).getDrawable()), "badge_n02.png"));
        assertEquals("[false, true, false, false, false]", awards(checkin, icons));

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.share_to_social_networks), shadowOf(prompt).getMessage().toString());
        // The positive button opens the share chooser; choosing Mail sends the subject built from
        // the name and the chosen point.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose("Mail");
        Intent sent = shadowOf(checkin).getNextStartedActivity();
        // Name Alice and point 淡水老街 give "台湾行 - Alice", then the on_my_way_to string, then 淡水老街.
        assertEquals("台湾行 - Alice" + mApp.getString(R.string.on_my_way_to) + "淡水老街",
                sent.getStringExtra(Intent.EXTRA_SUBJECT));

        // the same point again adds no second check-in
        checkin.findViewById(R.id.checkinBtn).performClick();
        // The same point is reported again after a second tap.
        shadowOf(lm).simulateLocation(fix(25.1690, 121.4400));
        // Waits for a dialog other than prompt, so the earlier share prompt is not taken for the
        // new point list.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        choose("淡水老街");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && mApp.getString(R.string.share_to_social_networks).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Still two check-ins (1 and 2): a repeat at the same point adds none, though the share
        // prompt appears again.
        assertEquals(2, UserDataProvider.getInstance(mApp).fetchAllCheckIns().size());

        // BACK goes through the decor view into the activity's key handling, which returns to the
        // edit screen for the same template and finishes.
        checkin.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(checkin).getNextStartedActivity();
        assertEquals(EditMyPassportActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(mApp.getString(R.string.template2), back.getStringExtra("from"));
        assertTrue(checkin.isFinishing());
    }

    @Test
    public void checkInNeedsGpsAFixAndANearbyCheckPoint() throws Exception {
        fillPrefs();
        CheckinMyPassportActivity checkin = openCheckin(R.string.template1);
        // Template 1 shows black name text and the non-gray cp_n02.png for an unearned point.
        assertEquals(android.graphics.Color.BLACK, ((TextView) checkin.findViewById(R.id.name)).getCurrentTextColor());
        assertTrue(shows(bitmapOf(badgeOfCheckPoint(checkin, 0, 1).getDrawable()), "cp_n02.png"));

        gps(false);
        // With GPS off, the gps_disabled dialog appears at once, without waiting for a fix.
        checkin.findViewById(R.id.checkinBtn).performClick();
        assertEquals(mApp.getString(R.string.gps_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        LocationManager lm = gps(true);
        checkin.findViewById(R.id.checkinBtn).performClick();
        // A fix far from every check point ends in the no_nearby_pois toast and records nothing.
        shadowOf(lm).simulateLocation(fix(24.5, 122.5));
        waitUntil(() -> mApp.getString(R.string.no_nearby_pois).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UserDataProvider.getInstance(mApp).fetchAllCheckIns().isEmpty());

        // no fix before the watchdog's time is up
        Watchdog watchdog = new Watchdog(100);
        // Unlike the one in DataLayerTest, this listener gets the activity, so a 100 ms watchdog
        // timeout with no fix shows the current_location_not_available toast.
        SingleUpdateListener listener = new SingleUpdateListener(lm, null, null, checkin);
        LocationUtils.startGps(checkin, lm, listener);
        watchdog.addTimeoutObserver(listener);
        // The watchdog runs on its own thread, started only after the listener is registered as
        // its observer.
        new Thread(watchdog).start();
        waitUntil(() -> mApp.getString(R.string.current_location_not_available).equals(ShadowToast.getTextOfLatestToast()));
    }
}
