/*
 * Starts the app twice in one test process. Each run builds the splash screen and advances the
 * main looper's clock so its timers fire. It then builds whatever activity the splash started and
 * follows that to the dashboard, taking one screenshot per screen. Native graphics mode makes draw
 * produce real pixels.
 */
package tw.com.brarario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import tw.com.brarario.app.taiwan_go.cn.Map4FunSplashScreenActivity;

/**
 * The README's start command (not part of the plain test run): starts the app as a phone with an
 * SD card and a network does, follows each activity it starts and saves a screenshot of each
 * screen under target/start/. A second start then goes straight to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTour {
    /**
     * Counts screenshots across both runs and is pre-incremented, so the first file is numbered 01
     * and the second run's files continue after the first run's instead of overwriting them.
     */
    private int mShots = 0;

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        endAnimations(root);
        // The bitmap takes the decor view's laid-out size, so the activity must already be set up
        // and laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        // For example, the third shot, taken of a DashboardActivity, becomes
        // 03-DashboardActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++mShots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    /** Shots are taken after the views' animations would have ended on a phone. */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        // Storage is reported mounted and the local server is started once before both runs;
        // resetProviders also runs only here, so the second run sees what the first run left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestContent.startServer();
        TestContent.resetProviders();
        for (int run = 1; run <= 2; run++) {
            Activity splash = Robolectric.buildActivity(Map4FunSplashScreenActivity.class).setup().get();
            // 2 s of main-looper time pass before the shot and 1 s more after it, so by the time
            // the Intent is read, the splash has started its next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            screenshot(splash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Intent intent = shadowOf(splash).getNextStartedActivity();
            // The class is read from the Intent, so the tour follows whichever activity the splash
            // chose on this run.
            Activity setup = Robolectric.buildActivity(setupClass(intent), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            screenshot(setup);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            DashboardTest.Dashboard dashboard = DashboardTest.open(StartTest.nextStarted(setup));
            screenshot(dashboard.activity);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> setupClass(Intent intent) throws ClassNotFoundException {
        // The Intent must name an explicit component; getComponent is read without a null check.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
