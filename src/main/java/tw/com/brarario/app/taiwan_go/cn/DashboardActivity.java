/*
 * Runs the app's home screen: a gallery of six cover images above a list whose rows change with
 * the selected cover, plus a popup menu that replaces the options menu. LoadingTask reads marquee
 * texts, landmark photos, trips, gifts and traffic data from LocalProvider in the background. From
 * these it builds one Menu array per cover, along with parallel lists that the click handler later
 * indexes by row position. Only after onPostExecute attaches the adapters does the gallery's
 * selection listener start swapping those arrays into MenuAdapter and setting the marquee text.
 * Tapping a row dispatches on the Menu's type code to open the matching activity; pausing cancels
 * an unfinished load and resuming restarts it.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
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
import tw.com.brarario.app.taiwan_go.model.Marquee;
import tw.com.brarario.app.taiwan_go.model.Menu;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.TrafficInfo;
import tw.com.brarario.app.taiwan_go.model.TrafficType;
import tw.com.brarario.app.taiwan_go.model.Trip;
import tw.com.brarario.app.ui.MyGallery;
import tw.com.brarario.app.ui.PopupMenu;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.Utils;

public class DashboardActivity extends Activity {
	
	@SuppressWarnings("unused")
	private static final String TAG = DashboardActivity.class.getSimpleName();
	
	/**
	 * Cover indexes after a gallery position is reduced modulo the six covers; each one picks
	 * which Menu array the list shows.
	 */
	@SuppressWarnings("unused")
	private static final int FUN_TAIWAN = 0;
	private static final int FUN_TRIP = 1;
	private static final int FUN_TRAFFIC = 2;
	private static final int FUN_SPOT = 3;
	private static final int FUN_GIFT = 4;
	private static final int FUN_BACKPACK = 5;
	
	/**
	 * Position of the about entry in the popup; buildMenu supplies only this one entry.
	 */
	private static final int ABOUT = 0;
	
	private Activity mCtx = this;
	/**
	 * Six cover drawables; their count is also the modulus the selection listener uses to map
	 * gallery positions back to a cover index and the FUN_ constants.
	 */
	private Integer[] mCoverIds = {
			R.drawable.ic_cover_0,
			R.drawable.ic_cover_1,
			R.drawable.ic_cover_2,
			R.drawable.ic_cover_3,
			R.drawable.ic_cover_4,
			R.drawable.ic_cover_5
	};
	private RelativeLayout mLayout;
	/**
	 * Marquee texts indexed by cover index, so every cover 0 to 5 can be shown only when the
	 * marquee table has at least six rows.
	 */
	private String mFunAreas[];
	private String mFunSpots[];
	private String mFunTaiwan[];
	private String mFunTaiwanAreas[];
	private String mFunTaiwanLandmarks[];
	/**
	 * Photo per landmark POI number, parallel to fun_taiwan_landmarks; an entry stays null when no
	 * POI matches. The click handler reads it by Taiwan row position, so the landmark array is
	 * expected to line up with fun_taiwan.
	 */
	private String mFunTaiwanPhotos[];
	private String mFunTaiwanIcons[];
	private String mFunSpotIcons[];
	private String mFunBackpack[];
	private String mFunBackpackIcons[];
	/**
	 * Holds only traffic types that have at least one TrafficInfo, in the order their rows are
	 * built, so a traffic row position indexes straight into this list.
	 */
	private List<TrafficType> mTrafficTypes = new ArrayList<TrafficType>();
	private Menu mFunTaiwanMenus[];
	private Menu mFunTripMenus[];
	private Menu mFunTrafficMenus[];
	private Menu mFunSpotMenus[];
	private Menu mFunGiftMenus[];
	private Menu mFunBackpackMenus[];
	private Map<TrafficType, List<TrafficInfo>> mTrafficMaps = new HashMap<TrafficType, List<TrafficInfo>>();
	private List<Trip> mTrips;
	/**
	 * Set by onPause so onResume can tell a return to the screen from the first resume after
	 * onCreate, which has already started a load.
	 */
	private boolean mPause = false;
	private LoadingTask mLoadingTask;
	private TextView mTitle;
	private Map<String, Poi> mGiftMaps = new HashMap<String, Poi>();
	private List<Gift> mGifts;
	
	private PopupMenu mPopupMenu;
	private PopupMenu.MenuBodyAdapter mMenuBodyAdapter;
	
	private MyGallery mGallery;
	private CoverAdapter mCoverAdapter;
	private MenuAdapter mMenuAdapter;
	private ListView mMenuList;
	
	/**
	 * True once onPostExecute has attached the adapters; cleared when a running load is cancelled
	 * so onResume starts a new one.
	 */
	private boolean isLoaded = false;
	/**
	 * Set each time buildMenu runs; the popup's key listener consumes one Menu-key event without
	 * toggling while it is set.
	 */
	private boolean mBuildMenu = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        
        buildViews();
    }
    
    private void buildViews() {
    	mLayout = (RelativeLayout) findViewById(R.id.dashboard);
		
		// Spot titles come from the same fun_taiwan array as the Taiwan titles, so a spot row
		// position lines up with fun_taiwan_areas the same way a Taiwan row does.
		mFunSpots = getResources().getStringArray(R.array.fun_taiwan);
		mFunSpotIcons = getResources().getStringArray(R.array.fun_spot_icons);
		mFunTaiwan = getResources().getStringArray(R.array.fun_taiwan);
		mFunTaiwanAreas = getResources().getStringArray(R.array.fun_taiwan_areas);
		mFunTaiwanLandmarks = getResources().getStringArray(R.array.fun_taiwan_landmarks);
		// Only allocated here; LoadingTask fills it.
		mFunTaiwanPhotos = new String[mFunTaiwanLandmarks.length];
		mFunTaiwanIcons = getResources().getStringArray(R.array.fun_taiwan_icons);
		mFunBackpack = getResources().getStringArray(R.array.fun_backpack);
		mFunBackpackIcons = getResources().getStringArray(R.array.fun_backpack_icons);
		
		// These two arrays are sized from resources here and filled by LoadingTask; the trip,
		// traffic, gift and spot arrays are allocated by the task itself.
		mFunTaiwanMenus = new Menu[mFunTaiwan.length];
		mFunBackpackMenus = new Menu[mFunBackpack.length];
		
		View titleBar = LayoutHelper.getMainTitleBar(mCtx, false, false, false, true);
		titleBar.setBackgroundDrawable(new BitmapDrawable(Utils.getBitmapFromResouce(mCtx, R.drawable.ic_upper_bar)));
    	
    	mTitle = (TextView) findViewById(R.id.marquee_text);
		mTitle.setBackgroundDrawable(new BitmapDrawable(Utils.getBitmapFromResouce(mCtx, R.drawable.ic_upper_title_bar)));
		// Selecting the TextView lets text with marquee ellipsizing scroll.
		mTitle.setSelected(true);
		
		mGallery = (MyGallery) findViewById(R.id.gallery);
		// The list stays empty until this task finishes, because the menus and the gallery adapter
		// exist only after it completes.
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				new AlertDialog.Builder(mCtx)
				.setMessage(R.string.exit_app)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						
					}
				})
				.show();
				result = true;
				break;
		}
		return result;
	}
    
    @Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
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
	 * Refreshes the popup's single about entry on every call. The popup is created, made focusable
	 * so its content view gets key events, and shown only on the first call. mBuildMenu is then
	 * set so the key listener does not at once toggle off the popup that was just shown.
	 */
	private void buildMenu() {
		final String[] menuName = {
				"about",
		};
		
		Drawable aboutImage = getResources().getDrawable(R.drawable.menu_about_button);
		
		final Drawable[] menuIcon = {
				aboutImage,
		};
		
		if (mMenuBodyAdapter == null)
			mMenuBodyAdapter = new PopupMenu.MenuBodyAdapter(mCtx);
		mMenuBodyAdapter.setEntries(menuName, menuIcon);
		
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(mCtx, mOnMenuClickListener, mMenuBodyAdapter, Color.TRANSPARENT, R.style.PopupAnimation);
			mPopupMenu.getContentView().setOnKeyListener(mOnKeyListener);
			mPopupMenu.getContentView().setFocusableInTouchMode(true);
			mPopupMenu.setFocusable(true);
			mPopupMenu.update();
			mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
		}
		
		mBuildMenu = true;
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mCoverAdapter != null)
    		mCoverAdapter.clearCache();
    	if (mMenuAdapter != null)
    		mMenuAdapter.clearCache();
    	new Thread(new Runnable() {
			@Override
			public void run() {
				LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
				UserDataProvider userDataProvider = UserDataProvider.getInstance(DashboardActivity.this.getApplicationContext());
				provider.close();
				userDataProvider.close();
			}
		}).start();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (mPopupMenu != null && mPopupMenu.isShowing()) {
    		mPopupMenu.dismiss();
    	}
    	mPause = true;
    	onCancelRunningTasks();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (mPause) {
    		mPause = false;
    		if (!isLoaded) {
    			mLoadingTask = new LoadingTask();
    			mLoadingTask.execute();
    		}
    	}
    }
    
    /**
     * Only a task still in the RUNNING state is cancelled; its onPostExecute then never runs, so
     * isLoaded is cleared here to let onResume restart the load. A task that has already finished
     * is left alone.
     */
    private void onCancelRunningTasks() {
   		if (mLoadingTask != null && mLoadingTask.getStatus() == AsyncTask.Status.RUNNING) {
   			mLoadingTask.cancel(true);
   			mLoadingTask = null;
   			isLoaded = false;
   		}
   	}
    
    /**
     * Reads the database on a background thread and fills the menu fields; onPostExecute then
     * wires the list and gallery on the UI thread. The String result is always null.
     */
    private class LoadingTask extends AsyncTask<Void, Void, String> {
    	@Override
		protected String doInBackground(Void... params) {
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			
			List<Marquee> marquees = provider.fetchAllMarquees();
			// One marquee text per row in query order; cover index i later shows row i.
			mFunAreas = new String[marquees.size()];
			for (int i = 0; i < mFunAreas.length; i++)
				mFunAreas[i] = marquees.get(i).getInfo();
			
			// A landmark number with no matching POI leaves a null photo for that area instead of
			// failing.
			for (int i = 0; i < mFunTaiwanLandmarks.length; i++) {
				Poi poi = provider.fetchPoiByPoiNumber(mFunTaiwanLandmarks[i]);
				mFunTaiwanPhotos[i] = poi != null ? poi.getLandmark() : null;
			}
			
			mTrips = provider.fetchAllTrips();
			mGifts = provider.fetchAllGifts();
			
			List<TrafficType> types = provider.fetchAllTrafficTypes();
			// A task that onPause cancelled may have filled these already.
			mTrafficTypes.clear();
			mTrafficMaps.clear();
			// Types with no infos are dropped from both structures, so every kept type has a
			// non-empty list and the get(0) calls below and in the click handler always find an
			// entry.
			for (TrafficType type : types) {
				List<TrafficInfo> infos = provider.fetchTrafficInfosByType(type.getType());
				if (infos.size() > 0) {
					mTrafficMaps.put(type, infos);
					mTrafficTypes.add(type);
				}
			}
			
			// With no gift list the gift Menu array is not rebuilt. Each gift row's title comes
			// from the POI whose number equals the gift's class id, and that POI is kept under the
			// class id for the gift click.
			if (mGifts != null) {
				mFunGiftMenus = new Menu[mGifts.size()];
				for (int i = 0; i < mFunGiftMenus.length; i++) {
					Gift g = mGifts.get(i);
					Poi poi = provider.fetchPoiByPoiNumber(g.getClassId());
					mFunGiftMenus[i] = new Menu();
					mFunGiftMenus[i].setTitle(poi.getTitle());
					mFunGiftMenus[i].setType(6);
					mFunGiftMenus[i].setIcon2(g.getThumb());
					
					mGiftMaps.put(g.getClassId(), poi);
				}
			}
			
			// Trip rows keep mTrips order, so a row position is also a trip index. An area of TN,
			// in any letter case, gets type 16 (TNTripInfoActivity); every other area gets 2
			// (TripInfoActivity).
			mFunTripMenus = new Menu[mTrips.size()];
			for (int i = 0; i < mTrips.size(); i++) {
				mFunTripMenus[i] = new Menu();
				mFunTripMenus[i].setTitle(mTrips.get(i).getName());
				mFunTripMenus[i].setIcon2(mTrips.get(i).getIcon());
				if (mTrips.get(i).getArea().equalsIgnoreCase("TN"))
					mFunTripMenus[i].setType(16);
				else
					mFunTripMenus[i].setType(2);
			}
			
			// count advances in step with the loop over mTrafficTypes, keeping row i tied to type
			// i; each row's icon comes from its type's first info.
			int count = 0;
			mFunTrafficMenus = new Menu[mTrafficTypes.size()];
			for (TrafficType type : mTrafficTypes) {
				mFunTrafficMenus[count] = new Menu();
				mFunTrafficMenus[count].setTitle(type.getName());
				mFunTrafficMenus[count].setIcon2(mTrafficMaps.get(type).get(0).getIcon());
				// several infos open a list, a single one opens its page directly
				mFunTrafficMenus[count].setType(mTrafficMaps.get(type).size() > 1 ? 9 : 4);
				count++;
			}
			
			// Title and icon are read by the same index, so fun_taiwan_icons must be at least as
			// long as fun_taiwan.
			for (int i = 0; i < mFunTaiwan.length; i++) {
				mFunTaiwanMenus[i] = new Menu();
				mFunTaiwanMenus[i].setTitle(mFunTaiwan[i]);
				mFunTaiwanMenus[i].setIcon2(mFunTaiwanIcons[i]);
				mFunTaiwanMenus[i].setType(1);
			}
			
			// The first backpack row opens the passport (type 8) and every later row opens the
			// backpack (type 7); with three titles the types are 8, 7, 7.
			for (int i = 0; i < mFunBackpack.length; i++) {
				mFunBackpackMenus[i] = new Menu();
				mFunBackpackMenus[i].setTitle(mFunBackpack[i]);
				mFunBackpackMenus[i].setIcon2(mFunBackpackIcons[i]);
				if (i == 0)
					mFunBackpackMenus[i].setType(8);
				else
					mFunBackpackMenus[i].setType(7);
			}
			
			// Spot rows read icons by the same index as titles, so fun_spot_icons must cover every
			// spot title.
			if (mFunSpots != null) {
				mFunSpotMenus = new Menu[mFunSpots.length];
				for (int i = 0; i < mFunSpotMenus.length; i++) {
					mFunSpotMenus[i] = new Menu();
					mFunSpotMenus[i].setTitle(mFunSpots[i]);
					mFunSpotMenus[i].setType(3);
					mFunSpotMenus[i].setIcon2(mFunSpotIcons[i]);
				}
			}
			return null;
		}
		
    	@Override
    	protected void onPostExecute(String result) {
    		mMenuAdapter = new MenuAdapter(mCtx);
    		mMenuAdapter.enableNextIndicator(true);
    		mMenuAdapter.enableLazyLoad(false);
			
			mMenuList = (ListView) findViewById(R.id.list);
			mMenuList.setAdapter(mMenuAdapter);	
			mMenuList.setOnItemClickListener(mOnItemClickListener);
			
			mCoverAdapter = new CoverAdapter(mCtx, mCoverIds);
			mGallery.setAdapter(mCoverAdapter);
			mGallery.setOnItemSelectedListener(mOnItemSelectedListener);
			// 1073741820 is divisible by 6, so position % 6 is 0 and the dashboard opens on cover
			// 0, the Taiwan menus.
			mGallery.setSelection(1073741820);
			// Set only after the list and gallery are fully wired.
			isLoaded = true;
    		super.onPostExecute(result);
    	}
    }
    
    /**
     * Dispatches on the tapped Menu's type code; every branch passes the row title as from and
     * opens its target with a fade transition. The row position doubles as the index into the list
     * the shown Menu array was built from: mTrips for 16 and 2, the Taiwan area and photo arrays
     * for 1 and 3, mTrafficTypes for 9 and 4, mGifts for 6.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override	
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
    		MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
    		Menu menu = (Menu) adapter.getItem(position);
    		int type = menu.getType();
    		Intent intent;
    		
    		switch (type) {
	    		case 16: // trip in the TN area
	    			intent = new Intent();
	        		intent.putExtra("from", menu.getTitle());
		    		intent.putExtra("trip", mTrips.get(position));
		    		intent.setClass(mCtx, TNTripInfoActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 1: // poi list
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			intent.putExtra("area", mFunTaiwanAreas[position]);
	    			intent.putExtra("photo", mFunTaiwanPhotos[position]);
	    			intent.setClass(mCtx, PoiListActivity.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 2: // trip
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			intent.putExtra("trip", mTrips.get(position));
	    			intent.setClass(mCtx, TripInfoActivity.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 7: // my backpack
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			intent.setClass(mCtx, MyBackpackActivity.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 8: // my passport
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			intent.setClass(mCtx, MyPassportActivity.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 9: // traffic list
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			// The list screen receives only this type's info ids in stored order; infos
	    			// with ids 5 and 9, for example, become {5, 9}.
	    			List<TrafficInfo> infos = mTrafficMaps.get(mTrafficTypes.get(position));
	    			int[] ids = new int[infos.size()];
	    			int count = 0;
	    			for (TrafficInfo info : infos) {
	    				ids[count] = info.getId();
	    				count++;
	    			}
	    			intent.putExtra("traffic_list", ids);
	    			intent.setClass(mCtx, TrafficListActivity.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;	    			
	    		case 4: // single traffic page
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			// Type 4 is given only to a type with exactly one info, so that info's page
	    			// path goes straight to the HTML viewer.
	    			intent.putExtra("html", mTrafficMaps.get(mTrafficTypes.get(position)).get(0).getPath());
	    			intent.setClass(mCtx, HtmlViewerActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 3: // shop list
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			intent.putExtra("area", mFunTaiwanAreas[position]);
	    			intent.setClass(mCtx, ShopListActivity.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
	    		case 6: // gift
	    			// The POI was stored under the gift's class id while loading, so no query runs
	    			// here; the target class and POI_INFO_ID travel as extras to MapActivityGroup.
	    			Gift gift = mGifts.get(position);
	    			Poi poi = mGiftMaps.get(gift.getClassId());
	    			intent = new Intent();
	    			intent.putExtra("from", menu.getTitle());
	    			intent.putExtra("gift", gift);
		    		intent.putExtra("poi", poi);
		    		intent.putExtra("id", Global.POI_INFO_ID);
	    			intent.putExtra("class", PoiInfoActivity.class);
	    			intent.setClass(mCtx, MapActivityGroup.class);
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.fade, R.anim.hold);
	    			break;
    		}
    	}
    };
    
    /**
     * Maps the gallery position to a cover index and shows that cover's marquee text and Menu
     * array. Gallery position 1073741822, for example, gives 1073741822 % 6 = 2, FUN_TRAFFIC, so
     * the traffic rows appear. Spot and gift rows get rounded icons, the others square ones.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position, long id) {
			int pos = position % mCoverIds.length;
			// The adapter gets the gallery's raw selected position, not the reduced index.
			mCoverAdapter.setSelection(parent.getSelectedItemPosition());
			String emptyText = "     ";
			// An empty marquee text keeps whatever title was shown before; any other text is
			// padded with five spaces on each side.
			if (!TextUtils.isEmpty(mFunAreas[pos]))
				mTitle.setText(emptyText + mFunAreas[pos] + emptyText);
			
			switch (pos) {
				case FUN_SPOT:
					mMenuAdapter.setRoundedIcon(true);
					mMenuAdapter.setEntries(mFunSpotMenus);
					break;
				case FUN_TAIWAN:
					mMenuAdapter.setRoundedIcon(false);
					mMenuAdapter.setEntries(mFunTaiwanMenus);					
					break;
				case FUN_TRIP:
					mMenuAdapter.setRoundedIcon(false);
					mMenuAdapter.setEntries(mFunTripMenus);					
					break;
				case FUN_BACKPACK:
					mMenuAdapter.setRoundedIcon(false);
					mMenuAdapter.setEntries(mFunBackpackMenus);					
					break;
				case FUN_TRAFFIC:
					mMenuAdapter.setRoundedIcon(false);
					mMenuAdapter.setEntries(mFunTrafficMenus);					
					break;
				case FUN_GIFT:
					mMenuAdapter.setRoundedIcon(true);
					mMenuAdapter.setEntries(mFunGiftMenus);					
					break;
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView parent) {}
    };
    
    /**
     * Handles only the Menu key on the popup's content view and always consumes it. Right after
     * buildMenu the first such event only clears mBuildMenu; later ones toggle the popup between
     * shown and dismissed.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
    	@Override
    	public boolean onKey(View v, int keyCode, KeyEvent event) {
    		boolean result = false;
    		
    		if (keyCode == KeyEvent.KEYCODE_MENU) {
    			if (mPopupMenu != null && !mBuildMenu) {
	    			if (mPopupMenu.isShowing()) {
	    				mPopupMenu.dismiss();
	    			} else {
	    				mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
	    			}
    			}
    			mBuildMenu = false;
    			result = true;
    		}
    		return result;
    	}
    };
	
	/**
	 * Dismisses the popup first, then acts on the row position; position 0, the only entry
	 * buildMenu supplies, opens AboutActivity.
	 */
	private AdapterView.OnItemClickListener mOnMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
			if (mPopupMenu.isShowing())
				mPopupMenu.dismiss();
			
			PopupMenu.MenuBodyAdapter adapater = (PopupMenu.MenuBodyAdapter) parent.getAdapter();
			adapater.getItem(position).toString();
			Intent intent;

			switch (position) {
				case ABOUT://about
					intent = new Intent();
		    		intent.setClass(mCtx, AboutActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(R.anim.fade, R.anim.hold);
					break;
			}
		}
	};
}
