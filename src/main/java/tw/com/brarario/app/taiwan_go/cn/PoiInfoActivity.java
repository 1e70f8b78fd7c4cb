/*
 * Shows one point of interest, or a gift when its number starts with "G", in two modes: an info
 * page with photo gallery, tips, contact details and a backpack button, and a map that is either
 * an offline tiled Panel or a Google MapView. onCreate reads the intent extras and buildViews
 * starts LoadPoiTask or LoadGiftTask, whose background step reads the local database and whose
 * onPostExecute fills the views and leads, through updateViews or directly, to initStates and
 * switchMode. SwitchModeTask flips mCurrentMode and, in map mode, setMapToggleState picks
 * setGoogleMap or LoadMapTask by mCurrentMapState. The mode fields, the menu maps read by
 * buildMenu and the task fields are shared across these steps. onPause cancels running tasks,
 * tears down both maps and saves the mode to Prefs, and onResume either reloads or refreshes the
 * detail views.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.brarario.app.Global;
import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.contacts.ContactAccessor;
import tw.com.brarario.app.taiwan_go.contacts.ContactInfo;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.map.LocationOverlay;
import tw.com.brarario.app.taiwan_go.map.Panel;
import tw.com.brarario.app.taiwan_go.map.PathPlannedOverlay;
import tw.com.brarario.app.taiwan_go.map.PoiItemizedOverlay;
import tw.com.brarario.app.taiwan_go.map.PoiOverlayItem;
import tw.com.brarario.app.taiwan_go.model.About;
import tw.com.brarario.app.taiwan_go.model.Gift;
import tw.com.brarario.app.taiwan_go.model.MapFile;
import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.PoiPhoto;
import tw.com.brarario.app.ui.MyGallery;
import tw.com.brarario.app.ui.PopupMenu;
import tw.com.brarario.app.ui.PopupMenu.MenuBodyAdapter;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.IOUtils;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.LocationUtils;
import tw.com.brarario.app.utils.PointUtils;
import tw.com.brarario.app.utils.ShareHelper;
import tw.com.brarario.app.utils.SingleUpdateListener;
import tw.com.brarario.app.utils.StringUtils;
import tw.com.brarario.app.utils.Utils;

public class PoiInfoActivity extends MapActivity {
	/**
	 * Two-tap selection on the custom map: DEFAULT after detachMap, SHOW_NAME once a POI is
	 * selected, ACT when the already selected POI is tapped again, which then opens or switches to
	 * it.
	 */
	public interface TAP_STATE {
		int SHOW_NAME = 0;
		int ACT = 1;
		int DEFAULT = -1;
	}
	private static final String TAG = PoiInfoActivity.class.getSimpleName();
	/**
	 * Zoom applied to the Google MapView each time setGoogleMap sets it up.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 16;
	private static final String IMAGES_FOLDER = "images";
	/**
	 * Tile edge in pixels; getMapFiles stores it in Prefs and divides the map's pixel size by it
	 * to get the grid, e.g. a 1024 by 768 map gives 4 columns and 3 rows.
	 */
	private static final int TILE_SIZE = 256;
	private static final String GALLERY_FOLDER = "gallery";
	/**
	 * Request codes that come back to onActivityResult, which sends both to uploadPhoto; there
	 * they also decide where the JPEG is written.
	 */
	public static final int PICK_PHOTO_FROM_GALLERY = 0;
	public static final int TAKE_PICTURE = 1;
	private FrameLayout mMapContainer;
	private FrameLayout mCustomMapView;
	private Point mScreen;
	private BitmapResolver mImageLoader;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * updateIndicators or from the upload worker thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Activity mCtx = this;
	/**
	 * Set by onPause and cleared by onResume; onResume uses it to tell a return from a pause apart
	 * from the first start, and initStates reads the saved modes from Prefs only while it is set.
	 */
	private boolean mPause = false;
	private RelativeLayout mLayout;
	/**
	 * Overlay shown in each task's onPreExecute and hidden again in its onPostExecute.
	 */
	private RelativeLayout mProgressDialog;
	private View mTitleBar;
	private MapView mMapView;
	private Panel mPanel;
	private ImageButton mSwitchModeBtn;
	private ImageButton mAddOrRemoveBackpackBtn;
	private ImageButton mShowCouponBtn;
	private ImageButton mShowDetailGuideBtn;
	
	private FrameLayout mGalleryLayout;
	private LinearLayout mIndicator;
	private LinearLayout mControlBar;
	
	private FrameLayout mInfoContainer;
	private LinearLayout mGalleryContainer;
	private LinearLayout mPropertiesContainer;
	private TextView mNoteText;
	private TextView mIntroText;
	private TextView mTelText;
	private TextView mAddressText;
	private TextView mWebText;
	
	//info stuff
	private TextView mBussinessHoursText;
	private TextView mTrafficText;
	private TextView mMorningIndicator;
	private TextView mNoonIndicator;
	private TextView mNightIndicator;
	private LinearLayout mTipContainer;
	private LinearLayout mIntroContainer;
	private LinearLayout mTrafficContainer;
	private LinearLayout mIndicatorContainer;
	private Drawable mIndicatorOn;
	private Drawable mIndicatorOff;
	private Drawable mListModeImage;
	private Drawable mMapModeImage;
	
	
	/**
	 * File names of gallery photos that exist on disk under the app's images folder; the load
	 * tasks refill it on a background thread before GalleryAdapter reads it.
	 */
	private ArrayList<String> mImages = new ArrayList<String>();
	/**
	 * Indicator dot views keyed by gallery position 0 to n-1; it stays empty when there is only
	 * one photo, so updateIndicators then changes nothing.
	 */
	private Map<Integer, View> mIndicatorMap = new HashMap<Integer, View>();
	
	/**
	 * The three maps share keys from FUNC (0 to 2) and MAP_FUNC (3 to 5); these ranges do not
	 * overlap, so info and map entries live side by side, and mMenuOptions decides which of them
	 * buildMenu shows.
	 */
	private Map<Integer, Boolean> mMenuOptions = new HashMap<Integer, Boolean>();
	private Map<Integer, String> mMenuTitles = new HashMap<Integer, String>();
	private Map<Integer, Drawable> mMenuIcons = new HashMap<Integer, Drawable>();
	
	private Uri mOutputFileUri = Uri.EMPTY;
	
	/**
	 * Refreshed before each map or routing decision instead of being taken from the value read in
	 * buildViews.
	 */
	private boolean hasNetwork = false;
	private LocationManager mLocationManager;
	private SingleUpdateListener mSingleUpdateListener;
	private LocationOverlay mMyLocationOverlay;
	private PathPlannedOverlay mPathPlannedOverlay;
	/**
	 * Overlays that setGoogleMap adds to the MapView; detachMap empties each of them and then the
	 * list itself.
	 */
	private List<PoiItemizedOverlay> mPoiOverlays = new ArrayList<PoiItemizedOverlay>();
	/**
	 * Every POI on the same custom map, loaded in getMapFiles and handed to the panel.
	 */
	private List<Poi> mNearByPois;
	
	private MapInfo mMapInfo;
	/**
	 * mCurrentMode toggles between INFO_MODE and MAP_MODE in SwitchModeTask; mCurrentMapState
	 * picks GOOGLE_MAP or CUSTOM_MAP and is set by the load tasks; onPause saves both.
	 */
	private int mCurrentMode = POI_TOGGLE_STATE.INFO_MODE;
	private int mCurrentMapState = POI_TOGGLE_STATE.CUSTOM_MAP;
	private int mCurrentPoiTapState = TAP_STATE.DEFAULT;
	private boolean mForceGoogleMap = false;
	
	private LayoutInflater mInflater;
	private int mImagePosition;
	private MyGallery mGallery;
	private GalleryAdapter mGalleryAdapter;
	private PoiPhoto mPoiPhotos;
	/**
	 * params and full_params hold the same fill-width, wrap-height size; params is reused for
	 * indicator dots and for the custom map panel, full_params for the gallery.
	 */
	private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams full_params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private String mFrom;
	private Poi mPoi;
	private Gift mGift;
	private PopupMenu mPopupMenu;
	/**
	 * Set by buildMenu so the menu-key listener skips the first menu key event after a build,
	 * since that build already showed the popup; the listener clears it again.
	 */
	private boolean mBuildMenu = false;
	private String[] mInfoMenu;
	private String[] mMapMenu;
	/**
	 * Backpack state read in the background by UpdatePoiViewsTask or LoadGiftTask and used to
	 * choose the backpack button image.
	 */
	private boolean mIsOnBackpack = false;
	
	/**
	 * Footer text appended after the introduction when sharing; initShareInfo rebuilds it.
	 */
	private StringBuilder mShareInfo = new StringBuilder();
	
	/**
	 * Grid size and level of the custom map, set from its MapInfo in getMapFiles; mRow and mCol go
	 * to Panel.init.
	 */
	private int mCol;
	private int mRow;
	private int mLevel;
	
	private Facebook mFacebook;
	private SenderAdapter mSenderAdapter;
	
	/**
	 * Each field holds the latest task instance so onCancelRunningTasks can cancel it; onResume
	 * treats null load-task fields as a load that was cancelled.
	 */
	private LoadPoiTask mLoadPoiTask;
	private UpdatePoiViewsTask mUpdatePoiViewsTask;
	private LoadGiftTask mLoadGiftTask;
	private UpdateGiftViewsTask mUpdateGiftViewsTask;
	private LoadMapTask mLoadMapTask;
	private SwitchModeTask mSwitchModeTask;
	private AddOrRemoveBackpackTask mAddOrRemoveBackpackTask;
	
	private MenuBodyAdapter mMenuBodyAdapter;
	
	/**
	 * Info-mode menu ids; COLUMNS lists them in the order that matches mInfoMenu and the icon
	 * array in initOptionMenus, because all three are indexed together.
	 */
	private interface FUNC {
		public static final int CALL = 0;
		public static final int ADD_TO_CONTACT = 1;
		public static final int RECOMMEND_TO_FRIENDS = 2;
		
		public static final int[] COLUMNS = initColumns();
		
		/**
		 * Returns the ids in the fixed order CALL, ADD_TO_CONTACT, RECOMMEND_TO_FRIENDS, which is
		 * also the order the popup shows them in.
		 */
		static int[] initColumns() {
			int[] cols = new int[3];
			cols[0] = CALL;
			cols[1] = ADD_TO_CONTACT;
			cols[2] = RECOMMEND_TO_FRIENDS;
			return cols;
		}
	}
	
	/**
	 * Two separate pairs: INFO_MODE and MAP_MODE are values of mCurrentMode, GOOGLE_MAP and
	 * CUSTOM_MAP are values of mCurrentMapState, so equal numbers across the pairs carry no link.
	 */
	public interface POI_TOGGLE_STATE {
		int INFO_MODE = 0;
		int MAP_MODE = 1;
		int GOOGLE_MAP = 0;
		int CUSTOM_MAP = 1;
	}
	
	/**
	 * Map-mode menu ids start at 3 so they never collide with FUNC ids in the shared menu maps;
	 * COLUMNS order matches mMapMenu.
	 */
	private interface MAP_FUNC {
		public static final int MY_LOCATION = 3;
		public static final int PLAN_PATH = 4;
		public static final int RECOMMEND_TO_FRIENDS = 5;
		public static final int[] COLUMNS = {MY_LOCATION, PLAN_PATH, RECOMMEND_TO_FRIENDS};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Check from
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// from 
			if(extras.containsKey("from")) {
				mFrom = extras.getString("from");
			}
			
			// poi
			if(extras.containsKey("poi")) {
				mPoi = (Poi)extras.getSerializable("poi");
			}
			
			//gift
			if(extras.containsKey("gift")) {
				mGift = (Gift)extras.getSerializable("gift");
			}
			
			//force google map
			if(extras.containsKey("force_google_map")) {
				mForceGoogleMap = extras.getBoolean("force_google_map");
			}
		}
		
		// A number starting with "G" marks a gift; the same test in buildViews, updateViews and
		// onResume picks the gift layout and gift tasks, e.g. "G12" uses gift_info and
		// LoadGiftTask, while "H12" uses poi_info.
		if(mPoi.getNumber().startsWith("G")) {
			setContentView(R.layout.gift_info);
		} else {
			setContentView(R.layout.poi_info);
		}
		buildViews();
	}
	
	/**
	 * Called at the end of each update or gift load; restores mode and map state from Prefs only
	 * while mPause is set, then redraws the current mode without toggling it.
	 */
	private void initStates() {
		if (mPause) {
			mCurrentMode = Prefs.getCurrentPoiMode();
			mCurrentMapState = Prefs.getCurrentPoiMapState();
		}
		switchMode(false);
	}

	/**
	 * Looks up the views, builds the menu titles and starts the load task whose onPostExecute
	 * drives the rest of the setup; the titles must exist before that task runs, because
	 * initOptionMenus indexes mInfoMenu and mMapMenu.
	 */
	private void buildViews() {
		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		mImageLoader = BitmapResolver.getInstance(mCtx);
		
		mLayout = (RelativeLayout) findViewById(R.id.poi_info);
		mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);
		// The title bar's height later becomes the panel's screen offset in getCustomMap.
		mTitleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
		
		TextView titleText = (TextView) mTitleBar.findViewById(R.id.title);
		if (!StringUtils.isEmpty(mFrom)) {
			titleText.setText(mFrom);
		}
		
		LinearLayout contols = (LinearLayout) mTitleBar.findViewById(R.id.controls);
		mSwitchModeBtn = (ImageButton) LayoutHelper.addControl(mCtx, contols);
		mSwitchModeBtn.setImageResource(R.drawable.ic_map);
		mSwitchModeBtn.setOnClickListener(mSwitchModeListener);
		mSwitchModeBtn.setVisibility(View.VISIBLE);
		
		mInfoContainer = (FrameLayout) findViewById(R.id.infoContainer);
		mMapContainer = (FrameLayout) findViewById(R.id.mapContainer);
		mGalleryLayout = (FrameLayout) findViewById(R.id.galleryLayout);
		mIndicator = (LinearLayout) findViewById(R.id.circle);
		mControlBar = (LinearLayout) findViewById(R.id.controlBar);
		
		mPropertiesContainer = (LinearLayout) findViewById(R.id.propertiesContainer);
		mNoteText = (TextView) findViewById(R.id.note_text);
		mIntroText = (TextView) findViewById(R.id.intro_text);
		mTelText = (TextView) findViewById(R.id.tel_text);
		mAddressText = (TextView) findViewById(R.id.address_text);
		mWebText = (TextView) findViewById(R.id.web_text);
		
		mAddOrRemoveBackpackBtn = (ImageButton) findViewById(R.id.addOrRemoveBackpackBtn);
		mAddOrRemoveBackpackBtn.setOnClickListener(mOnClickListener);
		
		mShowCouponBtn = (ImageButton) findViewById(R.id.showCouponBtn);
		mShowCouponBtn.setOnClickListener(mOnClickListener);
		
		mShowDetailGuideBtn = (ImageButton) findViewById(R.id.showDetailGuideBtn);
		mShowDetailGuideBtn.setOnClickListener(mOnClickListener);
		
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mGalleryContainer = (LinearLayout) findViewById(R.id.galleryContainer);
		mGallery = new MyGallery(mCtx);
		mGallery.setFadingEdgeLength(0);
		mGallery.setBackgroundColor(Color.WHITE);
		mGalleryLayout.addView(mGallery, full_params);
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).rightMargin = 10;

		hasNetwork = IOUtils.isNetworkActive(this.getApplicationContext());
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		
		// Order must match FUNC.COLUMNS: entry i here becomes the title of id COLUMNS[i].
		mInfoMenu = new String[]{
				getString(R.string.call),
        		getString(R.string.add_to_contact),
        		getString(R.string.recommend_to_friends),
		};
		
		// Order must match MAP_FUNC.COLUMNS in the same way, e.g. entry 1 becomes the title of
		// PLAN_PATH.
		mMapMenu = new String[] {
				getString(R.string.my_location),
				getString(R.string.plan_path),
				getString(R.string.recommend_to_friends)
		};

		mIndicatorOn = getResources().getDrawable(R.drawable.ic_indicator_on);
		mIndicatorOff = getResources().getDrawable(R.drawable.ic_indicator_off);
		
		mListModeImage = getResources().getDrawable(R.drawable.ic_list);
		mMapModeImage = getResources().getDrawable(R.drawable.ic_map);
		
		if(mPoi.getNumber().startsWith("G")) {
			mLoadGiftTask = new LoadGiftTask();
			mLoadGiftTask.execute((Void) null);
		} else {
			mLoadPoiTask = new LoadPoiTask();
			mLoadPoiTask.execute((Void) null);
		}
	}
	
	/**
	 * Disables the coupon and detail guide buttons, then refreshes the details through the update
	 * task for the entry type, which ends in initStates; with no POI it hides the properties and
	 * goes to initStates at once.
	 */
	private void updateViews() {
		mShowCouponBtn.setEnabled(false);
		mShowDetailGuideBtn.setEnabled(false);
		if(mPoi != null) {
			if(mPoi.getNumber().startsWith("G")) {
				mUpdateGiftViewsTask = new UpdateGiftViewsTask();
				mUpdateGiftViewsTask.execute((Void) null);
			} else {
				mUpdatePoiViewsTask = new UpdatePoiViewsTask();
				mUpdatePoiViewsTask.execute((Void) null);
			}
		} else {
			mPropertiesContainer.setVisibility(View.GONE);
			initStates();
		}
		
	}

	/**
	 * Posts to mHandler so it may be called from any thread; the dot whose key equals
	 * mImagePosition gets the "on" image and every other dot the "off" image, e.g. position 2 of 4
	 * lights only the third dot.
	 */
	private void updateIndicators() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (Map.Entry<Integer, View> entry : mIndicatorMap.entrySet()) {
					if (entry.getKey() == mImagePosition) {
						((ImageView) entry.getValue())
								.setImageResource(R.drawable.ic_photo_on);
					} else {
						((ImageView) entry.getValue())
								.setImageResource(R.drawable.ic_photo_off);
					}
				}
			}
		});
	}
	
	/**
	 * Dispatches by view id; only the backpack button id has a case here.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch(id) {
			case R.id.addOrRemoveBackpackBtn:
				addOrRemoveBackpack();
				break;
			}
		}
	};
	
	/**
	 * Each press starts a fresh task, and that task reads the stored backpack state itself, so it
	 * toggles whatever is saved at that moment.
	 */
	private void addOrRemoveBackpack() {
		mAddOrRemoveBackpackTask = new AddOrRemoveBackpackTask();
		mAddOrRemoveBackpackTask.execute((Void) null);
	}
	
	private View.OnClickListener mSwitchModeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switchMode(true);
		}
	};
	
	/**
	 * Drops the popup so the next buildMenu creates and shows one for the new mode, then runs
	 * SwitchModeTask; update true flips the mode, false only redraws the current one.
	 */
	private void switchMode(boolean update) {
		mPopupMenu = null;
		mSwitchModeTask = new SwitchModeTask();
		mSwitchModeTask.execute(update);
	}
	
	/**
	 * Tapping the POI on the Google map toggles the mode, which from map mode returns to the info
	 * page.
	 */
	private PoiItemizedOverlay.OnTapListener mPoiOnTapListener = new PoiItemizedOverlay.OnTapListener() {
		@Override
		public void OnTap(int index) {
			switchMode(true);
		}
	};

	/**
	 * Custom maps load through LoadMapTask; Google maps need a network and otherwise show the
	 * no-connection dialog and leave the MapView hidden. Exceptions are printed and swallowed,
	 * which leaves the map container empty.
	 */
	private void setMapToggleState(int mapState) {
		try {
			hasNetwork = IOUtils.isNetworkActive(this.getApplicationContext());
			
			if(mapState == POI_TOGGLE_STATE.GOOGLE_MAP) {
				if (hasNetwork) {
					setGoogleMap();
					mMapView.setVisibility(View.VISIBLE);
				} else {
					IOUtils.showNoConnectionDialog(mCtx);
				}
			} 
			
			if(mapState == POI_TOGGLE_STATE.CUSTOM_MAP) {
				mLoadMapTask = new LoadMapTask();
				mLoadMapTask.execute((Void) null);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the one Panel, building it on first use from the data getMapFiles loaded, centred on
	 * this POI with this POI preselected; later calls return the same panel until detachMap
	 * disposes it.
	 */
	private View getCustomMap(List<MapFile> files) {
		if (mCustomMapView == null) {
			mCustomMapView = (FrameLayout) this.findViewById(R.id.customMapView);
		}
		
		if (mPanel == null) {
			mScreen = PointUtils.getScreenBoundary(mCtx);
			mPanel = new Panel(mCtx);
			mPanel.setScreenOffset(mTitleBar.getLayoutParams().height);
			mPanel.init(mScreen, mMapInfo, new MapPoint(mPoi.getLatitude(), mPoi.getLongitude()), mRow, mCol, files);
			mPanel.initPois(mNearByPois);
			mPanel.setTapPoi(mPoi);
			// The preselected POI starts in SHOW_NAME, so a single further tap on it acts.
			mCurrentPoiTapState = TAP_STATE.SHOW_NAME;
			mPanel.setOnTapListener(new Panel.OnPoiClickListener() {
				
				@Override
				public void onTap(Poi poi) {
					// First tap on a POI selects it and shows its name; a tap on the selected POI,
					// matched by id, acts; a tap on another POI moves the selection. E.g. tapping
					// A, then B, then B again opens B's page.
					if(mPanel.getTapPoi() == null) {
						mPanel.setTapPoi(poi);
						mCurrentPoiTapState = TAP_STATE.SHOW_NAME;
					} else if(mPanel.getTapPoi().getId().equals(poi.getId())) {
						mCurrentPoiTapState = TAP_STATE.ACT;
					} else {
						mPanel.setTapPoi(poi);
						mCurrentPoiTapState = TAP_STATE.SHOW_NAME;
					}
					
					if(mCurrentPoiTapState == TAP_STATE.ACT) {
						// Acting on this activity's own POI returns to the info page; acting on
						// another opens a new PoiInfoActivity with that POI and its title, and
						// finishes this one so back does not return here.
						if(poi.getId().equals(mPoi.getId())) {
							switchMode(true);
						} else {
							Intent intent = new Intent();
							intent.putExtra("from", poi.getTitle());
							intent.putExtra("poi", poi);
							intent.setClass(mCtx, PoiInfoActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
							finish();
						}
					}
				}
			});
		}
		
		return mPanel;
	}
	
	/**
	 * Runs on LoadMapTask's background thread. Reads the map info, the map's POIs and its tile
	 * files, setting mRow, mCol and mLevel on the way; any exception is printed and null returned,
	 * possibly after some of those fields were already set.
	 */
	private List<MapFile> getMapFiles() {
		List<MapFile> files = null;
		try {
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			Prefs.setTileSize(TILE_SIZE);
			mMapInfo = provider.fetchMapInfoByMapId(mPoi.getMapId());
			mNearByPois = provider.fetchPoisByMapId(mPoi.getMapId());
			// Integer division drops partial tiles: a 1000-pixel height gives 3 rows, not 4.
			mRow = mMapInfo.getHeight()/TILE_SIZE;
			mCol = mMapInfo.getWidth()/TILE_SIZE;
			mLevel = mMapInfo.getLevel();
			files = provider.fetchMapFilesByMapId(mMapInfo.getMapId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}
	
	/**
	 * Builds a one-item overlay for this POI on the Google MapView and centres the map on it at
	 * DEFAULT_ZOOM_LEVEL; the marker and bubble drawables are cached in fields and reused on later
	 * calls.
	 */
	private void setGoogleMap() {
		if(mMapView == null) {
			mMapView = (MapView) findViewById(R.id.mapView);
		}
		
		List<Overlay> overlays = mMapView.getOverlays();
		
		if(mDefaultMarker == null) {
			// The marker uses the POI icon when one is set; with no icon it falls back to the
			// current-position drawable.
			if (!StringUtils.isEmpty(mPoi.getIcon())) {
				mDefaultMarker = new BitmapDrawable(mImageLoader.getBitmap(mPoi.getIcon()));
			}
			if(mDefaultMarker == null) {
				mDefaultMarker = new BitmapDrawable(Utils.getBitmapFromResouce(mCtx, R.drawable.ic_maps_indicator_current_position));
			}
		}
		
		if(mBubbleImage == null) {
			mBubbleImage =  new BitmapDrawable(Utils.getBitmapFromResouce(mCtx, R.drawable.ic_bubble2x));
		}
		
		PoiItemizedOverlay poiOverlay = new PoiItemizedOverlay(mCtx, mDefaultMarker, mBubbleImage);
		poiOverlay.setOnTapListener(mPoiOnTapListener);
		poiOverlay.setTapCheck(false);
		// GeoPoint takes microdegrees, so degrees are multiplied by 1e6 and truncated: a latitude
		// of 25.0330 becomes 25033000.
		GeoPoint center = new GeoPoint((int) (mPoi.getLatitude() * 1e6), (int) (mPoi.getLongitude() * 1e6));
		PoiOverlayItem item = new PoiOverlayItem(mPoi);
		item.setIcon(mImageLoader.getBitmap(mPoi.getIcon()));
		item.setShowCaption(true);
		poiOverlay.addOverlayItem(item);
			
		mPoiOverlays.add(poiOverlay);
		// The whole list is added to the map, so detachMap has to clear it before the next call or
		// earlier overlays go onto the map again.
		overlays.addAll(mPoiOverlays);
		mMapView.setBuiltInZoomControls(true);
		mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
		mMapView.setVisibility(View.VISIBLE);
		mMapView.getController().setCenter(center);
		mMapView.postInvalidate();
	}
	
	/**
	 * Tears down both map kinds so the next mode starts empty: removes Google overlays, stops the
	 * location overlay, hides the MapView and disposes the panel. SwitchModeTask and onPause call
	 * it; exceptions are printed.
	 */
	private void detachMap() {
		try {
			mCurrentPoiTapState = TAP_STATE.DEFAULT;
			if (mMapView != null) {
				mMapView.getOverlays().clear();
				for(PoiItemizedOverlay overlay : mPoiOverlays) {
					overlay.removeOverlayItems();
				}
				mPoiOverlays.clear();
				if (mMyLocationOverlay != null) {
					mMyLocationOverlay.disableMyLocation();
				}
				mMyLocationOverlay = null;
				mPathPlannedOverlay = null;
				mMapView.invalidate();
				mMapView.setVisibility(View.GONE);
				mMapView.setBuiltInZoomControls(false);
			}
			
			if (mPanel != null) {
				// mCustomMapView is set whenever mPanel exists, because getCustomMap assigns it
				// before building the panel.
				mCustomMapView.removeAllViews();
				mPanel.dispose();
				mPanel = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// ==== PopupMenu Stuff ====
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The system menu is replaced by the PopupMenu: one blank item keeps the menu non-empty so
		// the platform goes on to onMenuOpened, and buildMenu refreshes the popup entries.
		menu.clear();
		menu.add("").setIcon(android.R.color.transparent);
        buildMenu();        
        return true;
    }
	
	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false keeps the system panel closed; the popup is shown instead when it exists
        // and is hidden.
        if (mPoi != null && mPopupMenu != null && !mPopupMenu.isShowing()) {
        	mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
        }
        return false;  // Return true to display menu
    }
	
	private OnKeyListener mOnKeyListener = new OnKeyListener() {
        @Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
        	boolean handled = false;
        	
			// The menu key toggles the popup while it has focus, except for the first event after
			// buildMenu, which already showed it; the key is consumed in either case.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (mPoi != null && mPopupMenu != null && !mBuildMenu) {
					if (mPopupMenu.isShowing()) {
						mPopupMenu.dismiss();
					} else {
						mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
					}
				}
				
				mBuildMenu = false;
				handled = true;
			}
			
			return handled;
		}
    };

    private OnItemClickListener mOnMenuClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
            // Items are matched by their displayed title string, so titles must stay distinct in
            // every language; each branch is checked on its own.
            if (mPopupMenu.isShowing()) {
                mPopupMenu.dismiss();
            }
            
            MenuBodyAdapter adapater = (MenuBodyAdapter) parent.getAdapter();
            String item = adapater.getItem(position).toString();
            
            if (item.equals(getString(R.string.call))) {
            	// The phone field may hold several numbers separated by a full-width semicolon;
            	// only the first is dialled, with separators stripped, e.g. "02-1234-5678；03-111"
            	// dials "0212345678".
            	String[] phoneList = mPoi.getTel().split("；");
            	Uri uri = Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(phoneList[0]));
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
            
            if (item.equals(getString(R.string.add_to_contact))) {
				ContactAccessor mContactAccessor = ContactAccessor.getInstance();
				
				String displayName = mPoi.getTitle();
				String phoneNumber = mPoi.getTel();
				String address = mPoi.getAddress();
				String email  = "";
				
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.setDisplayName(displayName);
				if (!StringUtils.isEmpty(phoneNumber)) {
					String[] phoneList = phoneNumber.split("；");
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					try {
						// The first number is parsed with region TW and formatted internationally,
						// e.g. "02-1234-5678" becomes "+886 2 1234 5678"; on a parse failure the
						// error is printed and the contact is added without a phone.
						PhoneNumber phoneNum = phoneUtil.parse(phoneList[0], "TW");
						String number = phoneUtil.format(phoneNum, PhoneNumberFormat.INTERNATIONAL);
						contactInfo.setPhoneNumber(number);
					} catch (NumberParseException e) {
						System.err.println("NumberParseException was thrown: " + e.toString());
					}
				}
				
				if (!StringUtils.isEmpty(address)) {
					contactInfo.setAddress(address);
				}
				contactInfo.setEmail(email);
				Intent addContactIntent = mContactAccessor.addContact(getContentResolver(), contactInfo);
				addContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(addContactIntent);
			}
            
            if(item.equals(getString(R.string.my_location))) {
            	showMyLocation();
    		}
            
            if (item.equals(getString(R.string.comment))) {
            	// function not ready
            	Toast.makeText(mCtx, R.string.function_not_ready, Toast.LENGTH_SHORT).show();
			}
            
            if (item.equals(getString(R.string.upload_photo))) {
            	// function not ready
            	Toast.makeText(mCtx, R.string.function_not_ready, Toast.LENGTH_SHORT).show();
			}
            
            if (item.equals(getString(R.string.recommend_to_friends))) {
            	recommendToFriends();
			}
            
            if (item.equals(getString(R.string.plan_path))) {
            	planPath();
    		}
        }
    };
    
    private Drawable mDefaultMarker;
    private Drawable mBubbleImage;
    
	/**
	 * Receives the single fix as msg.obj. On the custom map a fix inside the map bounds is routed
	 * on the panel; outside, with a network, it hands off to PlanPathActivity in MapActivityGroup
	 * with the fix, POI and title. On the Google map a PathPlannedOverlay draws the route from the
	 * fix to the POI.
	 */
	private Handler mPlanPathHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Location location = (Location) msg.obj;
			if (location != null) {
				// Network is checked again here because it may have changed since planPath checked
				// it.
				hasNetwork = IOUtils.isNetworkActive(getApplicationContext());
				if (mCurrentMapState == POI_TOGGLE_STATE.CUSTOM_MAP) {
					if(isLocationOnBoundary(location)) {
						if(mPanel != null) {
							mPanel.setCurrentLocation(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
							mPanel.planPath(mPoi);
						}
					} else {
						if (!hasNetwork) {
							IOUtils.showNoConnectionDialog(mCtx);
						} else {
							Intent intent = new Intent();
							intent.putExtra("from", mFrom);
							intent.putExtra("poi", mPoi);
							intent.putExtra("id", Global.PLAN_PATH_ID);
							intent.putExtra("location", location);
							intent.putExtra("class", PlanPathActivity.class);
							intent.setClass(mCtx, MapActivityGroup.class);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					}
				} else {
					if (!hasNetwork) {
						IOUtils.showNoConnectionDialog(mCtx);
					} else {
						mPathPlannedOverlay = new PathPlannedOverlay(mCtx, mMapView);
						List<Overlay> overlays = mMapView.getOverlays();
						overlays.add(mPathPlannedOverlay);
						mPathPlannedOverlay.showRoute(location, mPoi);
					}
				}
			}
		}
	};

	/**
	 * Required by MapActivity; reports that the map shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    /**
     * Needs only GPS; the fix goes to mShowMyLocationHandler, and mSingleUpdateListener is kept so
     * onPause can stop GPS.
     */
    private void showMyLocation() {
		if (!IOUtils.isGPSEnabled(this.getApplicationContext())) {
			IOUtils.showGpsDisabledDialog(mCtx);
		} else {
			mSingleUpdateListener = new SingleUpdateListener(mLocationManager, mLocationListener, mShowMyLocationHandler);
		    LocationUtils.startGps(mCtx, mLocationManager, mSingleUpdateListener);
		}
    }
    
    /**
     * Needs both network and GPS, checked in that order, so with both off only the network dialog
     * appears; the fix goes to mPlanPathHandler.
     */
    private void planPath() {
		if (!IOUtils.isNetworkActive(this.getApplicationContext())) {
			IOUtils.showNoConnectionDialog(mCtx);
		} else if (!IOUtils.isGPSEnabled(this.getApplicationContext())) {
			IOUtils.showGpsDisabledDialog(mCtx);
		} else {
			mSingleUpdateListener = new SingleUpdateListener(mLocationManager, mLocationListener, mPlanPathHandler);
		    LocationUtils.startGps(mCtx, mLocationManager, mSingleUpdateListener);	
		}
    }
    
	/**
	 * Same bounds split as mPlanPathHandler: inside the custom map the panel takes the fix and
	 * follows it; outside, with a network, the user confirms before leaving for
	 * MyLocationActivity; on the Google map a fresh LocationOverlay is added and the map animates
	 * to the fix.
	 */
	private Handler mShowMyLocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Location location = (Location) msg.obj;
				if (location != null) {
					hasNetwork = IOUtils.isNetworkActive(getApplicationContext());
					if (mCurrentMapState == POI_TOGGLE_STATE.CUSTOM_MAP) {
						if(isLocationOnBoundary(location)) {
							if(mPanel != null) {
								mPanel.setCurrentLocation(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
								mPanel.followMe();
							}
						} else {
							if (!hasNetwork) {
								IOUtils.showNoConnectionDialog(mCtx);
							} else {
								new AlertDialog.Builder(mCtx)
					    		.setMessage(R.string.alert_switch_to_google_maps)
					    		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					    		    public void onClick(DialogInterface dialog, int which) {
					    		    	Intent intent = new Intent();
									       intent.putExtra("from", mFrom);
									       intent.putExtra("location", location);
									       intent.putExtra("id", Global.MY_LOCATION_ID);
									       intent.putExtra("class", MyLocationActivity.class);
									       intent.setClass(mCtx, MapActivityGroup.class);
									       startActivity(intent);
									       overridePendingTransition(R.anim.fade, R.anim.hold);
					    		    }
					    		})
					    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    		    public void onClick(DialogInterface dialog, int which) {
					    		    }
					    		})
					    		.show();
							}
						}
					} else {
						// The overlay of an earlier fix stops and leaves the map.
						if (mMyLocationOverlay != null) {
							mMyLocationOverlay.disableMyLocation();
							mMapView.getOverlays().remove(mMyLocationOverlay);
						}
						mMyLocationOverlay = new LocationOverlay(mCtx, mMapView);
						mMyLocationOverlay.enableMyLocation();
						List<Overlay> overlays = mMapView.getOverlays();
						overlays.add(mMyLocationOverlay);
						mMapView.postInvalidate();
						mMapView.getController().animateTo(new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)));
					}
				}
			}
		};
		
	/**
	 * Passed to SingleUpdateListener together with a handler; its callbacks do nothing here.
	 */
	protected LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case PICK_PHOTO_FROM_GALLERY: {
					// A gallery pick is resolved from its URI to a file path and decoded at full
					// size.
					Uri uri = data.getData();
					String path = IOUtils.getImagePathFromUri(mCtx, uri);
			    	Bitmap bitmap = BitmapFactory.decodeFile(path);
			    	uploadPhoto(requestCode, bitmap);
					break;
				}
				
				case TAKE_PICTURE: {
					// A camera result carries its bitmap in the "data" extra.
					Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
					uploadPhoto(requestCode, bitmap);
					break;
				}
			}
		}
	}
	
	/**
	 * Shrinks the bitmap, writes it as a JPEG, and shows a progress dialog that a worker thread
	 * closes with a "file uploaded" toast; a null bitmap does nothing.
	 */
	private void uploadPhoto(final int requestCode, Bitmap bitmap) {
		if(bitmap != null) {
	    	int width = bitmap.getWidth();
	    	int height = bitmap.getHeight();
	        int newWidth = 640;
	        int newHeight = 480;
	        
	        Bitmap resizedBitmap = bitmap;
	        // Each axis is scaled on its own, so any image over 640 wide or 480 high comes out 640
	        // by 480: 1280x960 halves both axes, 800x480 scales width by 0.8 and height by 1.0.
	        // Images within both limits keep their size.
	        if (width > newWidth || height > newHeight) {
		        // calculate the scale
		        float scaleWidth = ((float) newWidth) / width;
		        float scaleHeight = ((float) newHeight) / height;
		
		        // create a matrix for the manipulation
		        Matrix matrix = new Matrix();
		        // resize the bit map
		        matrix.postScale(scaleWidth, scaleHeight);
		
		        // recreate the new Bitmap
		        resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	        }
	        
	        File file = null;
	        
	        try {
	        	// A gallery pick gets a new file in the app's gallery folder named after the
	        	// current time in milliseconds; a camera shot is written to the path of
	        	// mOutputFileUri.
	        	if(requestCode == PICK_PHOTO_FROM_GALLERY) {
		        	File dir = new File(Prefs.getAppPath(), GALLERY_FOLDER);
		        	dir.mkdir();
		        	Date date = new Date();
		        	file = new File(dir.getPath(), String.format("img_%s.jpg", date.getTime()));
	        	} else if(requestCode == TAKE_PICTURE) {
	        		file = new File(mOutputFileUri.getPath());
	        	}

	        	if(file != null) {
					FileOutputStream fOut = new FileOutputStream(file);
			    	resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut); // saving the Bitmap to a file as a JPEG with quality 85
			    	fOut.flush();
			    	fOut.close();
	        	}
	    	
	    	if(file.exists()) {
	    		final ProgressDialog dialog = new ProgressDialog(mCtx);
	    		dialog.setMessage(getString(R.string.uploading));
	    		dialog.setIndeterminate(true);
	    		dialog.setCancelable(true);
	    		dialog.show();
	    		
	    		try {
	    		  new Thread (new Runnable() {
	                  public void run() {
	    			  		Looper.prepare();
	    			  		// The worker posts the dialog dismissal and toast to mHandler because
	    			  		// both must run on the UI thread.
	    			  		mHandler.post(new Runnable() {

								@Override
								public void run() {
									if((dialog != null) && dialog.isShowing()) {
										dialog.dismiss();
									}
									Toast.makeText(mCtx, R.string.file_uploaded, Toast.LENGTH_SHORT).show();
								}
	    			  		});
	    			  		// The work above is done, so the loop ends and the thread with it.
	    			  		Looper.myLooper().quit();
	    			  		Looper.loop();
	    	      }}).start();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
	    	} else {
	    		Toast.makeText(this, "file not found", Toast.LENGTH_SHORT).show();
	    	}
	    	
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Collects titles and icons of the enabled ids for the current mode in COLUMNS order, e.g. in
	 * info mode a POI without a phone shows only the recommend entry. The adapter is reused; a
	 * popup is created and shown only when none exists, which after switchMode happens on the next
	 * menu press.
	 */
	private void buildMenu() {
		List<String> menuName = new ArrayList<String>();
		List<Drawable> icons = new ArrayList<Drawable>();
		if(mCurrentMode == POI_TOGGLE_STATE.INFO_MODE) {
			for (final int func : FUNC.COLUMNS) {
				// An id that the load task's initOptionMenus has not filled yet counts as off.
				if (Boolean.TRUE.equals(mMenuOptions.get(func))) {
					menuName.add(mMenuTitles.get(func));
					icons.add(mMenuIcons.get(func));
				}
			}
		} else {
			for (final int func : MAP_FUNC.COLUMNS) {
				if (Boolean.TRUE.equals(mMenuOptions.get(func))) {
					menuName.add(mMenuTitles.get(func));
					icons.add(mMenuIcons.get(func));
				}
			}
		}
		
		if (mMenuBodyAdapter == null) {
            mMenuBodyAdapter = new MenuBodyAdapter(mCtx);
        }
		
		mMenuBodyAdapter.setEntries(menuName.toArray(new String[menuName.size()]), icons);
		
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
    
    // ----SNS----
    public void recommendToFriends() {
		// The SenderAdapter is created once and reused. The first text is the introduction, a
		// newline and the share footer; the second joins phone, address and the prompt URL with
		// commas.
		if (mSenderAdapter == null) {
			mSenderAdapter = new SenderAdapter(mCtx);
		}
		StringBuilder shareInfo = new StringBuilder();
		shareInfo.append(mPoi.getIntroduction()).append("\n").append(mShareInfo.toString());
		StringBuilder shareInfo2 = new StringBuilder();
		shareInfo2.append(mPoi.getTel()).append(",").append(mPoi.getAddress()).append(",").append(getString(R.string.PROMPT_URL));
		ShareHelper.showShareDialog2(mCtx, mSenderAdapter, mFacebook, mPoi.getTitle(),shareInfo.toString(), shareInfo2.toString());
	}
    
    /**
     * Returns "" when nothing matches, including when the number does not start the string; start
     * and end indices are printed to standard output. E.g. "+12 3456789 ext" yields "+12 3456789",
     * and "+12345" yields "".
     */
    public static String removeNonDigits(String str) {
    	// extracts a leading international phone number ("+" followed by 7 to 15 digits)
    	Pattern p = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]");
    	Matcher m = p.matcher(str);
    	String r = "";
    	if(m.find()) {
    		System.out.print("Start index: " + m.start());
       	    System.out.print(" End index: " + m.end() + " ");
       	    r = m.group();
    	}
    	
        return r;
      }
	
    /**
     * A null fix counts as outside. The bounds come from mMapInfo, loaded by getMapFiles; the
     * handlers call this only in custom-map state.
     */
    private boolean isLocationOnBoundary(Location location) {
    	return location != null ? PointUtils.isOnValidBoundary(location, mMapInfo.getNorthLatitude(), mMapInfo.getSouthLatitude(), mMapInfo.getEastLongitude(), mMapInfo.getWestLongitude()) : false;
    }
    
    @Override
	protected void onPause() {
		// Cancels running tasks, tears down the maps and stops GPS, then writes mode and map state
		// to Prefs on a separate thread so the storage write stays off the UI thread.
		super.onPause();
		mPause = true;
		onCancelRunningTasks();
		detachMap();
		LocationUtils.stopGps(mLocationManager, mSingleUpdateListener);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Prefs.setCurrentPoiMode(mCurrentMode);
				Prefs.setCurrentPoiMapState(mCurrentMapState);
			}
			
		}).start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A popup left open from before the pause is closed.
		if(mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		}
		// Views are rebuilt only on return from a pause. On first start, LoadPoiTask or
		// LoadGiftTask handles this, and a load that onPause cancelled starts again here.
		if (mPause) {
			mPause = false;
			// onCancelRunningTasks nulls only tasks it cancelled while running, so a null here
			// means the load never finished and starts over; otherwise only the detail views are
			// refreshed. For a POI the gift field is null from the start, so only the POI task
			// decides.
			if (mLoadPoiTask == null && mLoadGiftTask == null) {
				if(mPoi.getNumber().startsWith("G")) {
					mLoadGiftTask = new LoadGiftTask();
					mLoadGiftTask.execute((Void) null);
				} else {
					mLoadPoiTask = new LoadPoiTask();
					mLoadPoiTask.execute((Void) null);
				}
			} else {
				updateViews();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter exists only when a load task found at least one photo.
		if(mGalleryAdapter != null) {
			mGalleryAdapter.release();
			mGallery.setAdapter(null);
		}
	}
	
	/**
	 * Runs on a load task's background thread; enables all six entries, with titles and icons
	 * taken at matching indices. The update tasks later turn CALL and ADD_TO_CONTACT off when
	 * there is no phone.
	 */
	private void initOptionMenus() {
		Integer[] icons = {
				R.drawable.menu_call_button,
				R.drawable.menu_add_contact_button,
				R.drawable.menu_share_button
	    };
		
		Integer[] map_icons = {
				R.drawable.menu_mylocation_button,
				R.drawable.menu_path_plan_button,
				R.drawable.menu_share_button
	    };
		
		for (int i = 0; i < FUNC.COLUMNS.length; i++) {
			mMenuOptions.put(FUNC.COLUMNS[i], true);
			mMenuTitles.put(FUNC.COLUMNS[i], mInfoMenu[i]);
			mMenuIcons.put(FUNC.COLUMNS[i], getResources().getDrawable(icons[i]));
		}
		
		for (int i = 0; i < MAP_FUNC.COLUMNS.length; i++) {
			mMenuOptions.put(MAP_FUNC.COLUMNS[i], true);
			mMenuTitles.put(MAP_FUNC.COLUMNS[i], mMapMenu[i]);
			mMenuIcons.put(MAP_FUNC.COLUMNS[i], getResources().getDrawable(map_icons[i]));
		}
	}
	
	/**
	 * Fills the share text afresh on every call; each load task calls it once.
	 */
	private void initShareInfo() {
		LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
		About about = provider.fetchAbout();
		mShareInfo.setLength(0);
		// The two about values are joined with no separator between them.
		mShareInfo.append(about.get("share_gmail"));
		mShareInfo.append(about.get("share_gmail_url"));
	}
	
	/**
	 * Cancels, with interruption, only tasks in RUNNING state and nulls those fields; pending or
	 * finished tasks keep theirs. A cancelled AsyncTask runs onCancelled instead of onPostExecute,
	 * so its UI step never happens.
	 */
	private void onCancelRunningTasks() {
		if (mLoadPoiTask != null) {
			AsyncTask.Status mLoadPoiTaskStatus = mLoadPoiTask.getStatus();
			if (mLoadPoiTaskStatus == AsyncTask.Status.RUNNING) {
				mLoadPoiTask.cancel(true);
				mLoadPoiTask = null;
			}
		}
		
		if (mLoadGiftTask != null) {
			AsyncTask.Status mLoadGiftTaskStatus = mLoadGiftTask.getStatus();
			if (mLoadGiftTaskStatus == AsyncTask.Status.RUNNING) {
				mLoadGiftTask.cancel(true);
				mLoadGiftTask = null;
			}
		}
		
		if (mUpdatePoiViewsTask != null) {
			AsyncTask.Status mUpdatePoiViewsTaskStatus = mUpdatePoiViewsTask.getStatus();
			if (mUpdatePoiViewsTaskStatus == AsyncTask.Status.RUNNING) {
				mUpdatePoiViewsTask.cancel(true);
				mUpdatePoiViewsTask = null;
			}
		}
		
		if (mUpdateGiftViewsTask != null) {
			AsyncTask.Status mUpdateGiftViewsTaskStatus = mUpdateGiftViewsTask.getStatus();
			if (mUpdateGiftViewsTaskStatus == AsyncTask.Status.RUNNING) {
				mUpdateGiftViewsTask.cancel(true);
				mUpdateGiftViewsTask = null;
			}
		}
		
		if (mLoadMapTask != null) {
			AsyncTask.Status mLoadMapTaskStatus = mLoadMapTask.getStatus();
			if (mLoadMapTaskStatus == AsyncTask.Status.RUNNING) {
				mLoadMapTask.cancel(true);
				mLoadMapTask = null;
			}
		}
		
		if (mSwitchModeTask != null) {
			AsyncTask.Status mSwitchModeTaskStatus = mSwitchModeTask.getStatus();
			if (mSwitchModeTaskStatus == AsyncTask.Status.RUNNING) {
				mSwitchModeTask.cancel(true);
				mSwitchModeTask = null;
			}
		}
		
		if (mAddOrRemoveBackpackTask != null) {
			AsyncTask.Status mAddOrRemoveBackpackTaskStatus = mAddOrRemoveBackpackTask.getStatus();
			if (mAddOrRemoveBackpackTaskStatus == AsyncTask.Status.RUNNING) {
				mAddOrRemoveBackpackTask.cancel(true);
				mAddOrRemoveBackpackTask = null;
			}
		}
		
	}
	
	/**
	 * onPreExecute shows progress and detaches both maps; the background step only flips the mode,
	 * (0+1)%2 = 1 for map and (1+1)%2 = 0 for info. onPostExecute shows the matching containers,
	 * loads the current map kind in map mode, and sets the button to the icon of the other mode.
	 */
	public class SwitchModeTask extends AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
			detachMap();
		}
		
		@Override
		protected String doInBackground(Boolean... params) {
			// The caller must pass exactly one Boolean; switchMode always does.
			boolean updateState = params[0];
			if(updateState) {
				mCurrentMode = (mCurrentMode + 1) % 2;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if (mCurrentMode == POI_TOGGLE_STATE.MAP_MODE) {
				mSwitchModeBtn.setImageDrawable(mListModeImage);
				mInfoContainer.setVisibility(View.GONE);
				mControlBar.setVisibility(View.GONE);
				mMapContainer.setVisibility(View.VISIBLE);
				setMapToggleState(mCurrentMapState);
			} else {
				mSwitchModeBtn.setImageDrawable(mMapModeImage);
				mInfoContainer.setVisibility(View.VISIBLE);
				mControlBar.setVisibility(View.VISIBLE);
				mMapContainer.setVisibility(View.GONE);
			}
			mProgressDialog.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads map data off the UI thread, then adds the panel to the custom map container; if
	 * getMapFiles failed, its null result goes to the panel unchanged.
	 */
	public class LoadMapTask extends AsyncTask<Void, Void, List<MapFile>> {
		@Override
		protected List<MapFile> doInBackground(Void... params) {
			return getMapFiles();
		}

		@Override
		protected void onPostExecute(List<MapFile> files) {
			View customView = getCustomMap(files);
			mCustomMapView.addView(customView, params);
			mCustomMapView.setVisibility(View.VISIBLE);
			super.onPostExecute(files);
		}
	}
	
	/**
	 * Background step: menu entries, share text, map state, and the list of photos present on
	 * disk. UI step: binds the POI-only views, sets up the gallery and dots, then calls
	 * updateViews, which continues through UpdatePoiViewsTask.
	 */
	private class LoadPoiTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			initOptionMenus();
			initShareInfo();
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			// The force_google_map extra chooses the Google map; without it the custom map is
			// used.
			mCurrentMapState = mForceGoogleMap ? POI_TOGGLE_STATE.GOOGLE_MAP : POI_TOGGLE_STATE.CUSTOM_MAP;
			// Photos are keyed by the POI's own number when it starts with "H" and by its area
			// otherwise, so such POIs in one area share one photo set.
			if(mPoi.getNumber().startsWith("H")) {
				mPoiPhotos = provider.fetchPoiPhotoByNumber(mPoi.getNumber());
			} else {
				mPoiPhotos = provider.fetchPoiPhotoByNumber(mPoi.getArea());
			}
			
			mImages.clear();
			if (mPoiPhotos != null) {
				for(String photo : mPoiPhotos.getPhotos()) {
					// The path is app path, separator, images, separator, name; names with no file
					// there are dropped, so the gallery lists only photos on disk.
					final String path = String.format("%s%s%s%s%s", Prefs.getAppPath(), File.separator, IMAGES_FOLDER, File.separator, photo);
					if (new File(path).exists()) {
						mImages.add(photo);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String name) {
			// These views are looked up only on the POI path; UpdatePoiViewsTask reads them
			// afterwards.
			mTipContainer = (LinearLayout) findViewById(R.id.tipContainer);
			mIntroContainer = (LinearLayout) findViewById(R.id.introContainer);
			mTrafficContainer = (LinearLayout) findViewById(R.id.trafficContainer);
			mIndicatorContainer = (LinearLayout) findViewById(R.id.indicatorContainer);
			mMorningIndicator = (TextView) findViewById(R.id.morning_indicator);
			mNoonIndicator = (TextView) findViewById(R.id.noon_indicator);
			mNightIndicator = (TextView) findViewById(R.id.night_indicator);
			mBussinessHoursText = (TextView) findViewById(R.id.bussiness_hours_text);
			mTrafficText = (TextView) findViewById(R.id.traffic_text);
			if (mImages.size() > 0) {
				mGalleryAdapter = new GalleryAdapter(mCtx, mImages);
				mGallery.setAdapter(mGalleryAdapter);
				mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						mImagePosition = position;
						updateIndicators();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				updateIndicators();
				// Dots are added only for two or more photos; with exactly one, mIndicatorMap
				// stays empty.
				if (mImages.size() > 1) {
					int count = 0;
					for (String image : mImages) {
						View view = mInflater.inflate(R.layout.circle, null);
						mIndicator.addView(view, params);
						mIndicatorMap.put(count, view);
						count++;
					}
				}

				mGalleryContainer.setVisibility(View.VISIBLE);
			} else {
				mGalleryContainer.setVisibility(View.GONE);
			}
			updateViews();
			super.onPostExecute(name);
		}
	}
	
	/**
	 * Reads backpack state in the background, then shows or hides each detail block by whether its
	 * field is non-empty, sets the CALL and ADD_TO_CONTACT flags from the phone, and ends with
	 * initStates.
	 */
	public class UpdatePoiViewsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			UserDataProvider userDataProvider = UserDataProvider.getInstance(getApplicationContext());
			mIsOnBackpack = userDataProvider.isBackpackExists(0, mPoi.getId());
			return null;
		}

		@Override
		protected void onPostExecute(final String name) {
			if (mPoi != null) {
				if (!StringUtils.isEmpty(mPoi.getVisitTime())) {
					final String indicator = mPoi.getVisitTime();
					// Visit time is matched by resource substrings, each lighting its own
					// indicator, e.g. text containing the morning and night words lights the first
					// and third. The container shows when any matches; with text that matches
					// none, its visibility stays as it was.
					if (indicator.contains(getString(R.string.morning))) {
						mMorningIndicator.setCompoundDrawablesWithIntrinsicBounds(null, mIndicatorOn, null, null);
					} else {
						mMorningIndicator.setCompoundDrawablesWithIntrinsicBounds(null, mIndicatorOff, null, null);
					}
					if (indicator.contains(getString(R.string.noon))) {
						mNoonIndicator.setCompoundDrawablesWithIntrinsicBounds(null, mIndicatorOn, null, null);
					} else {
						mNoonIndicator.setCompoundDrawablesWithIntrinsicBounds(null, mIndicatorOff, null, null);
					}
					if (indicator.contains(getString(R.string.night))) {
						mNightIndicator.setCompoundDrawablesWithIntrinsicBounds(null, mIndicatorOn, null, null);
					} else {
						mNightIndicator.setCompoundDrawablesWithIntrinsicBounds(null, mIndicatorOff, null, null);
					}
					if (indicator.contains(getString(R.string.morning)) || indicator.contains(getString(R.string.noon))
							|| indicator.contains(getString(R.string.night))) {
						mIndicatorContainer.setVisibility(View.VISIBLE);
					}
				} else {
					mIndicatorContainer.setVisibility(View.GONE);
				}

				if(!StringUtils.isEmpty(mPoi.getBussinessHours())) {
					mBussinessHoursText.setText(mPoi.getBussinessHours());
					mBussinessHoursText.setVisibility(View.VISIBLE);
				} else {
					mBussinessHoursText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getNote())) {
					mNoteText.setText(mPoi.getNote());
					mNoteText.setVisibility(View.VISIBLE);
				} else {
					mNoteText.setVisibility(View.GONE);
				}
				
				// The tip block shows whenever any of its three parts shows.
				if (mIndicatorContainer.getVisibility() == View.VISIBLE || !StringUtils.isEmpty(mPoi.getBussinessHours()) || !StringUtils.isEmpty(mPoi.getNote())) {
					mTipContainer.setVisibility(View.VISIBLE);
				} else {
					mTipContainer.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getIntroduction())) {
					mIntroText.setText(mPoi.getIntroduction());
					mIntroContainer.setVisibility(View.VISIBLE);
				} else {
					mIntroContainer.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getTraffic())) {
					mTrafficText.setText(mPoi.getTraffic());
					mTrafficContainer.setVisibility(View.VISIBLE);
				} else {
					mTrafficContainer.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getTel())) {
					// Each number goes on its own line after the heading and a blank line: "A；B"
					// gives the heading, an empty line, then A and B.
					String[] phoneList = mPoi.getTel().trim().split("；");
					StringBuilder phoneNumber = new StringBuilder();
					phoneNumber.append(getString(R.string.telephone));
					phoneNumber.append("\n");
					for (String phone : phoneList) {
						phoneNumber.append("\n").append(phone);
					}
					mTelText.setText(phoneNumber.toString());
					mTelText.setVisibility(View.VISIBLE);
					// buildMenu reads these flags, so a POI without a phone offers neither calling
					// nor adding a contact.
					mMenuOptions.put(FUNC.CALL, true);
					mMenuOptions.put(FUNC.ADD_TO_CONTACT, true);
				} else {
					mTelText.setVisibility(View.GONE);
					mMenuOptions.put(FUNC.CALL, false);
					mMenuOptions.put(FUNC.ADD_TO_CONTACT, false);
				}
				
				if(!StringUtils.isEmpty(mPoi.getAddress())) {
					mAddressText.setText(new StringBuilder(getString(R.string.address)).append("\n\n").append(mPoi.getAddress().trim()));
					mAddressText.setVisibility(View.VISIBLE);
				} else {
					mAddressText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getWeb())) {
					mWebText.setText(new StringBuilder(getString(R.string.website)).append("\n\n").append(mPoi.getWeb().trim()));
					mWebText.setVisibility(View.VISIBLE);
				} else {
					mWebText.setVisibility(View.GONE);
				}
				// The image names the action available: remove when the POI is already in the
				// backpack, add otherwise.
				mAddOrRemoveBackpackBtn.setImageResource(mIsOnBackpack ? R.drawable.ic_button_remove_from_backpack : R.drawable.ic_button_add_to_backpack);
			} else {
				mTipContainer.setVisibility(View.GONE);
				mIntroContainer.setVisibility(View.GONE);
				mTrafficContainer.setVisibility(View.GONE);
			}
			
			mProgressDialog.setVisibility(View.GONE);
			initStates();
			
			super.onPostExecute(name);
		}
		
	}
	
	/**
	 * Reads membership and flips it in the background; exists keeps the state before the flip, so
	 * onPostExecute shows the add image after a removal and the remove image after an add.
	 */
	private class AddOrRemoveBackpackTask extends AsyncTask<Void, Void, String> {
		
		private boolean exists = false;
		@Override
		protected String doInBackground(Void... params) {
			UserDataProvider provider = UserDataProvider.getInstance(getApplicationContext());
			exists = provider.isBackpackExists(0, mPoi.getId());
			if(exists) {
				provider.removeBackpack(0, mPoi.getId());
			} else {
				provider.addBackpack(0, mPoi.getId());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String name) {
			mAddOrRemoveBackpackBtn.setImageResource(exists ? R.drawable.ic_button_add_to_backpack : R.drawable.ic_button_remove_from_backpack);
			super.onPostExecute(name);
		}
	}
	
	/**
	 * Gift counterpart of LoadPoiTask that fills the detail views itself and calls initStates
	 * directly instead of going through updateViews. A gift from the intent is kept; otherwise it
	 * is fetched by number. Photos are keyed by the gift's own number.
	 */
	public class LoadGiftTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			initOptionMenus();
			initShareInfo();
			
			// Gifts are fixed to the Google map, so mForceGoogleMap is not consulted here.
			mCurrentMapState = POI_TOGGLE_STATE.GOOGLE_MAP;
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			
			if(mGift == null) {
				mGift = provider.fetchGiftByNumber(mPoi.getNumber());
			}
			
			mPoiPhotos = provider.fetchPoiPhotoByNumber(mPoi.getNumber());
			
			mImages.clear();
			if (mPoiPhotos != null) {
				for(String photo : mPoiPhotos.getPhotos()) {
					final String path = String.format("%s%s%s%s%s", Prefs.getAppPath(), File.separator, IMAGES_FOLDER, File.separator, photo);
					if (new File(path).exists()) {
						mImages.add(photo);
					}
				}
			}
			// Backpack state is read here because no separate update task runs on the first gift
			// load.
			mIsOnBackpack = UserDataProvider.getInstance(getApplicationContext()).isBackpackExists(0, mPoi.getId());
			return null;
		}

		@Override
		protected void onPostExecute(final String name) {
			if (mPoi != null) {
				if(!StringUtils.isEmpty(mPoi.getNote())) {
					mNoteText.setText(mPoi.getNote());
					mNoteText.setVisibility(View.VISIBLE);
				} else {
					mNoteText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getIntroduction())) {
					mIntroText.setText(mPoi.getIntroduction());
					mIntroText.setVisibility(View.VISIBLE);
				} else {
					mIntroText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getTel())) {
					String[] phoneList = mPoi.getTel().trim().split("；");
					StringBuilder phoneNumber = new StringBuilder();
					phoneNumber.append(getString(R.string.telephone));
					phoneNumber.append("\n");
					for (String phone : phoneList) {
						phoneNumber.append("\n").append(phone);
					}
					mTelText.setText(phoneNumber.toString());
					mTelText.setVisibility(View.VISIBLE);
					mMenuOptions.put(FUNC.CALL, true);
					mMenuOptions.put(FUNC.ADD_TO_CONTACT, true);
				} else {
					mTelText.setVisibility(View.GONE);
					mMenuOptions.put(FUNC.CALL, false);
					mMenuOptions.put(FUNC.ADD_TO_CONTACT, false);
				}
				
				if(!StringUtils.isEmpty(mPoi.getAddress())) {
					mAddressText.setText(new StringBuilder(getString(R.string.address)).append("\n\n").append(mPoi.getAddress().trim()));
					mAddressText.setVisibility(View.VISIBLE);
				} else {
					mAddressText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getWeb())) {
					mWebText.setText(new StringBuilder(getString(R.string.website)).append("\n\n").append(mPoi.getWeb().trim()));
					mWebText.setVisibility(View.VISIBLE);
				} else {
					mWebText.setVisibility(View.GONE);
				}
				
				if (mImages.size() > 0) {
					mGalleryAdapter = new GalleryAdapter(mCtx, mImages);
					mGallery.setAdapter(mGalleryAdapter);
					mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							mImagePosition = position;
							updateIndicators();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});

					updateIndicators();
					if (mImages.size() > 1) {
						int count = 0;
						for (String image : mImages) {
							View view = mInflater.inflate(R.layout.circle, null);
							mIndicator.addView(view, params);
							mIndicatorMap.put(count, view);
							count++;
						}
					}

					mGalleryContainer.setVisibility(View.VISIBLE);
				} else {
					mGalleryContainer.setVisibility(View.GONE);
				}
				mAddOrRemoveBackpackBtn.setImageResource(mIsOnBackpack ? R.drawable.ic_button_remove_from_backpack : R.drawable.ic_button_add_to_backpack);
				mAddOrRemoveBackpackBtn.setEnabled(true);
				mPropertiesContainer.setVisibility(View.VISIBLE);
				
			} else {
				mPropertiesContainer.setVisibility(View.GONE);
			}
			
			mProgressDialog.setVisibility(View.GONE);
			initStates();
			super.onPostExecute(name);
		}
	}
	
	/**
	 * Runs when a gift page resumes; the background step does nothing, and the backpack image
	 * reuses mIsOnBackpack from the last read instead of reading it again, before initStates
	 * redraws the mode.
	 */
	public class UpdateGiftViewsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(final String name) {
			if (mPoi != null) {
				if(!StringUtils.isEmpty(mPoi.getNote())) {
					mNoteText.setText(mPoi.getNote());
					mNoteText.setVisibility(View.VISIBLE);
				} else {
					mNoteText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getIntroduction())) {
					mIntroText.setText(mPoi.getIntroduction());
					mIntroText.setVisibility(View.VISIBLE);
				} else {
					mIntroText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getTel())) {
					String[] phoneList = mPoi.getTel().trim().split("；");
					StringBuilder phoneNumber = new StringBuilder();
					phoneNumber.append(getString(R.string.telephone));
					phoneNumber.append("\n");
					for (String phone : phoneList) {
						phoneNumber.append("\n").append(phone);
					}
					mTelText.setText(phoneNumber.toString());
					mTelText.setVisibility(View.VISIBLE);
					mMenuOptions.put(FUNC.CALL, true);
					mMenuOptions.put(FUNC.ADD_TO_CONTACT, true);
				} else {
					mTelText.setVisibility(View.GONE);
					mMenuOptions.put(FUNC.CALL, false);
					mMenuOptions.put(FUNC.ADD_TO_CONTACT, false);
				}
				
				if(!StringUtils.isEmpty(mPoi.getAddress())) {
					mAddressText.setText(new StringBuilder(getString(R.string.address)).append("\n\n").append(mPoi.getAddress().trim()));
					mAddressText.setVisibility(View.VISIBLE);
				} else {
					mAddressText.setVisibility(View.GONE);
				}
				
				if(!StringUtils.isEmpty(mPoi.getWeb())) {
					mWebText.setText(new StringBuilder(getString(R.string.website)).append("\n\n").append(mPoi.getWeb().trim()));
					mWebText.setVisibility(View.VISIBLE);
				} else {
					mWebText.setVisibility(View.GONE);
				}
				
				mAddOrRemoveBackpackBtn.setImageResource(mIsOnBackpack ? R.drawable.ic_button_remove_from_backpack : R.drawable.ic_button_add_to_backpack);
				mAddOrRemoveBackpackBtn.setEnabled(true);
				mPropertiesContainer.setVisibility(View.VISIBLE);
				
			} else {
				mPropertiesContainer.setVisibility(View.GONE);
			}
			
			mProgressDialog.setVisibility(View.GONE);
			initStates();
			
			super.onPostExecute(name);
		}
	}
}
