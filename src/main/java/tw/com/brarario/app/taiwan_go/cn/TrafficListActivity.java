/*
 * Shows traffic entries whose ids arrive in the "traffic_list" int-array extra: a background task
 * fetches each entry from the local database and builds one menu row per entry, and a tap opens
 * that entry's HTML page in HtmlViewerActivity under its name. The "from" extra, when non-empty,
 * becomes the title bar text. Pausing cancels a running load and resuming starts a fresh one.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.TrafficInfo;
import tw.com.brarario.app.utils.LayoutHelper;

public class TrafficListActivity extends Activity {
	private static final  String          TAG = TrafficListActivity.class.getSimpleName();
	   
    private LoadResultsTask mLoadResultsTask;
    private Activity mCtx = this;   
    private boolean  mPause = false;
    private Handler       mHandler = new Handler(); 

    private ListView mMenulist;
    private MenuAdapter mAdapter;
    private String mFrom;
    /**
     * Ids of the traffic entries to show, in display order.
     */
    private int[] mTrafficList;
    /**
     * Written on the background thread by loadResults and read on the UI thread by the task and
     * the click handler.
     */
    private volatile List<TrafficInfo> mTrafficInfo;
    private volatile List<Menu> mMenus;

    private TextView mEmptyText;
    private RelativeLayout mProgressDialog;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.traffic_list);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("from")){
            	mFrom = extras.getString("from");
            }
           	if (extras.containsKey("traffic_list")){
            	mTrafficList = extras.getIntArray("traffic_list");
            }
        }

		// The adapter and list are wired before the load starts, so onPostExecute only has to set
		// entries.
		buildViews();
        updateViews();
	}

	private void buildViews() {

		mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);
		
		mEmptyText   = (TextView) findViewById(android.R.id.empty);
        mMenulist = (ListView) findViewById(R.id.resultList);	
	    mAdapter = new MenuAdapter(mCtx);
	    mAdapter.enableNextIndicator(true);
	    mMenulist.setAdapter(mAdapter);
        mMenulist.setOnItemClickListener(mOnItemClickListener);

        TextView title = (TextView) LayoutHelper.getInnerTitleBar(
        		mCtx,
				true, 
				false, 
				false).findViewById(R.id.title);

		if(!TextUtils.isEmpty(mFrom)){
			title.setText(mFrom);
		}
		
	}
	
	/**
	 * Runs on the background thread. mTrafficInfo keeps the order of mTrafficList, and mMenus
	 * keeps the order of mTrafficInfo, so a list position maps straight to both. Both lists are
	 * filled before they are set, so a click during a reload reads whole lists.
	 */
	private void loadResults(){
		LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
		List<TrafficInfo> trafficInfo =  new ArrayList<TrafficInfo>();
		for (int i : mTrafficList){
			trafficInfo.add(provider.fetchTrafficInfoById(i));
		}

		List<Menu> menus = new ArrayList<Menu>();
		Menu menu;
		for (TrafficInfo t: trafficInfo){
			menu = new Menu();
			menu.setTitle(t.getName());
			menu.setIcon2(t.getIcon());
			menu.setType(4);
			menus.add(menu);
		}		
		mTrafficInfo = trafficInfo;
		mMenus = menus;
	}
	
	private void updateViews() {
        mLoadResultsTask = new LoadResultsTask();
        mLoadResultsTask.execute(new Void[]{(Void)null});
    	
	}    
	
	
// listener ---------------------------------------------------------------------------------------	
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        	final int location = position;
			// The Runnable goes to the Handler created with the activity, so it runs on the UI
			// thread after this click returns and reads mTrafficInfo at that moment; position 0
			// opens the entry for the first id in the extra.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("from", mTrafficInfo.get(location).getName());
					intent.putExtra("html", mTrafficInfo.get(location).getPath());
					intent.setClass(mCtx, HtmlViewerActivity.class);
	        	    startActivity(intent);
	        	    overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			});		
        }      
    };    


	
// util ---------------------------------------------------------------------------------------	
	public class LoadResultsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
        }

		@Override
		protected String doInBackground(Void... params) {		
			loadResults();
			return null;
        }
		
        @Override
        protected void onPostExecute(String result) {     
        	// With no entries the empty text stays visible and the adapter keeps whatever it held
        	// before.
        	if (mTrafficInfo.size() != 0){
                mEmptyText.setVisibility(View.GONE);
                mAdapter.setEntries(mMenus);
            }
			mProgressDialog.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

        
	}
	
	
// life cycle ----------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
    	// Flag read by onResume to decide on a reload.
    	mPause   = true;       	
        onCancelRunningTasks();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume after a pause reloads, so the first onResume does not repeat the load
        // started in onCreate.
        if (mPause){
        	mPause = false;
        	updateViews();
        }        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
        
    private void onCancelRunningTasks(){
    	// Only a running task is cancelled; since onPostExecute is skipped for a cancelled task,
    	// the progress overlay is left visible until the next load finishes.
    	if (mLoadResultsTask != null && mLoadResultsTask.getStatus() == AsyncTask.Status.RUNNING){
    		mLoadResultsTask.cancel(true);
    		mLoadResultsTask   = null;
    	}
    }
}
