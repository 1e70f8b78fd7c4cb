/*
 * Shows the points of interest that match the "keyword" extra of the launching intent, or every
 * point when no keyword is given. onCreate builds the list and title views, then updateViews
 * starts a LoadResultsTask. Its doInBackground runs loadResults, which fills mPois, mMenus,
 * mBackpackMap and mGiftMaps. Its onPostExecute then hands the lists to the adapter and writes the
 * count into the title. onPause cancels a running load and onResume starts a new one, so the lists
 * are rebuilt after each pause. A tapped row opens MapActivityGroup with the chosen point and,
 * when its number starts with "G", the gift cached for it.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class SearchResultActivity extends Activity {
    private static final String TAG = SearchResultActivity.class.getSimpleName();
    /**
     * The activity itself, used as the Context for the adapter, the title bar, the progress dialog
     * and the launch intents.
     */
    private Activity mCtx = this;
    /**
     * Set in onPause. onResume reloads only when it is set, so the first resume after onCreate
     * does not start a second load, and onPreExecute skips the dialog while it is set.
     */
    private boolean mPause;
    private TextView mEmptyText;
    private String mKeyword;
    private ListView mMenulist;
    private List<Menu> mMenus;
    private List<Poi> mPois;
    private ProgressDialog mProgressDialog;
    private MenuAdapter mAdapter;
    private Handler mHandler = new Handler();
    private TextView mTitleText;
    private Map<Poi, Boolean> mBackpackMap;
    private LoadResultsTask mLoadResultsTask;
    /**
     * Maps a "G" point number to its gift so the click listener can attach it without a database
     * call. It is created once and loadResults never clears it, so entries stay across reloads.
     */
    private Map<String, Gift> mGiftMaps = new HashMap<String, Gift>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPause = false;
        setContentView(R.layout.search_result);
        Bundle bundle = getIntent().getExtras();
        // Without the extra, mKeyword stays null and loadResults fetches all points.
        if ((bundle != null) && bundle.containsKey("keyword")) {
            mKeyword = bundle.getString("keyword");
        }
        buildViews();
        updateViews();
    }

    private void buildViews() {
        // prepare view object
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mMenulist = (ListView) findViewById(R.id.resultList);
        mAdapter = new MenuAdapter(mCtx);
        mAdapter.setRoundedIcon(true);
        mAdapter.enableFavorite(true);
        mMenulist.setAdapter(mAdapter);
        mMenulist.setOnItemClickListener(this.mOnItemClickListener);
        // prepare title bar
        View titleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, false);
        mTitleText = (TextView) titleBar.findViewById(R.id.title);
    }

    /**
     * Runs on the AsyncTask background thread, so it only queries the providers and assigns
     * fields; views are updated later in onPostExecute.
     */
    private void loadResults() {
        mBackpackMap = new HashMap<Poi, Boolean>();
        List<String> id = new ArrayList<String>();

        /* fetch poi list by database */
        mMenus = new ArrayList<Menu>();

        LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
        UserDataProvider searchHistoryProvider = UserDataProvider.getInstance(this.getApplicationContext());

        if (!StringUtils.isEmpty(mKeyword)) {
            // Name matches come first, and keyword matches are appended only when their id is not
            // already among them. For example, name gives A,B and keyword gives B,C, so the list
            // becomes A,B,C.
            mPois = provider.fetchPoisByName(mKeyword);
            List<Poi> pois = provider.fetchPoisByKeyword(mKeyword);

            for (Poi poi : mPois) {
                id.add(poi.getId());
            }

            for (Poi poi : pois) {
                if (!id.contains(poi.getId())) {
                    mPois.add(poi);
                }
            }
        } else {
            mPois = provider.fetchAllPois();
        }

        // Each Menu is added at the same index as its Poi, so a row position in the list view
        // indexes mPois directly in the click listener.
        for (Poi poi : mPois) {
            Menu menu = new Menu();
            menu.setTitle(poi.getTitle());
            menu.setType(0);
            menu.setIcon2(poi.getPhoto());
            mMenus.add(menu);

            if (poi.getNumber().startsWith("G")) {
                Gift gift = provider.fetchGiftByNumber(poi.getNumber());
                mGiftMaps.put(poi.getNumber(), gift);
            }
        }

        // The non-short-circuit | queries both providers. The keyword is saved to history only
        // when it is non-empty and found in neither the history nor the keyword store.
        boolean keywordExists = searchHistoryProvider.isHistoryExist(mKeyword) | provider
                .isKeywordExist(mKeyword);
        if (!StringUtils.isEmpty(mKeyword) && !keywordExists) {
            searchHistoryProvider.addSearchHistory(mKeyword);
        }

        // Records per point whether the backpack query, called with 0 and the point id, finds it;
        // the adapter receives this map together with the list.
        for (Poi poi : mPois) {
            if (searchHistoryProvider.isBackpackExists(0, poi.getId())) {
                mBackpackMap.put(poi, true);
            } else {
                mBackpackMap.put(poi, false);
            }
        }
    }

    /**
     * A fresh task is made on every call because an AsyncTask instance can be executed only once.
     */
    private void updateViews() {
        mLoadResultsTask = new LoadResultsTask(mCtx);
        mLoadResultsTask.execute((Void) null);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int location, long id) {
            // Posting to mHandler runs the launch on a later pass of the main looper instead of
            // inside the click callback.
            mHandler.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("from", mPois.get(location).getTitle());
                    intent.putExtra("poi", mPois.get(location));
                    // A "G" number also carries the gift looked up in loadResults, and an "H"
                    // number adds force_google_map; both go to MapActivityGroup, which receives
                    // PoiInfoActivity and POI_INFO_ID as extras.
                    if (mPois.get(location).getNumber().startsWith("G")) {
                        intent.putExtra("gift", mGiftMaps.get(mPois.get(location)
                                .getNumber()));
                    }
                    if (mPois.get(location).getNumber().startsWith("H")) {
                        intent.putExtra("force_google_map", true);
                    }
                    intent.putExtra("id", Global.POI_INFO_ID);
                    intent.putExtra("class", PoiInfoActivity.class);
                    intent.setClass(mCtx, MapActivityGroup.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                }
            });

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        this.mPause = true;
        this.onCancelRunningTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause reloads, since onCreate already started the first
        // load.
        if (this.mPause) {
            this.mPause = false;
            updateViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed so it is not left attached to the destroyed
        // activity.
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }
    }

    private void onCancelRunningTasks() {
        // Only a RUNNING task is cancelled. A cancelled task never reaches onPostExecute, so its
        // progress dialog is left showing until the reload on resume or onDestroy dismisses it.
        if ((mLoadResultsTask != null)
                && (mLoadResultsTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mLoadResultsTask.cancel(true);
            mLoadResultsTask = null;
        }
    }

    public class LoadResultsTask extends AsyncTask<Void, Void, String> {

        private Context ctx;

        public LoadResultsTask(Context ctx) {
            super();
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only while the activity is not paused. A dialog still showing,
            // such as one left by a cancelled task, is dismissed before the field points to the
            // new one.
            if (!mPause) {
                if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = new ProgressDialog(ctx);
                mProgressDialog.setMessage(getString(R.string.searching));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... none) {
            loadResults();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The title is the "all" string plus the count, for example 5 results give "...(5)".
            // With zero results the adapter is left unchanged and the empty text keeps its layout
            // visibility.
            mTitleText.setText(getString(R.string.all) + "(" + mPois.size() + ")");
            if (mPois.size() != 0) {
                mEmptyText.setVisibility(View.GONE);
                mAdapter.setPoiList(mPois, mBackpackMap);
                mAdapter.setEntries(mMenus);
            }

            // dismiss dialog
            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                mProgressDialog.dismiss();
            }
            super.onPostExecute(result);
        }
    }
}
