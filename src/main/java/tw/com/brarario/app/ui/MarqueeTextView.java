/*
 * Scrolls one line of bold white text across the view by running two animations from resources
 * over and over. The view is a vertical LinearLayout holding a ScrollView, which holds a
 * single-line TextView. On every layout pass the TextView is stretched to the measured width, and
 * the two animations and a runnable are built once. startMarquee posts the runnable, which plays
 * the out animation. When that ends, the in animation plays, and when that ends the runnable is
 * posted again. The loop goes on until reset sets the cancel flag.
 */
package tw.com.brarario.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tw.com.brarario.app.taiwan_go.cn.R;

public class MarqueeTextView extends LinearLayout
{
	/**
	 * Starting pixel width of the TextView inside the ScrollView; prepareTextFields replaces it
	 * with this view's measured width after layout.
	 */
	public static final int TEXTVIEW_VIRTUAL_WIDTH = 30;
	private static final String TAG = MarqueeTextView.class.getSimpleName();
	
	
	private int mFontSize;
	private ScrollView mScrollView;
	private TextView mTextView;
	private Paint mPaint;

	private Animation mMoveText1TextOut = null;
	private Animation mMoveText1TextIn = null;
	private Runnable mAnimationRunnable;
	
	/**
	 * Both animation end listeners read this flag; once reset sets it, the chain stops after the
	 * current animation instead of starting the next one.
	 */
	private boolean mCancelled = false;
	
	private int mWidth;

	public MarqueeTextView(Context context)  
	{
		super(context);
		this.mFontSize = 18;
		buildViews(context);
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs)  
	{
		super(context, attrs);
		this.mFontSize = 18;
		buildViews(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)  
	{
		super.onLayout(changed, l, t, r, b);
		
		// Runs on every layout pass, but setupMarquee creates each object only while its field is
		// still null, so repeat passes reuse the same animations.
		mWidth = this.getMeasuredWidth();
		prepareTextFields();
		setupMarquee();
	}
	
	public void startMarquee() 
	{
		mCancelled = false;
		this.startAnimation();
	}
	
	private void startAnimation() 
	{
		// Posting to the view's message queue means the restart from the in animation's end
		// listener runs on a later loop turn, not inside the callback.
		postDelayed(mAnimationRunnable, 0L);
	}

	public void reset() 
	{
		Log.d(TAG, "Resetting animation.");
		// The flag is set before callbacks are removed so that end listeners firing afterwards do
		// not restart the chain.
		mCancelled = true;
		if (mAnimationRunnable != null)
		{
			MarqueeTextView.this.removeCallbacks(mAnimationRunnable);
		}

		mTextView.clearAnimation();
		// The animations are only created on the first layout pass
		if (mMoveText1TextOut != null)
		{
			mMoveText1TextOut.reset();
		}
		if (mMoveText1TextIn != null)
		{
			mMoveText1TextIn.reset();
		}
	}

	public void prepareTextFields()  
	{
		// Layout params are set only when the width differs, because setLayoutParams requests
		// another layout; on that second pass the widths match and the cycle stops.
		if (mTextView.getWidth() != mWidth) 
		{
			ViewGroup.LayoutParams lp = mTextView.getLayoutParams();
			lp.width = mWidth;
			mTextView.setLayoutParams(lp);
		}
	}

	private void setupMarquee() {
		if (mMoveText1TextOut == null) {
			mMoveText1TextOut = AnimationUtils.loadAnimation(
					MarqueeTextView.this.getContext(), R.anim.marquee_out);
			mMoveText1TextOut.setInterpolator(new LinearInterpolator());
			// Fill-after keeps the text at the animation's end position until the next animation
			// replaces it.
			mMoveText1TextOut.setFillAfter(true);
			mMoveText1TextOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Out ends, in starts; in ends, the runnable is posted; the runnable starts
					// out again.
					if (!mCancelled) {
						mTextView.startAnimation(mMoveText1TextIn);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}

		if (mMoveText1TextIn == null) {
			mMoveText1TextIn = AnimationUtils.loadAnimation(
					MarqueeTextView.this.getContext(), R.anim.marquee_in);
			mMoveText1TextIn.setInterpolator(new LinearInterpolator());
			mMoveText1TextIn.setFillAfter(true);
			mMoveText1TextIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!mCancelled) {
						MarqueeTextView.this.startAnimation();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}

		if (mAnimationRunnable == null) {
			mAnimationRunnable = new Runnable() 
			{
				@Override
				public void run() {
					mTextView.startAnimation(mMoveText1TextOut);
				}
			};
		}
	}

	private void buildViews(Context context) 
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(1);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3));
		setPadding(0,0,0,0);
		
		mTextView = new TextView(context);
		mTextView.setSingleLine(true);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	    mTextView.setTypeface(null, Typeface.BOLD);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		mScrollView = new ScrollView(context);
		// ScrollView is a FrameLayout, so the child takes FrameLayout params, here 30 px wide
		// until the first layout.
		mScrollView.addView(mTextView, new FrameLayout.LayoutParams(TEXTVIEW_VIRTUAL_WIDTH, LayoutParams.WRAP_CONTENT));
		
		addView(mScrollView, params);
	}

	/**
	 * The running chain is stopped first, and startMarquee then clears the cancel flag so the loop
	 * plays again with the new text.
	 */
	public void setText(String text) 
	{
		// Reset the view
		reset();

		// Set the text and restart the marquee
		mTextView.setText(text);
		startMarquee();
	}
}
