/*
 * Shows a full-screen splash image with an entry animation, then after a fixed delay opens
 * SplashScreenActivity with a fade and finishes itself. startAnimation builds the view and
 * animation, then queues the delayed STOPSPLASH message that the handler turns into the switch to
 * the next activity. onPause drops the pending message and sets mPause, so onResume rebuilds the
 * view and restarts the full wait instead of switching while hidden.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class Map4FunSplashScreenActivity extends Activity {
	private static final String TAG = Map4FunSplashScreenActivity.class.getSimpleName();

	private ImageView mSplash;
	/**
	 * The activity itself, used as the Intent context inside the handler.
	 */
	private Activity mCtx = this;
	
	/**
	 * Set only by onPause, so the first onResume after onCreate does not start the animation a
	 * second time.
	 */
	private boolean mPause = false;
	private static final int STOPSPLASH = 0;
	// Delay time of the load-picture
	private static final long SPLASHTIME = 3000;

	//with Handler to control the switch of the Activity
	private Handler mSplashHandler = new Handler() {
		// Any other message code falls through to the superclass.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				mSplash.setVisibility(View.VISIBLE);
				
				startActivity(new Intent(mCtx,SplashScreenActivity.class));
				// The transition override must come right after startActivity to apply to this
				// switch; finish removes the splash from the back stack.
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
				
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startAnimation();
		
	}

	private void startAnimation() {
		// buildAnimation must run first because it sets the content view and assigns mSplash,
		// which is used below.
		Animation ani = buildAnimation();
		
		Message msg = new Message();
		msg.what = STOPSPLASH;
		// The 3000 ms wait is counted from this send, not from the end of the animation.
		mSplashHandler.sendMessageDelayed(msg, SPLASHTIME);
		
		mSplash.setAnimation(ani);
		ani.startNow();
	}

	private Animation buildAnimation() {
		// Setting the content view here means each resume inflates the splash layout again.
		setContentView(R.layout.splash);

		mSplash = (ImageView) findViewById(R.id.splashscreen);
		mSplash.setAdjustViewBounds(true);
		mSplash.setScaleType(ImageView.ScaleType.FIT_XY);
		
		mSplash.setImageResource(R.drawable.map4fun_splash);

		Animation animation = AnimationUtils.loadAnimation(mCtx, R.anim.anim_in);

		return animation;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mPause) {
			mPause = false;
			startAnimation();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		mPause = true;
		// Without this removal, the pending message would still open the next activity while this
		// one is paused.
		mSplashHandler.removeMessages(STOPSPLASH);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
