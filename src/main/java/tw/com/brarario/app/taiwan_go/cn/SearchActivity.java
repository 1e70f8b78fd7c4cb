/*
 * Runs an Android search screen over points of interest held in a local database, where a search
 * can come from typed text, a suggested keyword or a past search. onCreate reads an optional
 * "from" title, builds the views, and starts LoadKeywordsTask, which fills the autocomplete list
 * and a block of recommended keywords. Each search trigger starts a SearchTask that runs doSearch
 * off the UI thread behind a progress dialog, then either shows a toast or opens
 * SearchResultActivity. A popup menu stands in for the options menu and offers showing history
 * (ShowHistoryTask) or clearing it after confirmation (CleanUpHistoryTask); both rebuild
 * mSearchRecommendLayout and re-add the saved recommendation block. onPause cancels any running
 * history, cleanup or search task.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.Keyword;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.SearchHistory;
import tw.com.brarario.app.ui.PopupMenu;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class SearchActivity extends Activity {
	
	private static final String TAG = SearchActivity.class.getSimpleName();
	
	/**
	 * Alias for the activity, used as the Context for dialogs, toasts and adapters from the
	 * anonymous and inner classes.
	 */
	private Activity mCtx = this;
	
	/**
	 * Created on the UI thread; SearchTask posts its no-result toast through it.
	 */
	private Handler mHandler = new Handler();
	
	private LayoutInflater mInflater;
	
	/**
	 * Each task field holds the latest instance so onCancelRunningTasks can reach it; every
	 * trigger makes a new instance because an AsyncTask can be executed only once.
	 */
	private LoadKeywordsTask mLoadKeywordsTask;

	private ShowHistoryTask mShowHistoryTask;

	private CleanUpHistoryTask mCleanUpHistoryTask;
	
	private SearchTask mSearchTask;

	private AutoCompleteTextView mKeywordText;

	private ImageButton mSearchBtn;
	
	/**
	 * Shared by successive SearchTask runs and by onCancelRunningTasks, which dismisses it when a
	 * search is cancelled.
	 */
	private ProgressDialog mProgressDialog;
	
	private PopupMenu mPopupMenu;

	private PopupMenu.MenuBodyAdapter mMenuBodyAdapter;

	private RelativeLayout mLayout;

	/**
	 * The container is built once by LoadKeywordsTask and re-added after mSearchRecommendLayout is
	 * cleared; it stays null when the database has no default keywords.
	 */
	private LinearLayout mSearchRecommendLayout, mSearchRecommendContainer;

	/**
	 * mParams gives full-width, wrap-content rows; mDivider_params gives full-width dividers one
	 * scaled unit high.
	 */
	private LinearLayout.LayoutParams mParams, mDivider_params;
	
	private String mFrom;
	
	/**
	 * Set in onPause and cleared in onResume; the shown code reads it only in onResume.
	 */
	private boolean mPause = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);
		
		// Extras are null when the activity starts without any, and then mFrom stays null and the
		// title is left unchanged.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("from")) {
				mFrom = b.getString("from");
			}
		}
		
		// buildViews must run first, because LoadKeywordsTask's onPostExecute uses mKeywordText,
		// mInflater, mSearchRecommendLayout and both layout params set up there.
		buildViews();
		updateViews();
	}
	
	private void buildViews() {
		mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mDivider_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LayoutHelper.getScaledSize(mCtx, 1));
		
		mLayout = (RelativeLayout) findViewById(R.id.search);
		mKeywordText = (AutoCompleteTextView) findViewById(R.id.search_text);
		mKeywordText.setOnFocusChangeListener(mOnFocusChangeListener);
		mKeywordText.setOnEditorActionListener(mOnEditorActionListener);
		
		mSearchBtn = (ImageButton) findViewById(R.id.search_button);
		mSearchBtn.setOnClickListener(mOnClickListener);

		mSearchRecommendLayout = (LinearLayout) findViewById(R.id.search_recommend);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = LayoutHelper.getInnerTitleBar(mCtx, true, false, false);
		TextView title = (TextView) v.findViewById(R.id.title);
		// The title is replaced only when a non-empty "from" value was passed in.
		if (!StringUtils.isEmpty(mFrom)) {
			title.setText(mFrom);
		}
	}
	
	private void updateViews() {
		mLoadKeywordsTask = new LoadKeywordsTask();
		// The single null argument is never read by doInBackground.
		mLoadKeywordsTask.execute(new Void[] {null});
	}
	
	private void showHistorys() {
		mShowHistoryTask = new ShowHistoryTask();
		mShowHistoryTask.execute(new Void[] {null});
	}

	private void showCleanUpHistoryDialog() {
		// Only the positive button starts CleanUpHistoryTask; the negative one just closes the
		// dialog.
		new AlertDialog.Builder(mCtx)
			.setMessage(R.string.alert_clean_up_history)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mCleanUpHistoryTask = new CleanUpHistoryTask();
					mCleanUpHistoryTask.execute(new Void[] {null});
				}	
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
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
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The text is trimmed, and an empty string is still searched, in which case doSearch
			// returns every POI.
			String keyword = SearchActivity.this.mKeywordText.getText().toString().trim();
			mSearchTask = new SearchTask(mCtx);
			mSearchTask.execute(new String[] {keyword});
		}
	};
			
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Whenever the field gains focus, including from requestFocus after the lists
				// load, the soft keyboard is asked to stay visible.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	};
	
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	boolean handled = false;
	        // Only an Enter press, which arrives as IME_NULL with a key event, is handled, and
	        // only on key-down so one press starts one search; any other action returns false and
	        // gets default handling.
	        if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	        	String keyword = SearchActivity.this.mKeywordText.getText().toString().trim();
				mSearchTask = new SearchTask(mCtx);
				mSearchTask.execute(new String[] {keyword});
				handled = true;
	        }
	        return handled;
	    }
	};

	/**
	 * Runs on SearchTask's worker thread. For example, if the name matches are [A, B] and the
	 * keyword matches are [B, C], ids becomes [A, B] and the result is [A, B, C]. Duplicates
	 * inside the name matches are kept as returned.
	 */
	private List<Poi> doSearch(String keyword) {
		List<Poi> resultPois = new ArrayList<Poi>();
		List<String> ids = new ArrayList<String>();
		LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
		
		if (!StringUtils.isEmpty(keyword)) {
			// name matches first, then keyword matches not already found by name
			resultPois.addAll(provider.fetchPoisByName(keyword));
			List<Poi> filteredPois = provider.fetchPoisByKeyword(keyword);
			// Ids of the name matches are collected so keyword matches can be checked against them
			// by id rather than by object identity.
			for (Poi poi: resultPois) {
				ids.add(poi.getId());
			}
			for (Poi poi : filteredPois) {
				if (!ids.contains(poi.getId())) {
					resultPois.add(poi);
				}
			} 
		} else {
			resultPois.addAll(provider.fetchAllPois());
		}
		return resultPois;
	}

	/**
	 * The keyword is captured in doInBackground and reused in onPostExecute; only the keyword goes
	 * into the intent, and the result list just decides between the toast and the result screen.
	 */
	public class SearchTask extends AsyncTask<String, Void, List<Poi>> {
		private Context ctx;
		
		private String keyword;
		
		public SearchTask(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A dialog left from an earlier search is dismissed before the field is overwritten,
			// so it does not stay on screen unreachable.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = new ProgressDialog(ctx);	
			mProgressDialog.setMessage(getString(R.string.searching));
			mProgressDialog.setIndeterminate(true);
			// Back can dismiss the dialog, but no cancel listener is attached, so the search keeps
			// running and its result still arrives.
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}

		@Override
		protected List<Poi> doInBackground(String... params) {
			keyword = params[0];
			return doSearch(keyword);
		}

		@Override
		protected void onPostExecute(List<Poi> srp) {
			if (srp.size() == 0) {
				// Every "--" in the no-result string is replaced by the searched keyword.
				final String result = getString(R.string.no_suitable_search_result).replace("--", keyword);
				// onPostExecute already runs on the UI thread, so posting only defers the toast to
				// a later pass of the same message queue.
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(mCtx, result, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				Intent intent = new Intent(mCtx, SearchResultActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);
			}
			
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
			
			super.onPostExecute(srp);
		}
	}

	/**
	 * Suggestions are each POI title followed by its keywords that are not already listed; titles
	 * are added without that check. For example, POIs "Temple" with keywords [old] and "Market"
	 * with keywords [old, food] give [Temple, old, Market, food].
	 */
	private class LoadKeywordsTask extends AsyncTask<Void, Void, String> {
		List<String> titles = new ArrayList<String>();
		List<Keyword> defaultKeywords = new ArrayList<Keyword>();
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			titles.clear();
			defaultKeywords.clear();
			List<Poi> pois = new ArrayList<Poi>();
			
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			pois.addAll(provider.fetchAllPois());
			defaultKeywords.addAll(provider.fetchAllKeywords());
			
			for (Poi poi : pois) {
				titles.add(poi.getTitle());
				for (String keyword : poi.getKeywords()) {
					if (!titles.contains(keyword)) {
						titles.add(keyword);
					}
				}
			}
			return null;
		}
		
		protected void onPostExecute(String result) {
			// The titles list is handed straight to the adapter as the dropdown's entries.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx, R.layout.list_item, titles);
			mKeywordText.setAdapter(adapter);

			// The recommendation block is built only when default keywords exist; otherwise
			// mSearchRecommendContainer stays null and the history tasks skip re-adding it.
			if (defaultKeywords.size() > 0) {
				mSearchRecommendContainer = new LinearLayout(mCtx);
				mSearchRecommendContainer.setOrientation(LinearLayout.VERTICAL);

				TextView titleText = (TextView) mInflater.inflate(R.layout.head_title, null);
				titleText.setText(R.string.default_keyword);
				mSearchRecommendContainer.addView(titleText);
				
				for (final Keyword keyword : defaultKeywords) {
					View view = mInflater.inflate(R.layout.search_keyword, null);
					TextView searchHistory = (TextView) view;
					searchHistory.setText(keyword.getKeyword());
					// Tapping a recommended keyword searches for that keyword directly and leaves
					// the text field as it is.
					searchHistory.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mSearchTask = new SearchTask(mCtx);
							mSearchTask.execute(new String[] {keyword.getKeyword()});
						}
					});
					mSearchRecommendContainer.addView(view, mParams);
					
					// A divider follows every row, the last one included.
					View divider = mInflater.inflate(R.layout.spliter, null);
					mSearchRecommendContainer.addView(divider, mDivider_params);
				}
				mSearchRecommendLayout.addView(mSearchRecommendContainer, mParams);
			}

			mKeywordText.requestFocus();
			
			super.onPostExecute(result);
		}
	}

	/**
	 * onPreExecute clears the layout on the UI thread, doInBackground reads the stored history,
	 * and onPostExecute rebuilds the layout with the recommendation block, a heading, and one
	 * tappable row plus a divider per entry.
	 */
	private class ShowHistoryTask extends AsyncTask<Void, Void, String> {
		List<SearchHistory> historys;

		protected void onPreExecute() {
			super.onPreExecute();

			mSearchRecommendLayout.removeAllViews();
		}

		@Override
		protected String doInBackground(Void... params) {
			UserDataProvider userDataProvider = UserDataProvider.getInstance(getApplicationContext());
			historys = userDataProvider.fetchSearchHistorys();
			return null;
		}

		protected void onPostExecute(String result) {
			if (mSearchRecommendContainer != null) {
				// The container was detached by removeAllViews in onPreExecute, so it has no
				// parent and can be added again; addView throws for a child that still has one.
				mSearchRecommendLayout.addView(mSearchRecommendContainer, mParams);
			}

			// With no history, only the toast appears and the loop below adds nothing.
			if (historys.size() > 0) {
				TextView titleText = (TextView) mInflater.inflate(R.layout.head_title, null);
				titleText.setText(R.string.search_history);
				mSearchRecommendLayout.addView(titleText);
			} else {
				Toast.makeText(mCtx, R.string.no_history_record, Toast.LENGTH_SHORT).show();
			}

			for (final SearchHistory history : historys) {
				View view = mInflater.inflate(R.layout.search_keyword, null);
				TextView searchHistory = (TextView) view;
				searchHistory.setText(history.getKeyword());
				searchHistory.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSearchTask = new SearchTask(mCtx);
						mSearchTask.execute(new String[] {history.getKeyword()});
					}
				});
				mSearchRecommendLayout.addView(view, mParams);

				View divider = mInflater.inflate(R.layout.spliter, null);
				mSearchRecommendLayout.addView(divider, mDivider_params);
			}

			mKeywordText.requestFocus();

			super.onPostExecute(result);
		}
	}

	/**
	 * success comes from removeAllSearchHistorys; the toast needs it, but the layout is reset
	 * whether or not the removal succeeded.
	 */
	private class CleanUpHistoryTask extends AsyncTask<Void, Void, String> {
		private boolean success = false;

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			UserDataProvider userDataProvider = UserDataProvider.getInstance(getApplicationContext());
			success = userDataProvider.removeAllSearchHistorys();
			return null;
		}

		protected void onPostExecute(String result) {
			if (success) {
				Toast.makeText(mCtx, R.string.alert_history_cleaned, Toast.LENGTH_SHORT).show();
			}

			// This clears any history rows added by ShowHistoryTask, leaving only the
			// recommendation block.
			mSearchRecommendLayout.removeAllViews();
			if (mSearchRecommendContainer != null) {
				mSearchRecommendLayout.addView(mSearchRecommendContainer, mParams);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Attached to the popup's content view, which is focusable, so the Menu key reaches this
	 * listener while the popup is up and toggles it.
	 */
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;  
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (SearchActivity.this.mPopupMenu.isShowing()) {
					mPopupMenu.dismiss();
				} else {
					mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
				}
				handled = true;
			}

			return handled;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One blank, transparent item gives the menu panel an entry, so onMenuOpened is reached.
		menu.add("").setIcon(android.R.color.transparent);
		
		// buildMenu also shows the popup right away, so the first Menu press displays it.
		buildMenu();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (mPopupMenu != null && !mPopupMenu.isShowing()) {
			mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);	
		}
		// Returning false keeps the system menu from opening, so only the popup appears.
		return false;
	}
	
	/**
	 * Names and icons pair by index. The adapter is kept across calls, while the popup is
	 * recreated each time this runs.
	 */
	private void buildMenu() {
		String [] menuName = new String[] { 
			getString(R.string.show_history), 
			getString(R.string.clean_history)
		};

		Drawable showHistoryImage = getResources().getDrawable(R.drawable.menu_history_button);
		Drawable cleanHistoryImage = getResources().getDrawable(R.drawable.menu_clean_history_button);
		Drawable [] menuIcon = new Drawable[] { 
			showHistoryImage,
			cleanHistoryImage
		};

		if (mMenuBodyAdapter == null) {
			mMenuBodyAdapter = new PopupMenu.MenuBodyAdapter(mCtx);
		}
		mMenuBodyAdapter.setEntries(menuName, menuIcon);
				
		mPopupMenu = new PopupMenu(mCtx,
				mOnMenuClickListener, mMenuBodyAdapter, Color.TRANSPARENT,
				R.style.PopupAnimation);
		
		mPopupMenu.setFocusable(true);
		
		mPopupMenu.update();
		mPopupMenu.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);

		mPopupMenu.getContentView().setOnKeyListener(mOnKeyListener);
		mPopupMenu.getContentView().setFocusableInTouchMode(true);
	}

	
	private AdapterView.OnItemClickListener mOnMenuClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items are matched by their label against the same string resources used in
			// buildMenu, so the labels and these checks must stay in step.
			String item = ((PopupMenu.MenuBodyAdapter)parent.getAdapter()).getItem(position).toString();
			
			if(item.equals(getString(R.string.show_history))) {
				if (mPopupMenu.isShowing()) {
					mPopupMenu.dismiss();
				}

				showHistorys();
			}
			
			if(item.equals(getString(R.string.clean_history))) {
				if (mPopupMenu.isShowing()) {
					mPopupMenu.dismiss();
				}

				showCleanUpHistoryDialog();
			}
		}
	};

	/**
	 * Only tasks in the RUNNING state are cancelled and have their fields cleared; cancel(true)
	 * may interrupt the worker thread, and a cancelled task gets onCancelled instead of
	 * onPostExecute. LoadKeywordsTask is not checked here.
	 */
	private void onCancelRunningTasks() {
		if (mShowHistoryTask != null &&
				mShowHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
			mShowHistoryTask.cancel(true);
			mShowHistoryTask = null;
		}

		if (mCleanUpHistoryTask != null &&
				mCleanUpHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCleanUpHistoryTask.cancel(true);
			mCleanUpHistoryTask = null;
		}

		if (mSearchTask != null &&
				mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchTask.cancel(true);
			mSearchTask = null;
			// The cancelled search skips onPostExecute, so its dialog is dismissed here.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
