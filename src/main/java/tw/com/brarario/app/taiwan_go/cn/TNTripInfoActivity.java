/*
 * Shows a screen of recommended trips: a background task reads every TN_Trip row from the local
 * database, turns each into a numbered menu entry, and fills a list whose taps open that trip's
 * HTML page in HtmlViewerActivity. The optional "from" and "trip" intent extras supply the title
 * bar text, the share subject and the header icon. The menu key shows a custom popup instead of
 * the system options panel. Its share entry opens a chooser that either passes the subject and
 * body to another app or posts them to a Facebook feed dialog, authorizing first when no session
 * is valid. Pausing cancels the load and resuming restarts it.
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

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.TN_Trip;
import tw.com.brarario.app.taiwan_go.model.Trip;
import tw.com.brarario.app.ui.MyListView;
import tw.com.brarario.app.ui.PopupMenu;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class TNTripInfoActivity extends Activity {
	
	private static final String TAG = TNTripInfoActivity.class.getSimpleName();

	
	private MenuAdapter mAdapter;
	private Activity  mCtx = this;
	private BitmapResolver mImageLoader;
    private boolean    mPause = false;
    private String     mFrom;
    private Trip       mTrip;    
    private List<TN_Trip> mTrips;
    private Menu[]     mMenus;
    
    private TextView     mLogoText;
    private TextView     mTripText;
    private LinearLayout mLogoContainer;
    
    private Map<Integer, Boolean> mMenuOptions = new HashMap<Integer, Boolean>();
	private Map<Integer, String> mMenuTitles = new HashMap<Integer, String>();
	private Map<Integer, Drawable> mMenuIcons = new HashMap<Integer, Drawable>();
	private Facebook mFacebook; 
	private PopupMenu mPopupMenu;
	private PopupMenu.MenuBodyAdapter mMenuBodyAdapter;
	private SenderAdapter mSenderAdapter;
	private FBAuthorizeListener mFacebookAuthDialogListener;
	private RelativeLayout mLayout;
	private boolean mBuildMenu = false;
    private String mSubject;
    private String mBody;

    private MyListView mMenuList;
	private RelativeLayout mProgressDialog;
	private LoadListTask mLoadListTask;
	
	/**
	 * Keys for the four popup-menu functions; COLUMNS lists them in the same order as the title
	 * strings and icon ids built in buildViews, so index i of those arrays maps to key COLUMNS[i].
	 */
	private interface FUNC{
		final static int CALL        = 0;
		final static int ADD_TO_CONTACT = 1;
		final static int OTHER_PRODUCTS    = 2;
		final static int RECOMMEND_TO_FRIENDS = 3;
		final static int[] COLUMNS = createColumns();
		
		static int [] createColumns(){
			int[] columns = new int[4];
			int index = 0;
			columns[index++] = CALL;
			columns[index++] = ADD_TO_CONTACT;
			columns[index++] = OTHER_PRODUCTS;	
			columns[index++] = RECOMMEND_TO_FRIENDS;
			return columns;
		}
	}


    
	/**
	 * Localized titles of the popup-menu functions, indexed like FUNC.COLUMNS and passed unchanged
	 * as the entry names in buildMenu.
	 */
	private String[] mFUNC;
    
    
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tn_trip_info);

        // Both extras are optional: without "from" the title bar keeps its default text and
        // mSubject stays null, and without "trip" no header icon is loaded.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
        	if (extras.containsKey("from")){
        		mFrom = extras.getString("from");
        	}
        	if (extras.containsKey("trip")){
        		mTrip = (Trip)extras.get("trip");
        	}
        	
        }
		
		// buildViews must run first, because the load task started by updateViews shows
		// mProgressDialog and later writes into the text views found there.
		buildViews();
        updateViews();
	}
	
	private void buildViews() {
		mImageLoader = BitmapResolver.getInstance(mCtx);
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		
		mFUNC= new String[] {
		        getString(R.string.call),
		        getString(R.string.add_to_contact),
		        getString(R.string.other_products),
		        getString(R.string.recommend_to_friends)
		};
		
		Integer[] icons  = new Integer[] {
		        R.drawable.menu_call_button,
		        R.drawable.menu_add_contact_button,
		        R.drawable.menu_others_button,
		        R.drawable.menu_share_button
		};
		
		// Stores option flag, title and icon for a function under the same key so they stay
		// together; every function starts enabled.
		for (int i=0; i<mFUNC.length; i++){
             mMenuOptions.put(FUNC.COLUMNS[i], true);			
             mMenuTitles.put(FUNC.COLUMNS[i], mFUNC[i]);
             mMenuIcons.put(FUNC.COLUMNS[i], getResources().getDrawable(icons[i].intValue()));
		}
		
		
        mLayout = (RelativeLayout) findViewById(R.id.trip_info);
        mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);
       

        TextView title = (TextView) LayoutHelper.getInnerTitleBar(
        		mCtx,
        		true, 
        		false, 
        		true).findViewById(R.id.title);

        if(!StringUtils.isEmpty(mFrom)){
        	title.setText(mFrom);
        	// The caller's title doubles as the subject of a recommendation.
        	mSubject = mFrom;
        }
        
        mLogoContainer = (LinearLayout) findViewById(R.id.logoContainer);
        
        // Body text for every share, sent to other apps and used as the Facebook feed description.
        mBody = getString(R.string.PROMPT_URL); 
	    
        mLogoText    = (TextView) findViewById(R.id.logo_text);
        mTripText    = (TextView) findViewById(R.id.trip_text);
	}
	
	private void updateViews(){
        mLoadListTask = new LoadListTask();
        mLoadListTask.execute(new Void[]{(Void)null});
	}
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		menu.clear();
		// A single placeholder item with a transparent icon keeps the options menu non-empty, so
		// the system still reaches onMenuOpened, where the custom popup is shown.
		menu.add("").setIcon(android.R.color.transparent);
		buildMenu();
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, android.view.Menu menu) {
		if (mPopupMenu != null && !mPopupMenu.isShowing())
			mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
		// Returning false keeps the system options panel from opening, so only the popup appears.
		return false;
	}

	private void buildMenu(){
		String[] menu_name     = mFUNC;
		List<Drawable> menu_drawable = new ArrayList<Drawable>();

		// Only enabled functions get an icon; since buildViews enables all four, the icon list
		// lines up one for one with the four names.
		for (int i=0; i<FUNC.COLUMNS.length; i++){
			if (mMenuOptions.get(FUNC.COLUMNS[i]).booleanValue() == true){
    		    menu_drawable.add(mMenuIcons.get(Integer.valueOf(FUNC.COLUMNS[i])));    			
    		}
		}   	   	
		
		
    	if (mMenuBodyAdapter == null){
    		mMenuBodyAdapter = new PopupMenu.MenuBodyAdapter(mCtx);
    	}
        mMenuBodyAdapter.setEntries(menu_name, menu_drawable);
    	
        
        // The popup is created once and reused; it is shown here on first build, and later
        // openings go through onMenuOpened or the key listener.
        if (mPopupMenu == null){
        	mPopupMenu=new PopupMenu(mCtx, mOnMenuClickListener, mMenuBodyAdapter, Color.TRANSPARENT, R.style.PopupAnimation);
        	mPopupMenu.getContentView().setOnKeyListener(mOnKeyListener);
        	mPopupMenu.getContentView().setFocusableInTouchMode(true);
        	mPopupMenu.setFocusable(true);
        	
        	mPopupMenu.update();
        	
        	mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
        }
		// Marks that the popup was just built and shown, so the key listener skips its next
		// show-or-hide toggle and only clears the flag.
		mBuildMenu = true;
	}

	public void recommendToFriends(){
		if (mSenderAdapter == null){
			mSenderAdapter = new SenderAdapter(mCtx);
		}
		
		new AlertDialog.Builder(mCtx)
		.setTitle(R.string.recommend_to_friends)
		.setCancelable(true)
		.setSingleChoiceItems(
				mSenderAdapter, 
				-1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo launchable = (ResolveInfo)mSenderAdapter.getItem(which);
						// An entry whose activity name is in SenderAdapter.FILTER_SET goes through
						// the Facebook SDK; any other entry is handed to the adapter together with
						// the subject and body.
						if (SenderAdapter.FILTER_SET.contains(launchable.activityInfo.name)){
                            shareToFacebook();							
						}else{
							mSenderAdapter.onItemClicked(which, mSubject, mBody);
						}
						dialog.dismiss();
					}
				}
		)
		.show();
	}
	
	private void shareToFacebook() {
    	// Without a valid session, authorization runs first and FBAuthorizeListener.onComplete
    	// calls this method again, which then takes the posting branch.
    	if (!mFacebook.isSessionValid()) {
    		if (mFacebookAuthDialogListener == null){
    			mFacebookAuthDialogListener = new FBAuthorizeListener();	
    		}
            mFacebook.authorize(mCtx, new String[] { "publish_stream" , "read_stream"}, mFacebookAuthDialogListener);    		
    	}else{
    		new Thread(new Runnable() {
				@Override
				public void run() {
		            // The SDK dialog call is made on a worker thread, so that thread gets its own
		            // Looper. loop() then keeps the thread running to serve it, until
		            // FbPostDialogListener quits it when the dialog ends.
		            Looper.prepare();

		            Bundle param = new Bundle();
		            param.putString("name", mSubject);
		            param.putString("description", mBody);					
		            mFacebook.dialog(mCtx, "feed", param, new FbPostDialogListener());
		            
		            Looper.loop();
				}
    		}).start();
    	}        	           	
	}
	
    
    /**
     * Popup entries are matched by their displayed title; only the recommend-to-friends title
     * starts an action here.
     */
    private AdapterView.OnItemClickListener mOnMenuClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        	PopupMenu.MenuBodyAdapter adapater = (PopupMenu.MenuBodyAdapter) arg0.getAdapter();
        	String item = adapater.getItem(position).toString();
        	
        	if (item.equals(getString(R.string.recommend_to_friends))){
        		recommendToFriends();
        	}
        }
    };

	
    private View.OnKeyListener mOnKeyListener  = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	boolean ret=false;			

	        // Handles the menu key while the popup has focus: right after buildMenu the flag is
	        // true, so this event only resets it; on later presses the popup toggles between shown
	        // and dismissed. Other keys are left unhandled.
	        if (keyCode == KeyEvent.KEYCODE_MENU){    			
	            if (mPopupMenu != null && !mBuildMenu){
	            	if (mPopupMenu.isShowing()){
	            		mPopupMenu.dismiss();
	            	}else{
	            		mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
	            	}
	            }
	        	mBuildMenu = false;
	            ret=true;
	        }
			return ret;
		}
	};	
    
	
	
// listener -------------------------------------------------------------------------------
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
    	    // A position indexes both mMenus and mTrips, since mMenus is built by walking mTrips
    	    // in order; position 2, for example, opens the third trip's path with its name as the
    	    // viewer title.
    	    String subtitle = mMenus[position].getTitle();

        	Intent intent = new Intent();
        	intent.putExtra("from", subtitle);
        	intent.putExtra("html", mTrips.get(position).getPath());
        	intent.setClass(mCtx, HtmlViewerActivity.class);
        	startActivity(intent);
        	overridePendingTransition(R.anim.fade, R.anim.hold);
        }
    };
    
    /**
     * Loads trips off the UI thread and builds the list in onPostExecute; the progress overlay is
     * visible only while the task runs.
     */
    private class LoadListTask extends AsyncTask<Void, Void, String> {
    	private StringBuilder trip = new StringBuilder();
        private StringBuilder logo = new StringBuilder();
        private Drawable drawable;
       
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
        }
    	
        @Override
        protected String doInBackground(Void... params) {
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			mTrips = provider.fetchAllTN_Trips();
			
			// With no trips mMenus keeps its previous value (null on the first load), and
			// onPostExecute then leaves the adapter without entries.
			if (mTrips.size()>0){
				mMenus = new Menu[mTrips.size()];
				int count = 0;
				String PNG     = ".png";
				// The count<9 test switches to plain numbering at the tenth trip: count 8 yields
				// ic_09.png and count 9 yields ic_10.png.
				for (TN_Trip trip : mTrips){
					// icons are numbered with two digits: ic_01.png, ic_02.png, ...
					String icon = count<9 ? ("ic_0" + (count+1) + PNG): ("ic_" + (count+1) +PNG);
					mMenus[count] = new Menu();
					mMenus[count].setTitle(trip.getName());
					mMenus[count].setType(4);					
					mMenus[count].setIcon(icon);					
					count++;
				}
			}
			
			// The header icon is fetched here, on the background thread, only when a trip with a
			// non-empty icon name was passed in; otherwise drawable stays null and the logo text
			// shows no icon.
			if (mTrip != null && !StringUtils.isEmpty(mTrip.getIcon())){
				drawable = new BitmapDrawable(mImageLoader.getBitmap(mTrip.getIcon()));
			}

			// Heading text is the recommended_trip string followed by a full-width colon.
			trip.append(getString(R.string.recommended_trip)).append("︰");

			return null;
		}
        
        @Override
        protected void onPostExecute(String result) {
      
        	mLogoText.setText(logo.toString());
        	mTripText.setText(trip.toString());
        	
        	mLogoText.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
        	
    		// The adapter is recreated on every load, so a reload after resume replaces the
    		// previous entries.
    		mMenuList = (MyListView)findViewById(R.id.list);	
    	    mAdapter = new MenuAdapter(mCtx);
    	    mAdapter.setRoundedIcon(true);
    	    mAdapter.enableNextIndicator(true);
            if (mMenus != null){
            	mAdapter.setEntries(mMenus);
            }
    	    mAdapter.setFontColor(Color.BLACK);
    	    mMenuList.setAdapter(mAdapter);
    	    mMenuList.setOnItemClickListener(mOnItemClickListener);

        	
        	mProgressDialog.setVisibility(View.GONE);
        	mLogoContainer.requestFocus();
        	super.onPostExecute(result);
        	
        }
        
    }

    

	
    /**
     * Cancel and success show a short toast, while both error callbacks only print the stack trace
     * before quitting the loop.
     */
    public class FbPostDialogListener implements Facebook.DialogListener{
		@Override
		public void onCancel() {
			Toast.makeText(
					mCtx, 
					R.string.share_cancel,
					Toast.LENGTH_SHORT
			).show();
			Looper.myLooper().quit();
		}

		@Override
		public void onComplete(Bundle arg0) {
			Toast.makeText(
					mCtx, 
					R.string.shared_to_facebook, 
					Toast.LENGTH_SHORT
			).show();  				
			Looper.myLooper().quit();
		}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
			Looper.myLooper().quit();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
			Looper.myLooper().quit();
		}

    }	


    /**
     * On success the share is retried with the new session, a Facebook error shows a login-error
     * toast, and cancel or a dialog error does nothing.
     */
    public class FBAuthorizeListener implements Facebook.DialogListener{
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Bundle arg0) {
			shareToFacebook();
		}

		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onFacebookError(FacebookError e) {
	        try{
	        	Toast.makeText(mCtx, R.string.login_error, Toast.LENGTH_SHORT).show();
	        } catch (Exception e1) {
	        	e.printStackTrace();
	        }		 	
		}
    }
    

	
	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK callback is forwarded only once shareToFacebook has created the authorize
		// listener, that is, after an authorization was started from this screen.
		if (mFacebookAuthDialogListener  != null) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	  	
    @Override
    protected void onPause() {
        super.onPause();
        // Set before cancelling so onResume knows to reload.
        mPause = true;
        onCancelRunningTasks();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only after a pause, so the first onResume after onCreate does not start a second
        // load next to the one onCreate began.
        if (mPause){
            mPause   = false;            
        	updateViews();    	    
        } 
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void onCancelRunningTasks(){
        // Only a task still running is cancelled; a cancelled AsyncTask skips onPostExecute, so
        // the progress overlay stays up until the reload on resume hides it.
        if (mLoadListTask != null && mLoadListTask.getStatus() == AsyncTask.Status.RUNNING){
    		mLoadListTask.cancel(true);
    		mLoadListTask = null;
    	}    
    }
}
