/*
 * Shows the user's passport screen (details, photo, a bar of award badges and a grid of
 * check-point badges) and lets the user check in at a nearby check point. onCreate picks a display
 * mode from the "from" extra. buildViews then starts LoadingTask, which loads images, check points
 * and stored check-ins in the background, works out which awards are earned, builds the badge
 * views and finally runs UpdateViewTask for the text fields. A check-in click starts a GPS request
 * through a SingleUpdateListener under a five-minute Watchdog; the handler that receives the
 * Location runs FindNearByPoisTask, and picking a point from its dialog runs AddCheckInTask, which
 * records the check-in, recomputes awards, swaps badge images and opens a share prompt. The tasks
 * share the activity's badge maps and check-point list, so AddCheckInTask needs LoadingTask to
 * have finished.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.Badge;
import tw.com.brarario.app.taiwan_go.model.CheckIn;
import tw.com.brarario.app.taiwan_go.model.CheckPoint;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.IOUtils;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.LocationUtils;
import tw.com.brarario.app.utils.ShareHelper;
import tw.com.brarario.app.utils.SingleUpdateListener;
import tw.com.brarario.app.utils.StringUtils;
import tw.com.brarario.app.utils.Watchdog;

public class CheckinMyPassportActivity extends Activity {

    private static final String TAG = CheckinMyPassportActivity.class.getSimpleName();
    /**
     * Distance limit passed to fetchNearByCheckPointsByDistance in FindNearByPoisTask; only the
     * check points the provider returns for it are offered in the dialog.
     */
    private static final int CHECK_IN_RANGE = 1000;
    private Activity mCtx = this;
    /**
     * Set in onPause and cleared in onResume, so onResume reloads or refreshes only after a real
     * pause, not on the first resume that follows onCreate.
     */
    private boolean mPause = false;
    private BitmapResolver mImageLoader;
    private Facebook mFacebook;
    private LocationManager mLocationManager;
    private SingleUpdateListener mSingleUpdateListener;
    /**
     * Chosen from the "from" extra: 0 for template1, 1 for template2, and it stays 0 when the
     * extra is missing or matches neither. It selects the badge icon set, the index into the
     * background arrays, each check point's style icon and the text colour.
     */
    private int mMode;
    private String mFrom;

    private LayoutInflater mInflater;
    private RelativeLayout mProgressDialog;
    private RelativeLayout mTopFrame;
    private RelativeLayout mBottomFrame;
    private ImageView mPhoto;
    private TextView mSerialNumber;
    private TextView mName;
    private TextView mCountry;
    private TextView mStartDate;
    private TextView mEndDate;
    private LinearLayout mBadgeBar;
    private LinearLayout mBadgeFrame;
    /**
     * One LayoutParams object shared by every badge view; LoadingTask sets its weight to 1 so the
     * badges in a row split its width evenly.
     */
    private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * All check points, filled by LoadingTask; AddCheckInTask reads it to recount awards, so it
     * must be loaded before a check-in runs.
     */
    private List<CheckPoint> mCheckPoints;

    private String[] mBadgeAwardImages;
    /**
     * Bitmaps keyed by image name: the mode's default award icons plus each check point's style
     * icon and badge icon.
     */
    private Map<String, Bitmap> mBadgeImageMaps = new HashMap<String, Bitmap>();
    /**
     * Award bar image views keyed by position i, which matches Badge.COLUMNS[i]; AddCheckInTask
     * uses it to swap in earned award images.
     */
    private Map<Integer, ImageView> mBadgeAwardViewMaps = new HashMap<Integer, ImageView>();
    /**
     * Grid badge views keyed by check point id, so AddCheckInTask can find the view of the point
     * just checked in.
     */
    private Map<Integer, ImageView> mBadgeViewMaps = new HashMap<Integer, ImageView>();
    /**
     * Earned-award bitmaps keyed by the Badge.COLUMNS entries, loaded in order from the
     * badge_icons array.
     */
    private Map<Integer, Bitmap> mBadgeAwardImageMaps = new HashMap<Integer, Bitmap>();
    /**
     * Whether each award is earned, keyed by the Badge region constants. LoadingTask and
     * AddCheckInTask write it from their background threads, and the UI thread reads it; its size
     * drives the award bar loops.
     */
    private Map<Integer, Boolean> mBadgeAwardStateMaps = new HashMap<Integer, Boolean>();
    
    private ImageButton mCheckinBtn;
    /**
     * Created on the first share prompt and reused afterwards.
     */
    private SenderAdapter mSenderAdapter;
    /**
     * Task references are kept so onPause can cancel them; onCancelRunningTasks nulls a reference
     * only when it cancelled that task.
     */
    private LoadingTask mLoadingTask;
    private UpdateViewTask mUpdateViewTask;
    private FindNearByPoisTask mFindNearByPoisTask;
    private AddCheckInTask mAddCheckInTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_my_passport);

        // With no extras or no "from" key, mFrom stays null, mMode stays 0 and buildViews keeps
        // the default title.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("from")) {
            mFrom = extras.getString("from");
            if(mFrom.equals(getString(R.string.template1))) {
                mMode = 0;
            }
            if(mFrom.equals(getString(R.string.template2))) {
                mMode = 1;
            }
        }

        buildViews();
    }

    /**
     * Looks up services and views and wires the check-in button. It then hides both frames until
     * LoadingTask has filled them, while the progress overlay shown by LoadingTask covers the gap.
     */
    private void buildViews() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mFacebook = new Facebook(getString(R.string.facebook_app_id));
        mImageLoader = BitmapResolver.getInstance(mCtx);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mProgressDialog = (RelativeLayout)findViewById(R.id.progressDialog);

        TextView titleText = (TextView) LayoutHelper.getInnerTitleBar(mCtx, true, false, true).findViewById(R.id.title);

        mTopFrame = (RelativeLayout) findViewById(R.id.top_frame);
        mSerialNumber = (TextView) findViewById(R.id.serial_number);
        mPhoto = (ImageView) findViewById(R.id.photo);
        mBottomFrame = (RelativeLayout) findViewById(R.id.bottom_frame);
        mName = (TextView) findViewById(R.id.name);
        mCountry = (TextView) findViewById(R.id.country);
        mStartDate = (TextView) findViewById(R.id.startDate);
        mEndDate = (TextView) findViewById(R.id.endDate);
        mCheckinBtn = (ImageButton) findViewById(R.id.checkinBtn);
        mCheckinBtn.setOnClickListener(mOnClickListener);
        mBadgeBar = (LinearLayout)findViewById(R.id.badgeBar);
        mBadgeFrame = (LinearLayout)findViewById(R.id.badge_frame);

        if (!StringUtils.isEmpty(mFrom)) {
            titleText.setText(mFrom);
        }
        
        mTopFrame.setVisibility(View.GONE);
        mBottomFrame.setVisibility(View.GONE);
        mLoadingTask = new LoadingTask();
        mLoadingTask.execute((Void[]) null);
    }
    
    /**
     * A new UpdateViewTask is created each time because an AsyncTask instance can be executed only
     * once.
     */
    private void updateViews() {
        mUpdateViewTask = new UpdateViewTask();
        mUpdateViewTask.execute((Void[]) null);
    }
    
    /**
     * Item i of the dialog is cps.get(i), because the names are copied in list order. A tap starts
     * AddCheckInTask with that check point and the location the search was made from.
     */
    private void showNearByPoisDialog(final Location location, final List<CheckPoint> cps) {
        CharSequence[] items = new CharSequence[cps.size()];
        int count = 0;
        for (CheckPoint cp : cps) {
            items[count] = cp.getName();
            count++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle(R.string.nearby)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAddCheckInTask = new AddCheckInTask(location);
                        mAddCheckInTask.execute(cps.get(which));
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    private void showShareDialog(final Location location, CheckPoint cp) {
        StringBuilder appInfo = new StringBuilder();
        appInfo.append(getString(R.string.app_name));
        
        StringBuilder shareInfo = new StringBuilder();
        // The message is the app name, " - ", the passport name, the on_my_way_to text and the
        // check point name; it goes to ShareHelper's prompt together with the Facebook client.
        shareInfo.append(getString(R.string.app_name)).append(" - ").append(Prefs.getPassportName() + getString(R.string.on_my_way_to) + cp.getName());

        if (mSenderAdapter == null) {
            mSenderAdapter = new SenderAdapter(mCtx);
        }
        ShareHelper.showPromptShareDialog(mCtx, mSenderAdapter, mFacebook, shareInfo.toString(), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
        onCancelRunningTasks();
        LocationUtils.stopGps(mLocationManager, mSingleUpdateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume, since buildViews already started loading.
        if (mPause) {
            mPause = false;
            // A LoadingTask that onPause cancelled starts again and calls updateViews itself.
            if (mLoadingTask == null) {
                mLoadingTask = new LoadingTask();
                mLoadingTask.execute((Void[]) null);
            } else {
                // LoadingTask finished before the pause, so only the passport texts are reread
                // from Prefs.
                updateViews();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the BitmapResolver instance obtained in buildViews when the activity is
        // destroyed.
        mImageLoader.reset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("from", mFrom);
                intent.setClass(mCtx, EditMyPassportActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Cancels only tasks in RUNNING state and then drops their references; tasks still PENDING or
     * already FINISHED are left untouched.
     */
    private void onCancelRunningTasks() {
        if (mLoadingTask != null && mLoadingTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadingTask.cancel(true);
            mLoadingTask = null;
        }
        if (mUpdateViewTask != null && mUpdateViewTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateViewTask.cancel(true);
            mUpdateViewTask = null;
        }
        if (mFindNearByPoisTask != null && mFindNearByPoisTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFindNearByPoisTask.cancel(true);
            mFindNearByPoisTask = null;
        }
        if (mAddCheckInTask != null && mAddCheckInTask.getStatus() == AsyncTask.Status.RUNNING) {
            mAddCheckInTask.cancel(true);
            mAddCheckInTask = null;
        }
    }

    /**
     * With GPS disabled, this only shows IOUtils' GPS-disabled dialog. Otherwise it starts
     * location updates through a new SingleUpdateListener and registers that listener as a timeout
     * observer of a Watchdog running on its own thread.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!IOUtils.isGPSEnabled(getApplicationContext())) {
                IOUtils.showGpsDisabledDialog(mCtx);
            } else {

                // 5 min
                int TIMEOUT = 5;
                long MILLISECOND = 60000;
                // 5 × 60000 = 300000 ms, computed as a long because MILLISECOND is long.
                long timeout = TIMEOUT * MILLISECOND;
                Watchdog mSingleUpdateWatchdog = new Watchdog(timeout);
                
                // Each click creates a new listener and watchdog. The earlier listener is stopped
                // first, since onPause stops GPS only for the listener held in this field.
                LocationUtils.stopGps(mLocationManager, mSingleUpdateListener);
                mSingleUpdateListener = new SingleUpdateListener(
                        mLocationManager, 
                        mLocationListener, 
                        mShowNearByPoisHandler, 
                        mCtx);
                // GPS is started before the watchdog thread begins, so the timeout counts from a
                // running request.
                LocationUtils.startGps(mCtx, mLocationManager, mSingleUpdateListener);
                mSingleUpdateWatchdog.addTimeoutObserver(mSingleUpdateListener);
                new Thread(mSingleUpdateWatchdog).start();
            }
        }
    };

    /**
     * 显示附近的兴趣点
     */
    private Handler mShowNearByPoisHandler = new Handler() {
        // msg.obj must hold a Location. Each message starts a new FindNearByPoisTask and replaces
        // the reference that onPause would cancel.
        public void handleMessage(final Message msg) {
            Location location = (Location) msg.obj;
            mFindNearByPoisTask = new FindNearByPoisTask();
            mFindNearByPoisTask.execute(location);
        }
    };
    
    /**
     * 监听器
     */
    protected LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
        }

        public void onProviderDisabled(final String provider) {
        }

        public void onProviderEnabled(final String provider) {
        }

        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }
    };

    /**
     * Runs the distance query off the UI thread and keeps the query location in a field so
     * onPostExecute can pass it on to the dialog.
     */
    private class FindNearByPoisTask extends AsyncTask<Location, Void, List<CheckPoint>> {

        private Location location;
        
        public FindNearByPoisTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<CheckPoint> doInBackground(final Location... params) {
            Location location = params[0];
            this.location = location;
            LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
            // MapPoint takes latitude then longitude, and CHECK_IN_RANGE is the distance limit for
            // the query.
            List<CheckPoint> cps = provider.fetchNearByCheckPointsByDistance(new MapPoint(location.getLatitude(), location.getLongitude()), CHECK_IN_RANGE);
            return cps;
        }

        @Override
        protected void onPostExecute(List<CheckPoint> cps) {
            super.onPostExecute(cps);
            // An empty result shows a short no_nearby_pois toast instead of the dialog.
            if (cps.size() > 0) {
                showNearByPoisDialog(location, cps);
            } else {
                Toast.makeText(mCtx, R.string.no_nearby_pois, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records one check-in off the UI thread, recomputes the award states, then updates the badge
     * images and opens the share prompt for the chosen point.
     */
    private class AddCheckInTask extends AsyncTask<CheckPoint, Void, String> {

        private Location location;
        private CheckPoint cp;
        
        public AddCheckInTask(Location location) {
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(CheckPoint... params) {
            List<String> checkInRefIds = new ArrayList<String>();
            UserDataProvider userDataProvider = UserDataProvider.getInstance(mCtx);
            cp = params[0];
            // Checking for an existing record first means a repeated check-in at the same point
            // adds no second record, which keeps the ALL count below from growing past the number
            // of points.
            if (!userDataProvider.isCheckInExist(cp.getId())) {
                userDataProvider.addCheckIn(cp.getId());
            }

            // All check-ins are re-read so the recount includes the one just added.
            List<CheckIn> checkIns = userDataProvider.fetchAllCheckIns();
            for (CheckIn ci : checkIns) {
                checkInRefIds.add(ci.getRefId());
            }

            int sizeN = 0;
            int sizeM = 0;
            int sizeS = 0;
            int sizeE = 0;

            int hasCheckInN = 0;
            int hasCheckInM = 0;
            int hasCheckInS = 0;
            int hasCheckInE = 0;

            // This loop variable shadows the field cp, so the field still holds the chosen point
            // for onPostExecute. A point counts for each region whose prefix its intro id starts
            // with, and a region is earned when all its points are checked in; a region with no
            // points counts as earned (0 == 0).
            for (CheckPoint cp : mCheckPoints) {
                if (cp.getIntroId().startsWith(Badge.N)) {
                    sizeN++;
                    hasCheckInN += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
                if (cp.getIntroId().startsWith(Badge.M)) {
                    sizeM++;
                    hasCheckInM += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
                if (cp.getIntroId().startsWith(Badge.S)) {
                    sizeS++;
                    hasCheckInS += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
                if (cp.getIntroId().startsWith(Badge.E)) {
                    sizeE++;
                    hasCheckInE += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
            }
            mBadgeAwardStateMaps.put(Badge.NORTH, sizeN == hasCheckInN);
            mBadgeAwardStateMaps.put(Badge.MIDDLE, sizeM == hasCheckInM);
            mBadgeAwardStateMaps.put(Badge.SOUTH, sizeS == hasCheckInS);
            mBadgeAwardStateMaps.put(Badge.EAST, sizeE == hasCheckInE);
            // ALL compares the number of stored check-ins with the number of check points; for
            // example, 12 check-ins against 12 points marks it earned.
            mBadgeAwardStateMaps.put(Badge.ALL, checkInRefIds.size() == mCheckPoints.size());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Switches the grid badge of this point to its badge icon, matching what
                // LoadingTask shows for points already checked in.
                mBadgeViewMaps.get(cp.getId()).setImageBitmap(mBadgeImageMaps.get(cp.getBadgeIcon()));
                // Only earned awards are repainted; the others keep their current image. An
                // exception is printed, and the share dialog still opens afterwards.
                for(int i=0; i<mBadgeAwardStateMaps.size(); i++) {
                    if(mBadgeAwardStateMaps.get(Badge.COLUMNS[i])) {
                        mBadgeAwardViewMaps.get(i).setImageBitmap(mBadgeAwardImageMaps.get(Badge.COLUMNS[i]));
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
            showShareDialog(location, cp);
        }
    }

    private class LoadingTask extends AsyncTask<Void, Void, String> {

        private String[] badgeDefault1Images;
        private String[] badgeDefault2Images;
        private String[] icons = null;
        private String[] topBgRes;
        private String[] bottomBgRes;
        private Bitmap topFrameBgImage;
        private Bitmap bottomFrameBgImage;

        private Bitmap selfPhoto = null;
        private List<String> checkInRefIds = new ArrayList<String>();
        
        public LoadingTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay stays visible until onPostExecute has built the views.
            mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            mBadgeAwardImages = getResources().getStringArray(R.array.badge_icons);
            badgeDefault1Images = getResources().getStringArray(R.array.badge_default1_icons);
            badgeDefault2Images = getResources().getStringArray(R.array.badge_default2_icons);
            topBgRes = getResources().getStringArray(R.array.passport_top_bg);
            bottomBgRes = getResources().getStringArray(R.array.passport_bottom_bg);

            // Mode 0 uses the default1 icon set and any other mode uses default2.
            if(mMode == 0) {
                icons = badgeDefault1Images;
            } else {
                icons = badgeDefault2Images;
            }

            // The background arrays are indexed by mMode, so each one needs an entry for mode 1.
            topFrameBgImage = mImageLoader.getBitmap(topBgRes[mMode]);
            bottomFrameBgImage = mImageLoader.getBitmap(bottomBgRes[mMode]);
            // Award image i is stored under Badge.COLUMNS[i], so badge_icons and COLUMNS must list
            // the awards in the same order.
            for (int i = 0; i < mBadgeAwardImages.length; i++) {
                mBadgeAwardImageMaps.put(Badge.COLUMNS[i], mImageLoader.getBitmap(mBadgeAwardImages[i]));
            }
            // Default icons are keyed by their own names; onPostExecute looks up icons[i] for each
            // award i not yet earned.
            for (int i = 0; i < icons.length; i++) {
                mBadgeImageMaps.put(icons[i], mImageLoader.getBitmap(icons[i]));
            }
            if (!StringUtils.isEmpty(Prefs.getSelfPhotoPath())) {
                String selfPhotoPath = Prefs.getSelfPhotoPath();
                selfPhoto = mImageLoader.getBitmap(selfPhotoPath);
            }
            UserDataProvider userDataProvider = UserDataProvider.getInstance(mCtx);
            List<CheckIn> checkIns = userDataProvider.fetchAllCheckIns();

            LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
            mCheckPoints = provider.fetchAllCheckPoints();

            // Check-ins are matched to check points by comparing each refId with the point's id as
            // a string.
            for (CheckIn ci : checkIns) {
                checkInRefIds.add(ci.getRefId());
            }
            
            int sizeN = 0;
            int sizeM = 0;
            int sizeS = 0;
            int sizeE = 0;
            
            int hasCheckInN = 0;
            int hasCheckInM = 0;
            int hasCheckInS = 0;
            int hasCheckInE = 0;

            // Besides counting, this loop loads each point's style icon for the current mode and
            // its badge icon, so the grid can show either state.
            for (CheckPoint cp : mCheckPoints) {
                if(mMode == 0) {
                    mBadgeImageMaps.put(cp.getStyle1Icon(), mImageLoader.getBitmap(cp.getStyle1Icon()));
                } else {
                    mBadgeImageMaps.put(cp.getStyle2Icon(), mImageLoader.getBitmap(cp.getStyle2Icon()));
                }
                mBadgeImageMaps.put(cp.getBadgeIcon(), mImageLoader.getBitmap(cp.getBadgeIcon()));
                // Uses the same region counting and earned rule as AddCheckInTask.
                if (cp.getIntroId().startsWith(Badge.N)) {
                    sizeN++;
                    hasCheckInN += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
                if (cp.getIntroId().startsWith(Badge.M)) {
                    sizeM++;
                    hasCheckInM += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
                if (cp.getIntroId().startsWith(Badge.S)) {
                    sizeS++;
                    hasCheckInS += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
                if (cp.getIntroId().startsWith(Badge.E)) {
                    sizeE++;
                    hasCheckInE += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
                }
            }
            mBadgeAwardStateMaps.put(Badge.NORTH, sizeN == hasCheckInN);
            mBadgeAwardStateMaps.put(Badge.MIDDLE, sizeM == hasCheckInM);
            mBadgeAwardStateMaps.put(Badge.SOUTH, sizeS == hasCheckInS);
            mBadgeAwardStateMaps.put(Badge.EAST, sizeE == hasCheckInE);
            mBadgeAwardStateMaps.put(Badge.ALL, checkInRefIds.size() == mCheckPoints.size());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The serial line is set only when Prefs holds a serial number; otherwise the
                // layout's own text stays.
                if(!TextUtils.isEmpty(Prefs.getSerialNumber())) {
                    mSerialNumber.setText("No:"
                            + Prefs.getSerialNumber());
                }

                mTopFrame.setBackgroundDrawable(new BitmapDrawable(getResources(), topFrameBgImage));
                mBottomFrame.setBackgroundDrawable(new BitmapDrawable(getResources(), bottomFrameBgImage));
                mCheckinBtn.setImageResource(R.drawable.ic_checkin);

                if (selfPhoto != null) {
                    mPhoto.setImageBitmap(selfPhoto);
                } else {
                    mPhoto.setImageResource(R.drawable.photo_stub);
                }
                
                params.weight = 1f;
                // Adds one award view per award state entry, in Badge.COLUMNS order. Earned awards
                // show the award image, and the others show the mode's default icon at the same
                // index.
                for(int i=0; i<mBadgeAwardStateMaps.size(); i++) {
                    ImageView badgeStub = new ImageView(mCtx);
                    Bitmap badge = mBadgeAwardStateMaps.get(Badge.COLUMNS[i]) ? mBadgeAwardImageMaps.get(Badge.COLUMNS[i]) : mBadgeImageMaps.get(icons[i]);
                    badgeStub.setImageBitmap(badge);
                    mBadgeAwardViewMaps.put(i, badgeStub);
                    mBadgeBar.addView(badgeStub, params);
                }
                
                // Check points are laid out in rows of WRAP_SIZE. For example, 12 points give
                // extra = 2 and count = 2 + 1 = 3 rows of 5, 5 and 2; with no points, count is 0
                // and no row is added.
                int TOTAL_SIZE = mCheckPoints.size();
                int WRAP_SIZE = 5;
                int extra = TOTAL_SIZE % WRAP_SIZE;
                int count = (TOTAL_SIZE / WRAP_SIZE) + (extra > 0 ? 1 : 0);
                
                for (int i = 0; i < count; i++) {
                    int startIndex = i * WRAP_SIZE;
                    int endIndex = startIndex + WRAP_SIZE;

                    // Each row is a new badge_row layout, inflated without a parent and added to
                    // mBadgeFrame once it is filled.
                    LinearLayout internalLayout = (LinearLayout) mInflater.inflate(R.layout.badge_row, null);
                    
                    // the last row may hold fewer than WRAP_SIZE badges
                    for (int j = 0; j < WRAP_SIZE && startIndex + j < TOTAL_SIZE; j++) {
                        CheckPoint cp = mCheckPoints.get((i * WRAP_SIZE) + j);
                        boolean hasCheckIn = checkInRefIds.contains(String.valueOf(cp.getId()));

                        ImageView badgeStub = new ImageView(mCtx);
                        CheckPoint cpStyle = mCheckPoints.get((i * WRAP_SIZE) +j);
                        String icon = null;
                        if(mMode == 0) {
                            icon = cpStyle.getStyle1Icon();
                        } else {
                            icon = cpStyle.getStyle2Icon();
                        }
                        // A checked-in point shows its badge icon, and any other point shows its
                        // style icon for the current mode.
                        Bitmap badge = hasCheckIn ? mBadgeImageMaps.get(cp.getBadgeIcon()) : mBadgeImageMaps.get(icon);
                        badgeStub.setImageBitmap(badge);
                        // Stored by id so AddCheckInTask can change this view after a later
                        // check-in.
                        mBadgeViewMaps.put(cp.getId(), badgeStub);
                        internalLayout.addView(badgeStub, params);
                    }

                    mBadgeFrame.addView(internalLayout);
                }
                
                //update texts
                updateViews(); 

                // The frames are revealed and the overlay hidden only if every step above
                // succeeded; an exception skips these steps and is only printed.
                mTopFrame.setVisibility(View.VISIBLE);
                mBottomFrame.setVisibility(View.VISIBLE);
                mProgressDialog.setVisibility(View.GONE);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Reads the passport fields from Prefs in the background and writes them on the UI thread. An
     * empty value leaves that view's current text unchanged.
     */
    private class UpdateViewTask extends AsyncTask<Void, Void, String> {
        private String name;
        private String country;
        private String start;
        private String end;
        
        @Override
        protected String doInBackground(Void... params) {
            name = Prefs.getPassportName();
            country = Prefs.getPassportCountry();
            start = Prefs.getPassportStartDate();
            end = Prefs.getPassportEndDate();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Black text for mode 0, white for any other mode.
                int fontColor = (mMode == 0) ? Color.BLACK : Color.WHITE;
                if (!StringUtils.isEmpty(name)) {
                    mName.setText(name);
                    mName.setTextColor(fontColor);
                }
                if (!StringUtils.isEmpty(country)) {
                    mCountry.setText(country);
                    mCountry.setTextColor(fontColor);
                }
                if (!StringUtils.isEmpty(start)) {
                    // Dates are stored as year/month/day separated by slashes, and the minus one
                    // and plus one on the month cancel out. Parsing to integers drops leading
                    // zeros, so a month of "05" shows as 5. A malformed value throws; the
                    // exception is printed and the remaining fields are left unset.
                    String[] startDate = start.split("/");
                    int startYear = Integer.valueOf(startDate[0]);
                    int startMonth = Integer.valueOf(startDate[1]) - 1;
                    int startDay = Integer.valueOf(startDate[2]);
                    mStartDate.setText(startYear + "." + String.valueOf(startMonth + 1) + "." + startDay);
                    mStartDate.setTextColor(fontColor);
                }
                if (!StringUtils.isEmpty(end)) {
                    // Parsed and shown the same way as the start date.
                    String[] endDate = end.split("/");
                    int endYear = Integer.valueOf(endDate[0]);
                    int endMonth = Integer.valueOf(endDate[1]) - 1;
                    int endDay = Integer.valueOf(endDate[2]);
                    mEndDate.setText(endYear + "." + String.valueOf(endMonth + 1) + "." + endDay);
                    mEndDate.setTextColor(fontColor);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
}
