/*
 * Draws a point of interest's text label inside a background drawable, centred horizontally over a
 * map point. Callers set the location, offset, bitmap and visibility, and onDraw combines them.
 * The anchor is the location minus the offset plus the point's own scaled offset. Nothing is drawn
 * until a bitmap and drawable exist, the caption is switched on and the label is non-empty.
 * Measurement follows the drawable's intrinsic size.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.LayoutHelper;

public class CaptionView extends View {
	private static final float PADDING = 24.0f;
	private static final float BOTTOM_PADDING = 16.0f;
	private static final String TAG = CaptionView.class.getSimpleName();

	private static final int FONT_SIZE = 16;

	private Poi mPoi;
	/**
	 * Hidden by default; onDraw skips drawing until showCaption(true) is called.
	 */
	private boolean mShowCaption = false;
	/**
	 * Only the bitmap's height is read: it lifts landmark captions. While it is null, onDraw draws
	 * nothing.
	 */
	private Bitmap mBitmap;

	private Point mLocation;
	/**
	 * setOffset copies values into this Point, but setLocation keeps the caller's Point itself, so
	 * later changes to that object move the caption.
	 */
	private Point mOffset;
	private float mDensity;

	private Drawable mCaptionDrawable;
    private Paint mPaint;

	public CaptionView(Context context, Poi poi, Drawable drawable) {
		super(context);
		mPoi = poi;
		mCaptionDrawable = drawable;
		init();
	}

	public void init() {
		mLocation = new Point(0, 0);
		mOffset = new Point(0, 0);
		// Converts FONT_SIZE into pixels in getStringPaint; at density 2 the text size is 32.
		mDensity = getContext().getResources().getDisplayMetrics().density;
	}

	public Poi getPoi() {
		return mPoi;
	}

	public void showCaption(boolean state) {
		mShowCaption = state;
	}

	public boolean isShowCaption() {
		return mShowCaption;
	}
	
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setLocation(Point newLocation) {
		mLocation = newLocation;
	}

	public Point getLocation() {
		return mLocation;
	}

	public void setOffset(Point newOffset) {
		mOffset.set(newOffset.x, newOffset.y);
	}

	public Point getOffset() {
		return mOffset;
	}

	/**
	 * Returns 0 when there is no drawable, whatever the spec says.
	 */
	public int measureWidth(int measureSpec) {
		int result = 0;
		if (mCaptionDrawable != null) {
			result = getMeasurement(measureSpec,
					mCaptionDrawable.getIntrinsicWidth());
		}

		return result;
	}

	public int measureHeight(int measureSpec) {
		int result = 0;
		if (mCaptionDrawable != null) {
			result = getMeasurement(measureSpec,
					mCaptionDrawable.getIntrinsicHeight());
		}

		return result;
	}

	/**
	 * For example, with a preferred size of 150, AT_MOST 100 gives 100, EXACTLY 100 gives 100, and
	 * UNSPECIFIED gives 150.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int measurement = 0;
		switch (specMode) {
		case MeasureSpec.EXACTLY:
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}
		return measurement;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * One Paint is reused and all its settings are applied again on every call; onDraw calls this
	 * several times per frame.
	 */
	private Paint getStringPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
		}
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(FONT_SIZE * mDensity);
		mPaint.setShadowLayer(3.0f, 1.5f, 0.5f, Color.BLACK);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		mPaint.setStrokeWidth(5.0f);

		return mPaint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mCaptionDrawable == null || !isShowCaption() || TextUtils.isEmpty(mPoi.getLabel())) {
			return;
		}

		canvas.save();
		float x;
		float y;

		// The anchor moves against the offset, so a positive offset shifts the caption left or up.
		x = mLocation.x - mOffset.x + LayoutHelper.getScaledSize(this.getContext(), mPoi.getOffsetX());
		y = mLocation.y - mOffset.y + LayoutHelper.getScaledSize(this.getContext(), mPoi.getOffsetY());
		
		// The box is PADDING wider than the text and centred on x; a text width of 80 gives a
		// half-width of (24 + 80) / 2 = 52.
		float textWidth = getStringPaint().measureText(mPoi.getLabel());

		// Captions of landmarks are lifted above the marker bitmap
		if(!TextUtils.isEmpty(mPoi.getLandmark())) {
			// The box spans from two text heights to one text height above the anchor, plus
			// BOTTOM_PADDING below that, all lifted by a quarter of the bitmap height (integer
			// division). With textSize 32 and bitmap height 40, the top is y-74, the bottom y-26
			// and the text baseline y-42.
			mCaptionDrawable.setBounds((int) (x - (PADDING + textWidth) / 2),
					(int) (y - mBitmap.getHeight() / 4
							- getStringPaint().getTextSize() * 2),
					(int) (x + (PADDING + textWidth) / 2),
					(int) (y - mBitmap.getHeight() / 4
							- getStringPaint().getTextSize() + BOTTOM_PADDING));
			mCaptionDrawable.draw(canvas);
			
			canvas.drawText(mPoi.getLabel(),
					x - textWidth / 2,
					y - mBitmap.getHeight() / 4
							- getStringPaint().getTextSize(),
					getStringPaint());
		} else {
			// Same layout without the bitmap lift; with textSize 32 the box spans y-64 to y-16 and
			// the baseline sits at y-32.
			mCaptionDrawable.setBounds((int) (x - (PADDING + textWidth) / 2),
					(int) (y - getStringPaint().getTextSize() * 2),
					(int) (x + (PADDING + textWidth) / 2),
					(int) (y - getStringPaint().getTextSize() + BOTTOM_PADDING));
			mCaptionDrawable.draw(canvas);

			canvas.drawText(mPoi.getLabel(), x
					- textWidth / 2,
					y - getStringPaint().getTextSize(),	getStringPaint());
		}
		
		canvas.restore();
	}
}
