/*
 * Prepares what the other tests share. startServer launches the Python content server once and
 * waits until it accepts connections. install then runs the app's own DownloadList against it, so
 * the SD card ends up as after a finished first start. waitUntil, settle and waitForWorkers step
 * Robolectric's paused main looper while real worker threads run, each giving up after a bound.
 * resetProviders clears static singletons by reflection; install calls startServer and
 * resetProviders itself before downloading.
 */
package tw.com.brarario.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.utils.DownloadList;

/**
 * Test-side setup: starts the content server stand-in once per run and puts its content on the
 * phone's SD card through the app's own DownloadList, as a finished first start leaves it.
 */
public final class TestContent {
    /**
     * Also the port of the share URL the tests expect and of the proxy that useServerAsProxy sets.
     */
    public static final int PORT = 8765;
    private static Process sServer;

    private TestContent() {
    }

    /**
     * Synchronized so two callers cannot start two servers; a server already listening, from an
     * earlier test or started by hand, is reused.
     */
    public static synchronized void startServer() throws Exception {
        if (answers()) return;
        new File("target").mkdirs();
        sServer = new ProcessBuilder("python3", "stubs/content-server/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
        // The process lives as long as the JVM and is destroyed at its exit.
        Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
        // Polls up to 200 times every 100 ms, about 20 s; after that it returns without error and
        // the later requests fail instead.
        for (int i = 0; i < 200 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        // A successful connect proves something listens on the port; the socket is closed at once.
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Makes the app's own downloads and route requests reach the stand-in. */
    public static void useServerAsProxy() {
        // HTTP connections in java.net read these properties for http URLs, so requests to any
        // host reach the content server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
    }

    /** SD card present, content downloaded and unpacked, database path and init state set. */
    public static void install() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer();
        resetProviders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.init(activity.getApplicationContext());
        String path = Prefs.getAppPath() + File.separator + activity.getString(R.string.content_file);
        // true means failed: the listener reports an error flag, and the flag stays true if the
        // listener never runs, as after a 60 s timeout.
        final boolean[] result = { true };
        DownloadList list = new DownloadList();
        list.addFile(new DownloadList.File(activity.getString(R.string.SRC_URL), path, null, -1));
        list.setOnCompletedListener(error -> result[0] = error);
        list.startDownload(activity);
        list.getThread().join(TimeUnit.SECONDS.toMillis(60));
        // Runs anything the download posted to the main looper, in case the completion is
        // delivered there, before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (result[0]) throw new IOException("content download failed");
        Prefs.setDbPath(Prefs.getAppPath() + File.separator + activity.getString(R.string.db_filename));
        Prefs.setInitState(true);
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s; each round idles the paused main looper so
        // callbacks posted by worker threads run.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition met during the final sleep still passes;
        // otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper until no AsyncTask is queued or running and nothing is posted. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Needs 5 quiet rounds in a row, about 100 ms, because a finished task may post work that
        // starts another; any activity resets the count. Gives up silently after 1500 rounds,
        // about 30 s.
        for (int quiet = 0, i = 0; quiet < 5 && i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Waits, without running the main looper, until no AsyncTask works: their results stay queued. */
    public static void waitForWorkers() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Up to 600 rounds of 20 ms, about 12 s, then returns whether or not the pool has emptied.
        for (int i = 0; i < 600 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(20);
    }

    /** The providers are process-wide singletons; each test starts with fresh ones, and no fix. */
    public static void resetProviders() throws Exception {
        for (Class<?> type : new Class<?>[] { LocalProvider.class, UserDataProvider.class }) {
            // setStatic hands back the old value, so an open database is closed before its
            // singleton is dropped.
            SQLiteDatabase db = (SQLiteDatabase) setStatic(type, "mDb", null);
            if (db != null && db.isOpen()) db.close();
            setStatic(type, "mProvider", null);
        }
        setStatic(UserDataProvider.class, "mDbHelper", null);
        ShadowPhoneLocationManager.forgetFixes();
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        // Throws NoSuchFieldException when the name is missing; setAccessible lets a private field
        // be read and written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
