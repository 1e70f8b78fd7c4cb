/*
 * Shows an about screen with the intro text, app version, content version and three linked app
 * entries. onCreate hides the title and sets the window flags before super.onCreate, inflates the
 * layout, binds the views, then posts dataUpdater to the main-thread handler. dataUpdater reads
 * the About record from the local database, looks up the installed version name and fills every
 * text view. mAbout is shared: the click listener later reads link URLs from it and opens a
 * non-empty URL with an ACTION_VIEW intent.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.model.About;

public class AboutActivity extends Activity {
	private static final String TAG = AboutActivity.class.getSimpleName();

	private About mAbout;

	private Handler mHandler = new Handler();
	private TextView mIntroText;
	private TextView mAppVersionText, mContentVersionText;
	private TextView mApp1Text;
	private TextView mApp2Text;
	private TextView mApp3Text;

	private String mAppVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before the content view is set, so it comes
		// before setContentView at the top of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setFlags(value, mask) updates only the bits in the mask: FULLSCREEN is in both, so it is
		// set, while FORCE_NOT_FULLSCREEN is only in the mask, so it is cleared.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		
		buildViews();
		// Posting defers the database read and text filling until after onCreate returns; the
		// handler was created on the main thread, so the runnable still runs there and may touch
		// views.
		mHandler.post(dataUpdater);
	}

	private void buildViews() {
		mIntroText = (TextView) findViewById(R.id.about_intro);
		mAppVersionText = (TextView) findViewById(R.id.about_app_version);
		mContentVersionText = (TextView) findViewById(R.id.about_content_version);
		mApp1Text = (TextView) findViewById(R.id.app1_text);
		mApp2Text = (TextView) findViewById(R.id.app2_text);
		mApp3Text = (TextView) findViewById(R.id.app3_text);
		
		// Lets a long intro message scroll inside its own TextView instead of growing the layout.
		mIntroText.setMovementMethod(ScrollingMovementMethod.getInstance());
		mApp1Text.setOnClickListener(mOnClickListener);
		mApp2Text.setOnClickListener(mOnClickListener);
		mApp3Text.setOnClickListener(mOnClickListener);
	}
	
	private Runnable dataUpdater = new Runnable() {
		public void run() {
			LocalProvider provider = LocalProvider.getInstance(Prefs.getDbPath());
			mAbout = provider.fetchAbout();
			
			// app version
			PackageManager manager = getPackageManager();
			String pkg = getPackageName();
			try {
				PackageInfo info = manager.getPackageInfo(pkg, 0);
				// String.valueOf turns a null versionName into the text "null" rather than
				// throwing.
				mAppVersion = String.valueOf(info.versionName);
			} catch (PackageManager.NameNotFoundException ex) {
				// An unknown package name shows "-1" as the version instead of failing.
				mAppVersion = "-1";
			}
			
			// The stored about message comes first, then a newline, then the URL prompt from
			// resources.
			mIntroText.setText(mAbout.get("about_msg")+"\n"+getString(R.string.PROMPT_URL));
			mAppVersionText.setText(mAppVersion);
			mContentVersionText.setText(mAbout.get("db_version"));
			// The first app's name and URL come from string resources; the other two come from
			// keys in the About record.
			mApp1Text.setText(R.string.LUKANG_PKG_NAME);
			mApp2Text.setText(mAbout.get("tainan_brother_name"));
			mApp3Text.setText(mAbout.get("hengchun_machine_name"));
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			String url = null;
			
			// There is no default branch, so a view with any other id leaves url null, and the
			// isEmpty check below then starts nothing.
			switch (id) {
			case R.id.app1_text:
				url = getString(R.string.LUKANG_PKG_URL);
				break;
			case R.id.app2_text:
				url = mAbout.get("tainan_brother_url");
				break;
			case R.id.app3_text:
				url = mAbout.get("hengchun_machine_url");
				break;
			}
			
			if (!TextUtils.isEmpty(url)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				AboutActivity.this.startActivity(intent);
			}
		}
	};

}
