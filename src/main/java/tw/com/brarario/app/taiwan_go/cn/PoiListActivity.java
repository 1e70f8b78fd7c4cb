/*
 * Shows the landmark points of interest for one area named in the launching intent, with the
 * area's photo, introduction and marquee line. onCreate reads the optional "from", "area" and
 * "photo" extras, builds the views, then starts a background task. That task reads the POIs and
 * area info from the local database and records which POIs are in the user's backpack;
 * onPostExecute then fills the adapter, description and marquee on the UI thread. Pausing cancels
 * a load that is still running, and resuming after a pause starts a fresh one. Tapping a row opens
 * the POI detail screen inside MapActivityGroup.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Global;
import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.AreaInfo;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.ImageViewLoader;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;
import tw.com.brarario.app.utils.Utils;

public class PoiListActivity extends Activity {
	
	private static final String TAG = PoiListActivity.class.getSimpleName();
	
	private String mPhoto;
	private String mFrom;
	private String mArea;
	private ImageViewLoader mImageLoader;
	private Activity mCtx = this;
	private ListView mMenuList;
	private MyBackpackAdapter mAdapter;
	private ImageView mPhotoView;
	private TextView mDescroptionText;
	private RelativeLayout mProgressDialog;
	private TextView mMarqueeText;
	private List<Poi> mPois;
	private LoadListTask mLoadListTask;
	private Map<Poi, Boolean> mBackpackMap;
	private boolean mPause = false;
	
	/**
	 * Reads the tapped Poi back from the list adapter and launches MapActivityGroup, passing the
	 * Poi, the detail class to show and its id as extras; the POI title becomes the next screen's
	 * "from" title.
	 */
	private OnItemClickListener mOnItemClickListener =  new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View convertView,
				int position, long id) {
			MyBackpackAdapter adapter = (MyBackpackAdapter) parent.getAdapter();
			Poi poi = (Poi) adapter.getItem(position);
			Intent intent = new Intent();
			intent.putExtra("from", poi.getTitle());
			intent.putExtra("poi", poi);
			intent.putExtra("id", Global.POI_INFO_ID);
			intent.putExtra("class",PoiInfoActivity.class);
			intent.setClass(mCtx, MapActivityGroup.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_list);
		Bundle extras = this.getIntent().getExtras();
		// Each extra is optional. A missing "area" leaves mArea null, so updateViews never starts
		// a load and the list stays empty.
		if(extras != null){
			if(extras.containsKey("from")){
				mFrom = extras.getString("from");
			}
			if(extras.containsKey("area")){
				mArea = extras.getString("area");
			}
			if(extras.containsKey("photo")){
				mPhoto = extras.getString("photo");
			}
		}
		buildViews();
		updateViews();
	}

	private void buildViews() {
		mImageLoader = new ImageViewLoader();
		mProgressDialog = (RelativeLayout)findViewById(R.id.progressDialog);
		View view = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
		TextView title = (TextView)view.findViewById(R.id.title);
		mMarqueeText = (TextView) findViewById(R.id.marquee_text);
		mMarqueeText.setBackgroundDrawable(new BitmapDrawable(
				Utils.getBitmapFromResouce(mCtx, R.drawable.ic_upper_title_bar)));
		mMarqueeText.setSelected(true);
		// Without a "from" extra the title keeps whatever text the inner title bar layout gives
		// it.
		if(!StringUtils.isEmpty(mFrom)){
			title.setText(mFrom);
		}
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mDescroptionText = (TextView) findViewById(R.id.description);
		mDescroptionText.setMovementMethod(new ScrollingMovementMethod()); 
		mMenuList= (ListView) findViewById(R.id.list);
		mAdapter = new MyBackpackAdapter(mCtx);
		mAdapter.setRoundedIcon(true);
		mMenuList.setAdapter(mAdapter);
		mMenuList.setOnItemClickListener(mOnItemClickListener);
	}
	
	private void updateViews(){
		if(!StringUtils.isEmpty(mArea)){
			mLoadListTask = new LoadListTask();
			// Passes a single null parameter, which doInBackground ignores.
			mLoadListTask.execute(new Void[] { null });
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The flag tells onResume to reload, because the cancel below may stop a load mid-run. The
		// first onResume after onCreate skips reloading since the flag is still false.
		mPause = true;
		onCancelRunningTasks();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mPause){
			mPause = false;
			updateViews();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdapter != null)
			mAdapter.clearCache();
	}
	
	private void onCancelRunningTasks(){
		if (mLoadListTask != null) {
			// Only a task still in RUNNING state is cancelled and dropped; updateViews always
			// creates a new task, so a finished one is never reused.
			if (mLoadListTask.getStatus() == AsyncTask.Status.RUNNING) {
				mLoadListTask.cancel(true);
				mLoadListTask = null;
			}
		}
	}
	
	private class LoadListTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Kept as a field so onPostExecute can read the marquee text fetched on the worker thread.
		 */
		private AreaInfo info;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// A fresh map is built on every load so the backpack flags match the newly fetched POI
			// list.
			mBackpackMap = new HashMap<Poi, Boolean>();
			LocalProvider localProvider = LocalProvider.getInstance(Prefs.getDbPath());
			mPois =  localProvider.fetchLandmarkPoisByArea(mArea);
			info = localProvider.fetchAreaInfoByArea(mArea); 
			UserDataProvider userDataProvider = UserDataProvider.getInstance(getApplicationContext());
			for (Poi poi : mPois) {
				// Every fetched POI gets an explicit true or false entry, so the adapter can look
				// up a flag for each row.
				if (userDataProvider.isBackpackExists(0, poi.getId()))
					mBackpackMap.put(poi, true);
				else
					mBackpackMap.put(poi, false);
			}
			if(info != null)
				return info.getIntroduction();
			// An empty string rather than null keeps result.trim() in onPostExecute from failing
			// when the area has no info row.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			mPhotoView.setTag(mPhoto);
			mImageLoader.showImage(mPhotoView, mPhoto);
			mAdapter.setBackpacks(mPois,mBackpackMap);
			mDescroptionText.setText(result.trim());
			// The padding puts blank space before and after the scrolling marquee text.
			String space = "     ";
			if(info != null)
				mMarqueeText.setText(space + info.getMarquee() + space);
			mProgressDialog.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

	}
}
