/*
 * Draws one point-of-interest bitmap on a view and checks touches against it. onDraw and isPressed
 * compute the bitmap's top-left corner the same way: the location, minus a shared offset, plus the
 * Poi's own offset passed through LayoutHelper.getScaledSize, minus half the bitmap size. That
 * centres the bitmap on the shifted point. Nothing is drawn, measured or hit until setBitmap
 * supplies a bitmap.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.LayoutHelper;

public class PoiView extends View {

  /**
   * Touch-box side before scaling; init turns it into PROPER_CLICK_AREA.
   */
  private static final int PROPER_CLICK_AREA_SIZE = 48;
  private static final String TAG = PoiView.class.getSimpleName();

  private int PROPER_CLICK_AREA;
  private Bitmap mBitmap;
  private Point mLocation;
  private Point mOffset;
  private Poi mPoi;

  public PoiView(Context context, Poi poi) {
    super(context);
    mPoi = poi;
    init();
  }

  public void init() {
    // Both points start at the origin, so draw and isPressed work before any setter is called, and
    // setOffset can write into mOffset.
    mLocation = new Point(0, 0);
    mOffset = new Point(0, 0);

    PROPER_CLICK_AREA = LayoutHelper.getScaledSize(getContext(),
        PROPER_CLICK_AREA_SIZE);
  }

  public Poi getPoi() {
    return mPoi;
  }

  public void setBitmap(Bitmap newBitmap) {
    mBitmap = newBitmap;
  }

  public void setLocation(Point newLocation) {
    // Keeps the caller's Point itself, so later changes to that object move this view; setOffset
    // copies the coordinates instead.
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

  public boolean isPressed(int x, int y) {
    boolean isPressed = false;
    if (mBitmap != null) {
      // Same corner as onDraw. Example: location (200, 300), offset (50, 0), a zero Poi offset and
      // a 20 px wide bitmap give tx = 200 - 50 + 0 - 10 = 140.
      float tx = (float) mLocation.x - mOffset.x
          + LayoutHelper.getScaledSize(getContext(), mPoi.getOffsetX())
          - mBitmap.getWidth() / 2;
      float ty = (float) mLocation.y - mOffset.y
          + LayoutHelper.getScaledSize(getContext(), mPoi.getOffsetY())
          - mBitmap.getHeight() / 2;

      // The box grows to at least PROPER_CLICK_AREA on each side but keeps the bitmap's top-left
      // corner. A small bitmap therefore gains extra touch area only to the right and below.
      int aw = mBitmap.getWidth() < PROPER_CLICK_AREA ? PROPER_CLICK_AREA
          : mBitmap.getWidth();
      int ah = mBitmap.getHeight() < PROPER_CLICK_AREA ? PROPER_CLICK_AREA
          : mBitmap.getHeight();

      if (x >= (int) tx && x <= (int) (aw + tx) && y >= (int) ty
          && y <= (int) (ah + ty)) {
        isPressed = true;
      }
    }

    return isPressed;
  }

  public int measureWidth(int measureSpec) {
    return mBitmap != null ? getMeasurement(measureSpec, mBitmap.getWidth())
        : 0;
  }

  public int measureHeight(int measureSpec) {
    return mBitmap != null ? getMeasurement(measureSpec, mBitmap.getHeight())
        : 0;
  }

  /**
   * The one remaining mode, UNSPECIFIED, falls to the default branch and takes the bitmap's own
   * size.
   */
  private int getMeasurement(int measureSpec, int preferred) {
    int specSize = MeasureSpec.getSize(measureSpec);
    int measurement = 0;

    switch (MeasureSpec.getMode(measureSpec)) {
      case MeasureSpec.EXACTLY:
        // This means the width of this view has been given.
        measurement = specSize;
        break;
      case MeasureSpec.AT_MOST:
        // Take the minimum of the preferred size and what
        // we were told to be.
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

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (mBitmap != null) {
      canvas.save();
      float x = (float) mLocation.x - mOffset.x
          + LayoutHelper.getScaledSize(getContext(), mPoi.getOffsetX())
          - mBitmap.getWidth() / 2;
      float y = (float) mLocation.y - mOffset.y
          + LayoutHelper.getScaledSize(getContext(), mPoi.getOffsetY())
          - mBitmap.getHeight() / 2;

      canvas.drawBitmap(mBitmap, x, y, null);
      canvas.restore();
    }
  }
}
