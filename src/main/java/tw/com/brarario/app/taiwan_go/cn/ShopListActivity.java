/*
 * Lists the shops of one area, taking the area and the title from the "area" and "from" intent
 * extras. LoadResultsTask shows an inline progress layout, runs loadResults on a background thread
 * to fetch the area's points and their backpack flags, then fills the adapter and hides the
 * layout. onPause cancels a running load and onResume starts a new one. A tapped row opens
 * MapActivityGroup with PoiInfoActivity, the chosen point and force_google_map set.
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
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class ShopListActivity extends Activity {
    private static final String TAG = ShopListActivity.class.getSimpleName();
    private Activity mCtx = this;
    private ListView mMenulist;
    private List<Poi> mPois;
    private List<Menu> mMenus;
    private String mFrom;
    private String mArea;
    private TextView mEmptyText;
    private Handler mHandler = new Handler();
    private MenuAdapter mAdapter;
    private Map<Poi, Boolean> mBackpackMap;
    private LoadResultsTask mLoadResultsTask;
    /**
     * This is a RelativeLayout from the shop_list layout that LoadResultsTask makes visible and
     * gone, not a dialog window, so onDestroy has nothing to dismiss.
     */
    private RelativeLayout mProgressDialog;
    private boolean mPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.shop_list);
        Bundle bundle = this.getIntent().getExtras();
        // Missing extras leave mFrom and mArea null. The title then keeps its layout text, and the
        // query receives a null area.
        if (bundle != null) {
            if (bundle.containsKey("from")) {
                mFrom = bundle.getString("from");
            }
            if (bundle.containsKey("area")) {
                mArea = bundle.getString("area");
            }
        }
        buildViews();
        updateViews();
    }

    private void buildViews() {
        mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mMenulist = (ListView) findViewById(R.id.resultList);
        mAdapter = new MenuAdapter(mCtx);
        mAdapter.setRoundedIcon(true);
        mAdapter.enableFavorite(true);
        mMenulist.setAdapter(mAdapter);
        mMenulist.setOnItemClickListener(this.mOnItemClickListener);
        // prepare title bar
        View titleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
        TextView textTitle = (TextView) titleBar.findViewById(R.id.title);
        // The title is replaced only by a non-empty "from" value.
        if (!StringUtils.isEmpty(mFrom)) {
            textTitle.setText(mFrom);
        }
    }

    /**
     * Runs on the task's background thread and only assigns fields; onPostExecute applies them to
     * the views.
     */
    private void loadResults() {
        mBackpackMap = new HashMap<Poi, Boolean>();
        LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
        // Fetches the points of mArea with "H" as the number argument. These are the points the
        // click listener always opens with force_google_map.
        mPois = provider.fetchPoisByAreaAndPoiNumber(mArea, "H");
        mMenus = new ArrayList<Menu>();

        // Menus are built in the same order as mPois, so a row position in the list view indexes
        // mPois in the click listener.
        for (Poi poi : mPois) {
            Menu menu = new Menu();
            menu.setTitle(poi.getTitle());
            menu.setType(0);
            menu.setIcon2(poi.getPhoto());
            mMenus.add(menu);
        }

        UserDataProvider userDataProvider = UserDataProvider.getInstance(this.getApplicationContext());
        // Each point gets a backpack flag from a query with 0 and its id, and the adapter receives
        // the flags with the list.
        for (Poi poi : mPois) {
            if (userDataProvider.isBackpackExists(0, poi.getId())) {
                mBackpackMap.put(poi, true);
            } else {
                mBackpackMap.put(poi, false);
            }
        }
    }

    /**
     * A new task is created each time because an AsyncTask can run only once.
     */
    private void updateViews() {
        mLoadResultsTask = new LoadResultsTask();
        mLoadResultsTask.execute((Void) null);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int location, long id) {
            mHandler.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("from", mPois.get(location).getTitle());
                    intent.putExtra("poi", mPois.get(location));
                    intent.putExtra("id", Global.POI_INFO_ID);
                    // The flag is set for every row here, unlike the search screen, which sets it
                    // only for "H" numbers.
                    intent.putExtra("force_google_map", true);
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
        mPause = true;
        onCancelRunningTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only after a pause; onCreate already started the first load.
        if (mPause) {
            mPause = false;
            updateViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onCancelRunningTasks() {
        if ((mLoadResultsTask != null)
                && (mLoadResultsTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mLoadResultsTask.cancel(true);
            mLoadResultsTask = null;
        }
    }

    public class LoadResultsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay is shown on the UI thread before the background query starts. A task
            // cancelled in onPause never reaches onPostExecute, so the overlay stays visible until
            // the reload on resume hides it.
            mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... none) {
            loadResults();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // With no points, the empty text stays visible and the adapter keeps its previous
            // entries.
            if (mPois.size() != 0) {
                mEmptyText.setVisibility(View.GONE);
                mAdapter.setPoiList(mPois, mBackpackMap);
                mAdapter.setEntries(mMenus);
            }
            mProgressDialog.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }
}
