/*
 * Shows the details of one trip passed in the launching intent. A background task reads the
 * distinct trip-info titles for the trip's area from the local database and builds the date,
 * location and period text, then fills the views and a list of those titles. Tapping a title opens
 * MapActivityGroup hosting TripListActivity, and the more-info button opens HtmlViewerActivity.
 * The options menu is replaced by a PopupMenu whose recommend entry offers sharing apps, with
 * Facebook entries sent through authorization and the feed dialog. Pausing cancels a running load,
 * and resuming after a pause starts a new one.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Global;
import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Trip;
import tw.com.brarario.app.ui.MyListView;
import tw.com.brarario.app.ui.PopupMenu;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.IOUtils;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class TripInfoActivity extends Activity {
	private static final String TAG = TripInfoActivity.class.getSimpleName();
	/**
	 * Aliases the activity itself, used as the Context inside anonymous listeners and inner
	 * classes.
	 */
	private Activity mCtx = this;
	/**
	 * Set in onPause so that onResume reloads only after a real pause, not on the first resume
	 * that follows onCreate's own load.
	 */
	private boolean mPause = false;
	private LoadListTask mLoadListTask;
	private Trip mTrip;
	private String mFrom;
	/**
	 * Assigned by LoadListTask only when the area query returns at least one title, so it stays
	 * null on a first load with no results.
	 */
	private Menu [] mMenus;
	private MenuAdapter mAdapter;
	private SenderAdapter mSenderAdapter;
	private MyListView mMenuList;
	private LinearLayout mDateContainer;
	private TextView mDateText, mTripText;
	private Button mMoreInfoBtn;
	private Facebook mFacebook;
	private FBAuthorizeListener mFacebookAuthDialogListener;
	private RelativeLayout mLayout, mProgressDialog;
	private String mSubject, mBody;
	private BitmapResolver mImageLoader;
	private PopupMenu mPopupMenu;
	private PopupMenu.MenuBodyAdapter mMenuBodyAdapter;
	private String[] mFUNC;
	/**
	 * The three maps are keyed by FUNC constants; buildViews enables every option, and buildMenu
	 * reads mMenuOptions to pick which icons to show.
	 */
	private Map<Integer, Boolean> mMenuOptions = new HashMap<Integer, Boolean>();
	private Map<Integer, String> mMenuTitles  = new HashMap<Integer, String>();
	private Map<Integer, Drawable> mMenuIcons = new HashMap<Integer, Drawable>();
	/**
	 * True right after buildMenu runs, so the popup's key listener skips its show/hide toggle for
	 * the next MENU event and then clears the flag.
	 */
	private boolean mBuildMenu = false;
	
    /**
     * Numbers the popup menu functions; COLUMNS gives the display order, and index i must match
     * mFUNC[i] and the icon array built in buildViews.
     */
    private interface FUNC {
    	int CALL = 0, ADD_TO_CONTACT = 1, OTHER_PRODUCTS = 2, RECOMMEND_TO_FRIENDS = 3;
    	int []COLUMNS = initColumns();
		static int[] initColumns() {
			int[] columns = new int[4];
			columns[0] = CALL; columns[1] = ADD_TO_CONTACT; columns[2] = OTHER_PRODUCTS; columns[3] = RECOMMEND_TO_FRIENDS; 
			return columns;
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.trip_info);        	
    	// Extras are optional, but LoadListTask calls mTrip.getArea() without a null check, so a
    	// "trip" extra is required in practice.
    	Bundle extras = getIntent().getExtras(); 
    	if (extras != null) {
    		if (extras.containsKey("from"))
    			mFrom = extras.getString("from");
    		if (extras.containsKey("trip"))
    			mTrip = (Trip) extras.get("trip");
    	}
    	// buildViews must run first because the load task's onPreExecute and onPostExecute use the
    	// views it looks up.
    	buildViews();
    	updateViews();
    }

    private void buildViews() {
    	mImageLoader = BitmapResolver.getInstance(mCtx);
		// 1. FB connect
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		
        // Labels are in FUNC order; the loop below pairs each one with its FUNC key and icon by
        // index, so all three arrays must keep the same length of four.
        mFUNC = new String[]{ getString(R.string.call),             
        		getString(R.string.add_to_contact),
        		getString(R.string.other_products),
        		getString(R.string.recommend_to_friends)};

        Integer []icons = {R.drawable.menu_call_button, R.drawable.menu_add_contact_button, R.drawable.menu_others_button, R.drawable.menu_share_button};

        for (int i = 0; i < mFUNC.length; ++i) {
        	mMenuOptions.put(FUNC.COLUMNS[i], true);
        	mMenuTitles.put(FUNC.COLUMNS[i], mFUNC[i]);
			mMenuIcons.put(FUNC.COLUMNS[i], getResources().getDrawable(icons[i]));
    	}   

    	mLayout = (RelativeLayout) findViewById(R.id.trip_info);   
    	mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);  	
    	LinearLayout titleBar = (LinearLayout) LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
    	TextView titleText = (TextView) titleBar.findViewById(R.id.title);
    	// Without a "from" extra the title keeps its layout text and mSubject stays null, so
    	// shares then carry a null subject.
    	if (!StringUtils.isEmpty(mFrom)) {
    		titleText.setText(mFrom);
    		mSubject = mFrom;
    	}
    	mDateContainer = (LinearLayout) findViewById(R.id.dateContainer);
    	mBody = getString(R.string.PROMPT_URL);
    	mDateText = (TextView) findViewById(R.id.date_text);
    	mTripText = (TextView) findViewById(R.id.trip_text);
    	mMoreInfoBtn = (Button) findViewById(R.id.moreInfoBtn);
	}	

    private void updateViews() {
    	mLoadListTask = new LoadListTask();
        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once.
        mLoadListTask.execute(new Void[] { null });
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// A single blank item with a transparent icon keeps the system menu non-empty so the
		// menu-open path runs, and buildMenu refreshes the popup entries on each preparation.
		menu.clear();
		menu.add("").setIcon(android.R.color.transparent);
		buildMenu();
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, android.view.Menu menu) {
		if (mPopupMenu != null && !mPopupMenu.isShowing())
			mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
		return false;
	}

    /**
     * All labels are passed, but only icons of enabled options; since buildViews enables all four,
     * both lists have four entries. The popup is created and shown on the first call only, and
     * later calls just refresh the adapter entries.
     */
    private void buildMenu() {
    	String[] menuName = mFUNC;
    	List<Drawable> icons = new ArrayList<Drawable>();
    	// collect icons of the enabled menu options
    	for (int i = 0; i < FUNC.COLUMNS.length; ++i) {
    		if (mMenuOptions.get(FUNC.COLUMNS[i]))
    			icons.add(mMenuIcons.get(FUNC.COLUMNS[i]));
    	}
    	if (mMenuBodyAdapter == null)
    		mMenuBodyAdapter = new PopupMenu.MenuBodyAdapter(mCtx);
    	mMenuBodyAdapter.setEntries(menuName, icons);
    	if (mPopupMenu == null) {
    		mPopupMenu = new PopupMenu(mCtx, mOnMenuClickListener, mMenuBodyAdapter, Color.TRANSPARENT, R.style.PopupAnimation);
    		// The focusable content view receives key events while the popup shows, so MENU
    		// presses go to mOnKeyListener.
    		mPopupMenu.getContentView().setOnKeyListener(mOnKeyListener);
    		mPopupMenu.getContentView().setFocusableInTouchMode(true);
    		mPopupMenu.setFocusable(true);
    		mPopupMenu.update();
    		mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
    	}
    	mBuildMenu = true;
    }

	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	boolean result = false;
	    	// MENU events are always consumed by returning true; other keys return false and pass
	    	// through.
	    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_MENU:
	        	if (mPopupMenu != null && !mBuildMenu) {
	        		if (mPopupMenu.isShowing())
	        			mPopupMenu.dismiss();
	        		else
	        			mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
	        	}
	        	mBuildMenu = false;
	        	result = true;
	    		break;
	    	}
	    	return result;
	    }		
	};	

    private AdapterView.OnItemClickListener mOnMenuClickListener =
        new AdapterView.OnItemClickListener() {
            // Entries are matched by label text, and only the recommend entry triggers an action
            // here.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	PopupMenu.MenuBodyAdapter adapater = (PopupMenu.MenuBodyAdapter) parent.getAdapter();
            	String item = adapater.getItem(position).toString();
            	if (item.equals(getString(R.string.recommend_to_friends))) {
        			recommendToFriends();
            	}
            }
        };

	/**
	 * The chooser starts with no item selected (-1). Entries whose activity name is in
	 * SenderAdapter.FILTER_SET take the Facebook path, the rest are handed to the adapter with
	 * subject and body, and the dialog is dismissed in both cases.
	 */
	public void recommendToFriends() {
		if (mSenderAdapter == null)
			mSenderAdapter = new SenderAdapter(mCtx);
		new AlertDialog.Builder(mCtx).
		setTitle(R.string.recommend_to_friends).
		setCancelable(true).
		setSingleChoiceItems(mSenderAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo launchable = (ResolveInfo)mSenderAdapter.getItem(which);
				if (SenderAdapter.FILTER_SET.contains(launchable.activityInfo.name)) {
					shareToFacebook();
				} else {						
					mSenderAdapter.onItemClicked(which, mSubject, mBody);
				}
				dialog.dismiss();
			}
		}).show();
	} 
	
    private void shareToFacebook() {
		// Without a valid session this starts authorization, and FBAuthorizeListener.onComplete
		// calls this method again, which then takes the posting branch.
		if (!mFacebook.isSessionValid()) {
			if (mFacebookAuthDialogListener == null)
				mFacebookAuthDialogListener = new FBAuthorizeListener();
			mFacebook.authorize(mCtx, new String[] { "publish_stream", "read_stream" },
					mFacebookAuthDialogListener);
		} else {
			new Thread(
					new Runnable() {
						@SuppressWarnings("deprecation")
						public void run() {
							// The feed dialog needs a Looper on the calling thread, so this worker
							// thread prepares one and then loops to dispatch the dialog's
							// messages until FbPostDialogListener quits it when the dialog ends.
							Looper.prepare();
							Bundle params = new Bundle();
							// The trip title becomes the post name and the PROMPT_URL string its
							// description.
							params.putString("name", mSubject);
							params.putString("description", mBody);
							mFacebook.dialog(mCtx, "feed", params,
									new FbPostDialogListener());
							Looper.loop();
						}
					}).start();
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The listener is created lazily in shareToFacebook, so results are forwarded to the
		// Facebook client only once an authorization has been started.
		if (mFacebookAuthDialogListener != null)
			mFacebook.authorizeCallback(requestCode, resultCode, data);
	}	
    
    /**
     * On success the share is retried; a Facebook error shows a toast, falling back to printing
     * the error if the toast throws; other errors and cancellation are ignored.
     */
    public class FBAuthorizeListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			shareToFacebook();
		}

		public void onFacebookError(FacebookError error) {
			try {
				Toast.makeText(mCtx, R.string.login_error,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				error.printStackTrace();
			}
		}

		public void onError(DialogError e) {
		}

		public void onCancel() {
		}
	}
    
    /**
     * Every callback quits Looper.myLooper(), which ends Looper.loop() in the share worker thread
     * so that thread can finish; success and cancel are toasted, and errors are only printed.
     */
    public class FbPostDialogListener implements Facebook.DialogListener  {
		public void onComplete(Bundle values) {
			Toast.makeText(mCtx, R.string.shared_to_facebook,
					Toast.LENGTH_SHORT).show();
			Looper.myLooper().quit();
		}

		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
			Looper.myLooper().quit();
		}

		public void onError(DialogError e) {
			e.printStackTrace();
			Looper.myLooper().quit();
		}

		public void onCancel() {
			Toast.makeText(mCtx, R.string.share_cancel,
					Toast.LENGTH_SHORT).show();
			Looper.myLooper().quit();
		}
	}
    
	/**
	 * The query and string building run off the main thread, while onPostExecute applies the
	 * results; the returned String is always null, and output travels through these fields and
	 * mMenus.
	 */
	private class LoadListTask extends AsyncTask<Void, Void, String > {
		private Drawable drawable;
		private StringBuilder date = new StringBuilder();
		private StringBuilder trip = new StringBuilder();
		protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			// Each distinct title becomes one Menu of type 3, in query order; for example, titles
			// A and B give a two-element mMenus.
			List<String> tripInfoTitles = provider.fetchTripInfosByAreaAndDistinctTitle(mTrip.getArea());
			if (tripInfoTitles.size() > 0) {
				mMenus = new Menu[tripInfoTitles.size()];
				int i = 0;
				for (String title: tripInfoTitles) {
					mMenus[i] = new Menu();
					mMenus[i].setTitle(title);
					mMenus[i].setType(3);
					i++;
				}	
			}
			// The icon bitmap is loaded only when the trip names one; otherwise drawable stays
			// null.
			if (!StringUtils.isEmpty(mTrip.getIcon()))
				drawable = new BitmapDrawable(mImageLoader.getBitmap(mTrip.getIcon()));
			// build date
			date.append(getString(R.string.depart_date)).append("︰ ")
				.append(mTrip.getDepartDate()).append("\n")
				.append(getString(R.string.depart_location)).append("︰ ")
				.append(mTrip.getDepartLocation()).append("\n")
				.append(getString(R.string.trip_period)).append("︰ ")
				.append(mTrip.getPeriod());
			// build trip
			trip.append(getString(R.string.trip_details)).append("︰");
			return null;
		}
		
		protected void onPostExecute(final String result) {
			mDateText.setText(date.toString());
			mTripText.setText(trip.toString());
			// A null drawable leaves the date text with no left icon.
			mDateText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	        // Menu List
	        mMenuList = (MyListView) findViewById(R.id.list);
	        // A new adapter is built on every load, so a reload after resume replaces the list
	        // contents.
	        mAdapter = new MenuAdapter(mCtx);
	        mAdapter.setRoundedIcon(true);
	        mAdapter.enableNextIndicator(true);
	        if (mMenus != null)
	        	mAdapter.setEntries(mMenus);
	        mAdapter.setFontColor(Color.BLACK);
	        mMenuList.setAdapter(mAdapter);     
	        mMenuList.setOnItemClickListener(mOnItemClickListener);
	        
	    	mMoreInfoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();              	
					intent.putExtra("from", mFrom);
					intent.setClass(mCtx, HtmlViewerActivity.class);
					// The online event page is used when a network is active, otherwise the
					// bundled HTML.
					if (IOUtils.isNetworkActive(getApplicationContext()))
						intent.putExtra("html", getString(R.string.EVENT_URL));
					else
						intent.putExtra("html", getString(R.string.EVENT_HTML));
	            	startActivity(intent);        		
	        		overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			});	 
	    	mProgressDialog.setVisibility(View.GONE);
	    	mDateContainer.requestFocus();
			super.onPostExecute(result);
		}  	
	}
	
    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	// The position indexes mMenus directly, relying on the adapter holding mMenus
                	// in the same order.
                	String selection = mMenus[position].getTitle();
                	Intent intent = new Intent();
                	intent.putExtra("from", selection);          	
                	intent.putExtra("trip", mTrip);
                	// The map group receives the selected title, the trip, the list id and the
                	// class to host.
                	intent.putExtra("id", Global.TRIP_LIST_ID); 
                	intent.putExtra("class", TripListActivity.class); 
                	intent.setClass(mCtx, MapActivityGroup.class);        		
                	startActivity(intent);        		
            		overridePendingTransition(R.anim.fade, R.anim.hold);
                }
            };  	

	@Override
    protected void onPause() {
		super.onPause();
		// Cancelling here means a load cut short by pausing is restarted by onResume.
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

	private void onCancelRunningTasks() {
		// Only a task in the RUNNING state is cancelled; cancel(true) may interrupt its worker,
		// and AsyncTask then skips onPostExecute for it.
		if (mLoadListTask != null && mLoadListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadListTask.cancel(true);
			mLoadListTask = null;
		}
	}	
}
