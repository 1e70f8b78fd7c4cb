/*
 * Shows the user's backpack as a list of points of interest and opens a point's detail screen when
 * a row is tapped. onCreate reads an optional "from" extra for the title, wires MyBackpackAdapter
 * to the list and starts FetchBackpackTask. The task shows the progress layout, runs
 * refreshBackpack off the UI thread to fill mPois, mBackpackMap and mGiftMaps from
 * UserDataProvider and LocalProvider, then hands the results to the adapter. onPause cancels a
 * running fetch, and onResume fetches again only after a pause.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Global;
import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.Gift;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class MyBackpackActivity extends Activity{

    private final static String TAG = MyBackpackActivity.class.getSimpleName();
    
    private MyBackpackAdapter mAdapter;
    private Handler mHandler = new Handler();
    private RelativeLayout mProgressDialog;
    private ListView mListView;
    private TextView mEmptyText;
    private String mFrom;
    
    private FetchBackpackTask mFetchBackpackTask;
    
    private Activity mCtx = this;
    /**
     * Set in onPause and checked in onResume, so the first onResume after onCreate does not start
     * a second fetch, while every later resume reloads the list.
     */
    private boolean mPause = false;

    /**
     * Filled by refreshBackpack on the background thread. The adapter copies it in setBackpacks,
     * so clearing it on the next refresh does not empty the visible rows.
     */
    private List<Poi> mPois = new ArrayList<Poi>();
    private Map<Poi, Boolean> mBackpackMap;
    /**
     * Keyed by the point's number. Entries are added in refreshBackpack and read by the click
     * handler to attach a gift to the launch intent.
     */
    private Map<String, Gift> mGiftMaps = new HashMap<String, Gift>(); 
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_backpack);
        
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("from"))
                mFrom = bundle.getString("from");
        }
        
        buildViews();
        updateViews();
    }
    
    private void buildViews() {
        mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);
        mListView = (ListView) findViewById(R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);

        
        mAdapter = new MyBackpackAdapter(mCtx);
        mAdapter.setRoundedIcon(true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        
        View titleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
        TextView title = (TextView) titleBar.findViewById(R.id.title);
        if (!StringUtils.isEmpty(mFrom))
            title.setText(mFrom);
    }

    private void updateViews() {
        mFetchBackpackTask = new FetchBackpackTask();
        // Passes a single null Void. doInBackground ignores its parameters.
        mFetchBackpackTask.execute(new Void[] {null});
    }

    private void refreshBackpack() {
        // A new map is built on each refresh, so the map the adapter is drawing from is not
        // changed while this runs. The adapter switches to the new map in setBackpacks.
        mBackpackMap = new HashMap<Poi, Boolean>();

        UserDataProvider userDataProvider = UserDataProvider
                .getInstance(getApplicationContext());
        // Backpack type 0 returns point id strings. The same type is used in the isBackpackExists
        // check below.
        List<String> backpacks = userDataProvider
                .fetchBackpacksByType(0);

        LocalProvider localProvider = LocalProvider.getInstance(Prefs
                .getDbPath());

        // Cleared before filling so that repeated refreshes on resume do not append the same
        // points again.
        mPois.clear();
        for (String poiId : backpacks) {
            Poi poi = localProvider.fetchPoiByPoiId(poiId);
            mPois.add(poi);
            // Only numbers beginning with "G" get a gift lookup by that same number. For example,
            // a point numbered "G12" caches its gift under the key "G12".
            if (poi.getNumber().startsWith("G")){
                Gift gift = localProvider.fetchGiftByNumber(poi.getNumber());
                mGiftMaps.put(poi.getNumber(), gift);
            }
        }

        // Second pass: each loaded point is checked against backpack type 0 and stored as true or
        // false. The adapter uses this to choose the on or off backpack icon.
        for (Poi poi : mPois) {
            if (userDataProvider.isBackpackExists(0, poi
                    .getId()))
                mBackpackMap.put(poi, true);
            else
                mBackpackMap.put(poi, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
        
        onCancelRunningTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPause) {
            mPause = false;

            updateViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void onCancelRunningTasks () {
        if (mFetchBackpackTask != null) {
            // Only a task in the RUNNING state is cancelled and dropped. A task in any other state
            // keeps its reference.
            if (mFetchBackpackTask.getStatus() == AsyncTask.Status.RUNNING) {
                mFetchBackpackTask.cancel(true);
                mFetchBackpackTask = null;
            }
        }
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The point is read from the adapter's own copy of the list at the tapped position.
            final MyBackpackAdapter adapter = (MyBackpackAdapter) parent.getAdapter();
            final Poi poi = (Poi) adapter.getItem(position);
            // Posted to the handler, so the activity starts after the click callback has returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("from", poi.getTitle());
                    intent.putExtra("poi", poi);
                    // The two prefix checks are independent. "G" attaches the cached gift, and "H"
                    // asks for the Google map.
                    if (poi.getNumber().startsWith("G")){
                        intent.putExtra("gift", mGiftMaps.get(poi.getNumber()));
                    }
                    if (poi.getNumber().startsWith("H")){
                        intent.putExtra("force_google_map", true);
                    }
                    // The launch goes through MapActivityGroup, which receives PoiInfoActivity's
                    // class and Global.POI_INFO_ID as extras instead of PoiInfoActivity being
                    // started directly.
                    intent.putExtra("id", Global.POI_INFO_ID);
                    intent.putExtra("class", PoiInfoActivity.class);
                    intent.setClass(mCtx, MapActivityGroup.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                }
            });
        }
    };

    private class FetchBackpackTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // All database work runs here, off the UI thread. The String result is always null and
            // unused.
            refreshBackpack();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // With no points the empty text is shown as well.
            mAdapter.setBackpacks(mPois, mBackpackMap);
            if (mPois.size() == 0) {
                mEmptyText.setText(R.string.empty);
                mEmptyText.setVisibility(View.VISIBLE);
            } else {
                mEmptyText.setVisibility(View.GONE);
            }

            // The progress layout is hidden only after the adapter has the new data.
            mProgressDialog.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    };
}
