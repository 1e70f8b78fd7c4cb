/*
 * Shows a splash image with a fade-in animation, then after SPLASHTIME posts STOP_SPLASH to the
 * handler, which runs LoadConfigurationTask to store a default database path when none is set. If
 * the init state is already set, the dashboard opens at once. Otherwise init checks storage and
 * network, and DownloadTask wipes and recreates the app folder before download fetches the content
 * file. A successful download sets the init state and opens the dashboard; a failed one finishes
 * the activity. onPause drops the pending message and cancels running tasks, and onResume restarts
 * the timer unless a download has begun.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.utils.DownloadList;
import tw.com.brarario.app.utils.IOUtils;

public class SplashScreenActivity extends Activity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    private static final int STOP_SPLASH = 0;
    /**
     * Delay in milliseconds between startAnimation and the STOP_SPLASH message.
     */
    private static final long SPLASHTIME = 3000;

    private Activity mCtx = this;
    private ImageView mSplash;
    private FrameLayout mProgressBar;
    private boolean mPause = false;
    private DownloadList mDownloadList;
    private LoadConfigurationTask mLoadConfigurationTask;
    private DownloadTask mDownloadTask;

    /**
     * The handler is created on the main thread during construction, so handleMessage runs there
     * and can start the AsyncTask.
     */
    private Handler mSplashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_SPLASH:
                    mSplash.setVisibility(View.VISIBLE);
                    mLoadConfigurationTask = new LoadConfigurationTask();
                    mLoadConfigurationTask.execute((Void) null);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);
        buildViews();
        startAnimation();
    }

    private void buildViews() {
        mProgressBar = (FrameLayout) findViewById(R.id.progressDialog);
        mSplash = (ImageView) findViewById(R.id.splashscreen);
        mSplash.setAdjustViewBounds(true);
        mSplash.setScaleType(ImageView.ScaleType.FIT_XY);
        mSplash.setImageResource(R.drawable.splash);
    }

    private void startAnimation() {
        Animation ani = AnimationUtils.loadAnimation(mCtx, R.anim.anim_in);
        Message msg = new Message();
        msg.what = STOP_SPLASH;
        // The message is queued before the animation starts. If the activity pauses within the
        // 3000 ms, onPause removes it and onResume calls startAnimation again, so the wait starts
        // over from zero.
        mSplashHandler.sendMessageDelayed(msg, SPLASHTIME);
        mSplash.setAnimation(ani);
        ani.startNow();
    }

    /**
     * Its result is always false, and the caller ignores it. Without storage it shows a toast and
     * finishes. Without a network it only shows the dialog, and nothing further is started.
     */
    private boolean init() {
        if (IOUtils.hasStorage(true)) {
            if (!IOUtils.isNetworkActive(getApplicationContext())) {
                IOUtils.showNoConnectionDialog(mCtx);
            } else {
                // execute returns the task itself, so the cast keeps the reference that
                // onCancelRunningTasks uses.
                mDownloadTask = (DownloadTask) new DownloadTask().execute((Void) null);
            }
        } else {
            Toast.makeText(mCtx, getString(R.string.insert_sdcard), Toast.LENGTH_SHORT).show();
            exitApp();
        }
        return false;
    }

    /**
     * Runs in DownloadTask's background thread. It deletes everything under the app path and
     * recreates the folder, so the download starts from an empty directory.
     */
    private void prepare() {
        File fileFolder = new File(Prefs.getAppPath());

        IOUtils.deleteData(fileFolder.getPath());
        fileFolder.mkdirs();

        // create .nomedia
        final File nomedia = new File(fileFolder, ".nomedia");
        if (!nomedia.exists()) {
            try {
                // A .nomedia file makes the Android media scanner skip the folder. A failure is
                // only printed, and the download still goes ahead.
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void download() {
        String url = getString(R.string.SRC_URL);
        String path = Prefs.getAppPath() + File.separator + getString(R.string.content_file);
        String md5 = null;
        long size = -1;
        DownloadList.File file = new DownloadList.File(url, path, md5, size);
        mDownloadList = new DownloadList();
        mDownloadList.addFile(file);
        mDownloadList.setOnCompletedListener(new DownloadList.OnCompletedListener() {
            @Override
            public void onCompleted(boolean error) {
                // Only a finished download sets the init state; after a failure the next start
                // downloads again.
                if (error) {
                    Toast.makeText(mCtx, getString(R.string.initial_failed), Toast.LENGTH_SHORT).show();
                    exitApp();
                    return;
                }
                Prefs.setInitState(true);
                launch();
            }
        });
        // mDownloadList is set just before this call. onResume checks it to skip restarting the
        // splash, and onDestroy interrupts its thread.
        mDownloadList.startDownload(mCtx);
    }

    /**
     * finish removes the splash from the back stack, so Back from the dashboard does not return
     * here.
     */
    private void launch() {
        startActivity(new Intent(mCtx, DashboardActivity.class));
        overridePendingTransition(R.anim.fade, R.anim.hold);
        finish();
    }

    private void exitApp() {
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
        // Removing the message stops a paused activity from starting the configuration load.
        mSplashHandler.removeMessages(STOP_SPLASH);
        onCancelRunningTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPause) {
            mPause = false;
            // Because only download sets mDownloadList, pausing during DownloadTask cancels it and
            // this resume replays the whole sequence, including prepare. Pausing after download
            // began does not.
            if (mDownloadList == null) {
                startAnimation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download thread is interrupted and then joined, so the main thread waits until it
        // ends; any exception is ignored.
        if ((mDownloadList != null) && (mDownloadList.getThread().isAlive())) {
            try {
                mDownloadList.getThread().interrupt();
                mDownloadList.getThread().join();
            } catch (InterruptedException e) {
            } catch (Exception e) {
            }
        }
    }

    private void onCancelRunningTasks() {
        if ((mLoadConfigurationTask != null)
                && (mLoadConfigurationTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mLoadConfigurationTask.cancel(true);
            mLoadConfigurationTask = null;
        }
        if ((mDownloadTask != null)
                && (mDownloadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    private class LoadConfigurationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... none) {
            // A stored path is kept. Only an empty one is set to the app path, a separator and
            // db_filename.
            if (TextUtils.isEmpty(Prefs.getDbPath())) {
                Prefs.setDbPath(Prefs.getAppPath() + File.separator
                        + SplashScreenActivity.this.getString(R.string.db_filename));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Any exception from launch or init is logged and the activity finishes.
            try {
                if (Prefs.getInitState()) {
                    launch();
                } else {
                    init();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + e);
                e.printStackTrace();
                exitApp();
            }
            super.onPostExecute(result);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar is visible only while prepare clears the folder; onPostExecute hides it
            // before download begins.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... none) {
            prepare();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            download();
            super.onPostExecute(result);
        }
    }
}
