/*
 * Walks through the app's start under Robolectric: the first splash starts the setup screen, which
 * checks the SD card and network, downloads the content on a first start and opens the dashboard.
 * setUp starts the content server and resets the providers but installs nothing, so each test is a
 * first start unless it calls TestContent.install. setupScreen runs both splash screens with the
 * main looper's clock moved on, and nextStarted waits for whatever the setup screen starts later.
 * The failure tests check the toast or dialog and that init state stays false.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.brarario.app.taiwan_go.cn.DashboardActivity;
import tw.com.brarario.app.taiwan_go.cn.Map4FunSplashScreenActivity;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.SplashScreenActivity;

/** The app's start: splash, setup screen, first-run download, dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestContent.startServer();
        TestContent.resetProviders();
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Peeks until an intent appears, then takes it, so the caller gets it exactly once even
        // when background work starts it late.
        TestContent.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static Activity setupScreen() {
        Activity splash = Robolectric.buildActivity(Map4FunSplashScreenActivity.class).setup().get();
        // The main looper is paused, so the splash's delayed start only fires once its clock is
        // moved past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity setup = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Runs three more seconds of the setup screen's posted work; anything started later is
        // left for nextStarted or waitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return setup;
    }

    @Test
    public void firstStartDownloadsTheContentAndOpensTheDashboard() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity setup = setupScreen();
        Intent intent = nextStarted(setup);
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        // A finished first start leaves init state set, a database file and an images folder on
        // the SD card.
        assertTrue(Prefs.getInitState());
        assertTrue(new File(Prefs.getDbPath()).isFile());
        assertTrue(new File(Prefs.getAppPath(), "images").isDirectory());

        DashboardTest.Dashboard dashboard = DashboardTest.open(intent);
        assertTrue(dashboard.marquee().contains("欢迎来到台湾行"));
        assertEquals("台北", dashboard.row(0));
    }

    @Test
    public void laterStartGoesStraightToTheDashboard() throws Exception {
        TestContent.install();
        File kept = new File(Prefs.getAppPath(), "kept");
        assertTrue(kept.createNewFile());
        Activity setup = setupScreen();
        assertEquals(DashboardActivity.class.getName(), nextStarted(setup).getComponent().getClassName());
        // The kept file survives, so a later start leaves the app folder as it was.
        assertTrue(kept.exists());
    }

    @Test
    public void failedFirstDownloadToastsAndStartsNoDashboard() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the content address does not answer: its request goes to a closed port
        System.setProperty("http.nonProxyHosts", "");
        // An empty nonProxyHosts makes even loopback requests go through the proxy, and port 1 on
        // the loopback is closed, so every connection is refused.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        Activity setup;
        try {
            setup = setupScreen();
            TestContent.waitUntil(setup::isFinishing);
        } finally {
            // Cleared in finally, even when the screen throws, so later tests reach the content
            // server directly.
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(setup.getString(R.string.initial_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.getInitState());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void withoutAnSdCardTheSplashToastsAndFinishes() throws Exception {
        // With no SD card the setup screen stops before any download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity setup = setupScreen();
        TestContent.waitUntil(setup::isFinishing);
        assertTrue(setup.isFinishing());
        assertEquals(setup.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.getInitState());
    }

    @Test
    public void withoutANetworkTheSplashShowsTheNoConnectionDialog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app takes as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity setup = setupScreen();
        TestContent.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(setup.getString(R.string.no_network_connection), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(Prefs.getInitState());
    }
}
