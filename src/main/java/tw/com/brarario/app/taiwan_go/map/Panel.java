/*
 * Shows a scrollable tiled map on a SurfaceView, with point-of-interest icons, a caption for the
 * tapped point, an optional planned route and a marker for the user's location. The visible window
 * is kept as mGlobalOffset, the map-pixel position of the screen's top-left corner. Drags and
 * location jumps change it only through moveTo, which clamps each step with checkBoundary, and
 * doDraw reads it to turn map pixels into screen pixels for tiles and overlays. The constructor
 * fixes the tile size and grid count; the public init must then run before initPois, since POI
 * positions and the first centering use the map size, map info and screen center it sets.
 * ShowRouteTask fetches a route off the UI thread and fills mUserRoute, which doDraw then strokes.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.model.MapFile;
import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.Tile;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.BitmapUtils;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.MapResolver;
import tw.com.brarario.app.utils.PointUtils;
import tw.com.brarario.app.utils.RouteUtils;

public class Panel extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = Panel.class.getSimpleName();
	
	private Context mCtx;
	private Handler mHandler = new Handler();
	private MapResolver mResolver;
	private BitmapResolver mNumResolver;
	private BitmapResolver mIconResolver;
	private MapInfo mMapInfo = null;
	private List<Poi> mOnScreenPois = new ArrayList<Poi>();
	private List<PoiView> mPoiViews = new ArrayList<PoiView>();
	private Map<Poi, CaptionView> mCaptionViews = new HashMap<Poi, CaptionView>();
	private CanvasThread mCanvasthread;
	private Bitmap mCb = null;
	private Paint mPaint = new Paint();
	private Drawable mMarker = null;
	private Drawable mCaptionDrawable = null;
	private int mRow;
	private int mCol;
	
	/**
	 * Last accepted location in map pixels, set by animateTo and drawn by showMarker.
	 */
	private Point mMyLocationXY = new Point(0, 0);
	private Point mInitialPoint;
	private Point mOnTouch = new Point(0, 0);
	/**
	 * During a drag, holds the previous touch position so each ACTION_MOVE can take the
	 * difference.
	 */
	private Point mOffset = new Point(0, 0);
	/**
	 * Width and height of the whole map in pixels, that is columns and rows times TILE_SIZE.
	 */
	private Point mBigMap = new Point(0, 0);
	/**
	 * Visible area size with the layout offset taken off its height; it bounds both scrolling and
	 * isCovered.
	 */
	private Point mScreenBoundary = new Point(0, 0);
	private Point mScreenCenter = new Point(0, 0);
	/**
	 * mPreviousMove and mNextMove hold the scroll position before and after each step for
	 * onScrollChanged; resetOffset zeroes them together with mGlobalOffset.
	 */
	private Point mPreviousMove = new Point(0, 0);
	private Point mNextMove = new Point(0, 0);
	private Point mGlobalOffset = new Point(0, 0);
	private Poi mTapPoi;
	
	private OnPoiClickListener mOnPoiClickListener = null;
	
	private GeoPoint mMyLocation;

	private boolean mFollowMe = false;
	private boolean mHaveLocation = false;
	private boolean onMove = false;
	/**
	 * Written by doDraw and onDetachedFromWindow and read by the polling thread, hence volatile.
	 */
	private volatile boolean mIsNew = true;
	private boolean mIsActive = true;
	private boolean mShowPoi = true;
	private boolean mHasUserRoute = false;
	
	private int mDisplayWidth;
	private int mDisplayHeight;
	private int mScreenLayoutOffsetY;
	
	private static final int CLICK_OFFSET = 10;
	private static final int TRIGGER_TIME = 500;
	private long mCurrentTime = 0;
	private long mPreviousTime = 0;
	private long mTouchPeriod = 0;
	
	private List<Point> mUserRoute = new ArrayList<Point>();
	private Point mFrom;
	private Point mTo;
	private Drawable mFromDrawable = null;
	private Drawable mToDrawable = null;
	private ShowRouteTask mAddRouteTask;

	/**
	 * The tile size preference is divided by this before scaling, so a preference of 384 becomes
	 * 256 before LayoutHelper scales it.
	 */
	private static final float RATIO = 1.5f;// scale
	/**
	 * Static, so each new Panel overwrites the tile size and background shared by all instances.
	 */
	private static int TILE_SIZE;
	private static final int GRID_SIZE = 16;
	private static Bitmap CELL_BACKGROUND;
	
	public interface OnPoiClickListener
	{
		public void onTap(Poi p);
	}
	
	public Panel(Context context)
	{
		super(context);
		mCtx = context;
		init();
	}
	
	public Panel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mCtx = context;
		init();
	}
	
	public void setOnTapListener(OnPoiClickListener listener)
	{
		mOnPoiClickListener = listener;
	}
	
	private void onTap(Poi poi)
	{
		if (mOnPoiClickListener != null)
			mOnPoiClickListener.onTap(poi);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		boolean result = true;
		// Holds the drawing thread's surface-holder lock while scroll and follow state change; any
		// touch also ends follow mode.
		synchronized (mCanvasthread.getSurfaceHolder())
		{
			if (mFollowMe)
			{
				mFollowMe = false;
				Prefs.setFollowMe(false);
				Toast.makeText(mCtx, R.string.stop_follow, Toast.LENGTH_SHORT).show();
			}
			// mTouchPeriod is the gap between this ACTION_DOWN and the previous one, not how long
			// the finger stayed down.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				mPreviousTime = mCurrentTime;
				mCurrentTime = System.currentTimeMillis();
				mTouchPeriod = mCurrentTime - mPreviousTime;
			}
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				onMove = false;
				mOnTouch.set(x, y);// backup initial touching point
				mOffset.set(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				onMove = true;
				// The delta is previous minus current, so a drag from x 100 to 120 gives dx = -20
				// and the window moves left, keeping the map under the finger.
				mOffset.set(mOffset.x - x, mOffset.y - y);
				moveTo(mOffset.x, mOffset.y);
				mOffset.set(x, y);
				break;
			case MotionEvent.ACTION_UP:
				onMove = false;
				// Counts as a tap when more than 500 ms passed since the previous press, the
				// finger lifted within 10 px of where it went down on both axes, and POIs are
				// shown.
				if (mTouchPeriod > TRIGGER_TIME && mOnTouch.x > x - CLICK_OFFSET
						&& mOnTouch.x < x + CLICK_OFFSET
						&& mOnTouch.y > y - CLICK_OFFSET
						&& mOnTouch.y < y + CLICK_OFFSET
						&& mShowPoi)
				{
					// The hit test is queued to run later on the UI thread, outside the holder
					// lock.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							isPressedPoiCheck(x, y);
						}
					});
					break;
				}
				// not a tap: falls through to the default handling
			default:
				result = super.onTouchEvent(event);
			}
			return result;
		}
	}
	
	private void init()
	{
		TILE_SIZE = LayoutHelper.getScaledSize(mCtx, (int) (Prefs.getTileSize()/ RATIO));
		CELL_BACKGROUND = BitmapUtils.drawBackground(GRID_SIZE, TILE_SIZE, TILE_SIZE);
		mResolver = MapResolver.getInstance(mCtx);
		mIconResolver = BitmapResolver.getInstance(mCtx);
		mNumResolver = BitmapResolver.getInstance(mCtx);
		getHolder().addCallback(this);
		mCanvasthread = new CanvasThread(getHolder(), this);
		setFocusable(true);
		
		mFromDrawable = mCtx.getResources().getDrawable(R.drawable.ic_direction_from);
		mToDrawable = mCtx.getResources().getDrawable(R.drawable.ic_direction_to);
		mMarker = mCtx.getResources().getDrawable(R.drawable.ic_marker);
		mCaptionDrawable = mCtx.getResources().getDrawable(R.drawable.ic_bubble);
		
		// get display size
		WindowManager w = (WindowManager) mCtx
		.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		mDisplayWidth = d.getWidth();
		mDisplayHeight = d.getHeight();
		// Rows and columns round up so a partial tile at the edge is covered: a height of 800 with
		// 256-pixel tiles gives 3 whole rows plus a bonus row, so 4.
		boolean rowBonus = mDisplayHeight % TILE_SIZE > 0;
		boolean colBonus = mDisplayWidth % TILE_SIZE > 0;
		mRow = mDisplayHeight / TILE_SIZE + (rowBonus ? 1 : 0);
		mCol = mDisplayWidth / TILE_SIZE + (colBonus ? 1 : 0);
	}
	
	/**
	 * Loads the map files into the resolver, sizes the map and resets the view to the top-left
	 * corner; setScreenOffset must be called before this for the height to be reduced.
	 * mInitialPoint is replaced only when init is non-null.
	 */
	public void init(Point newScreenBoundary, MapInfo mapInfo, MapPoint init, int row, int col, List<MapFile> files)
	{
		mResolver.reset();
		mResolver.fill(mCtx, files);
		mBigMap.set(col * TILE_SIZE, row * TILE_SIZE);
		mMapInfo = mapInfo;
		if (mMapInfo == null || mBigMap.x <= 0 || mBigMap.y <= 0)
		{
			assert(false);
		}
		
		mIsActive = true;
		
		mScreenBoundary.set(newScreenBoundary.x, newScreenBoundary.y
				- mScreenLayoutOffsetY);
		// The halves are integer divisions before Math.round, so a width of 481 gives 240.
		mScreenCenter.set(Math.round(mScreenBoundary.x / 2),
				Math.round(mScreenBoundary.y / 2));
		mGlobalOffset.set(0, 0);
		
		if (init != null)
			mInitialPoint = PointUtils.getBiPoint(init, mBigMap, mMapInfo);
	}
	
	/**
	 * Builds one PoiView and one CaptionView per POI at the same map-pixel point, keyed by the Poi
	 * for caption lookup; views add up across calls. Without a start point from init, the list
	 * must be non-empty because the first POI becomes the start. The view is then scrolled so the
	 * start point sits at the screen center, clamped at the map edges.
	 */
	public void initPois(List<Poi> pois)
	{
		if (pois != null)
		{
			for (Poi poi : pois)
			{
				Point point = PointUtils.getBiPoint(
						new MapPoint(poi.getLatitude(), poi.getLongitude()),
						mBigMap, mMapInfo);
				PoiView view = new PoiView(mCtx, poi);
				view.setLocation(point);
				mPoiViews.add(view);
				
				CaptionView cv = new CaptionView(mCtx, poi, mCaptionDrawable);
				cv.setLocation(point);
				mCaptionViews.put(poi, cv);
			}
			if (mInitialPoint == null)
				mInitialPoint = PointUtils.getBiPoint(new MapPoint(pois.get(0)
						.getLatitude(), pois.get(0).getLongitude()), mBigMap, mMapInfo);
			moveTo(mInitialPoint.x - mScreenCenter.x, mInitialPoint.y
					- mScreenCenter.y);
		}
	}
	
	/**
	 * Clamps the step, adds it to the offset, reports the old and new scroll positions through
	 * onScrollChanged, then calls the resolver's gc.
	 */
	private void moveTo(int dx, int dy)
	{
		final Point checked = checkBoundary(dx, dy);
		mPreviousMove.set(mNextMove.x, mNextMove.y);
		mNextMove.set(mPreviousMove.x + checked.x, mPreviousMove.y + checked.y);
		mGlobalOffset.x += checked.x;
		mGlobalOffset.y += checked.y;
		onScrollChanged(mNextMove.x, mNextMove.y, mPreviousMove.x, mPreviousMove.y);
		mResolver.gc();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// keep redrawing until the first valid tile has been drawn
		new Thread()
		{
			@Override
			public void run()
			{
				// Repaints every 200 ms until doDraw finds a valid tile or the view is detached.
				while (mIsNew)
				{
					try
					{
						Thread.sleep(200);
						// postInvalidate may be called from this background thread, unlike
						// invalidate.
						postInvalidate();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// ends the polling thread started in onAttachedToWindow
		mIsNew = false;
	}
	
	private void cleanUp()
	{
		mIconResolver.reset();
		mNumResolver.reset();
		mResolver.reset();
	}
	
	/**
	 * Called only from dispose; recycles the cached bitmap and resets all three resolvers.
	 */
	private void reset()
	{
		mIsActive = false;
		if (mCb != null)
		{
			mCb.recycle();
			mCb = null;
		}
		cleanUp();
	}
	
	/**
	 * @param dx
	 *            the intended offset x
	 * @param dy
	 *            the intended offset y
	 * @return the actual improvable offset after reference to the boundary
	 */
	private Point checkBoundary(int dx, int dy)
	{
		// Left and up steps stop at offset 0; right and down steps stop where the screen's far
		// edge meets the map's. Example: offset 30 with dx -50 gives -30; with a 1024-wide map, a
		// 480-wide screen and offset 500, dx 100 would reach 1080, so 1024 - 980 = 44 is returned.
		Point p = new Point(0, 0);
		if (dx <= 0)
		{
			if ((mGlobalOffset.x + dx) >= 0)
				p.x = dx;
			else
				p.x = mGlobalOffset.x * -1;
		}
		else
		{
			if ((mGlobalOffset.x + mScreenBoundary.x + dx) < mBigMap.x)
				p.x = dx;
			else
				p.x = mBigMap.x
						- (mGlobalOffset.x + mScreenBoundary.x);
		}
		
		if (dy <= 0)
		{
			if ((mGlobalOffset.y + dy) >= 0)
				p.y = dy;
			else
				p.y = mGlobalOffset.y * -1;
		}
		else
		{
			if ((mGlobalOffset.y + mScreenBoundary.y + dy) < mBigMap.y)
				p.y = dy;
			else
				p.y = mBigMap.y
						- (mGlobalOffset.y + mScreenBoundary.y);
		}
		return p;
	}
	
	public MapResolver getResolver()
	{
		return mResolver;
	}
	
	public Point getBigMap()
	{
		return mBigMap;
	}
	
	/**
	 * Map-pixel point at the middle of the visible area.
	 */
	public Point getScreenCenter()
	{
		return new Point(this.mGlobalOffset.x + this.mScreenCenter.x,
				this.mGlobalOffset.y + this.mScreenCenter.y);
	}
	
	/**
	 * Refills and returns the same list instance on each call, so a caller's earlier result
	 * changes on the next call.
	 */
	public List<Poi> getOnScreenPois()
	{
		mOnScreenPois.clear();
		Iterator<PoiView> it = mPoiViews.iterator();
		while (it.hasNext())
		{
			PoiView v = it.next();
			if (isCovered(v.getLocation()))
				mOnScreenPois.add(v.getPoi());
		}
		return mOnScreenPois;
	}
	
	public void resetOffset()
	{
		mPreviousMove.set(0, 0);
		mNextMove.set(0, 0);
		mGlobalOffset.set(0, 0);
	}
	
	/**
	 * Starts from the origin, so the target is reached by one clamped step: for p = (1000, 800)
	 * with center (240, 400) the step is (760, 400), then trimmed at the map edges.
	 */
	public void gotoLocation(Point p)
	{
		resetOffset();
		moveTo(p.x - mScreenCenter.x,
				p.y - mScreenCenter.y);
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		if (this.mIsActive)
		{
			try
			{
				doDraw(canvas, this.getPaint());
			}
			catch (Exception e)
			{
				// toss this exception
				e.printStackTrace();
			}
		}
	}
	
	private void doDraw(final Canvas canvas, Paint paint)
	{
		// The bitmap is made once at display size; if allocation runs out of memory, mCb stays
		// null, this frame draws nothing and the next frame tries again.
		if (mCb == null)
		{
			try
			{
				mCb = Bitmap.createBitmap(mDisplayWidth, mDisplayHeight,
						Bitmap.Config.ALPHA_8);
				canvas.setBitmap(mCb);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				if (mCb != null)
					mCb.recycle();
				mCb = null;
			}
		}
		
		if (mCb != null)
		{
			synchronized (mCb)
			{
				Bitmap temp;
				boolean built;
				// One extra row and column are drawn because an offset that is not a multiple of
				// TILE_SIZE shows part of one more tile: with offset.x 300 and 256-pixel tiles the
				// first column is 1, drawn at 256 - 300 = -44.
				for (int i = 0; i < mRow + 1; i++)
				{
					for (int j = 0; j < mCol + 1; j++)
					{
						Tile tile = new Tile(mGlobalOffset.x / TILE_SIZE + j,
								mGlobalOffset.y / TILE_SIZE + i);
						canvas.save();
						built = false;
						if (mResolver.IsValidTile(tile))
						{
							mIsNew = false;
							if ((temp = mResolver.getTile(tile)) != null)
							{
								built = true;
								canvas.drawBitmap(
										temp,
										tile.col * TILE_SIZE - mGlobalOffset.x,
										tile.row * TILE_SIZE - mGlobalOffset.y, null);
							}
						}

						// Tiles that are out of range or give no bitmap get the grid background.
						if(!built) {
							canvas.drawBitmap(
									CELL_BACKGROUND,
									tile.col * TILE_SIZE - mGlobalOffset.x,
									tile.row * TILE_SIZE - mGlobalOffset.y, null);
						}
						canvas.restore();
					}
				}
			}
			// Overlays draw after the tiles in this order, so the location marker lies above POIs
			// and POIs above the route.
			if(mHasUserRoute) {
				showUserPath(canvas, mUserRoute);
			}
			if(mShowPoi) {
				canvas.save();
				drawDotRoutine(canvas, paint);
				canvas.restore();
			}
			if(mFollowMe && mHaveLocation) {
				canvas.save();
				showMarker(canvas, paint);
				canvas.restore();
			}
		}
	}

	/**
	 * Centers the marker drawable on the location by half its intrinsic size each way.
	 */
	private void showMarker(Canvas c, Paint paint)
	{
		int x = mMyLocationXY.x - mGlobalOffset.x;
		int y = mMyLocationXY.y - mGlobalOffset.y;
		mMarker.setBounds(x - mMarker.getIntrinsicWidth() / 2, y - mMarker.getIntrinsicHeight() / 2, 
						x + mMarker.getIntrinsicWidth() / 2, y + mMarker.getIntrinsicHeight() / 2);
		mMarker.draw(c);
	}

	/**
	 * Two passes so the tapped POI's caption lies above every icon; a POI's landmark image is used
	 * when it has one, otherwise its icon, and POIs whose bitmap is not available are skipped.
	 */
	private void drawDotRoutine(Canvas c, Paint paint)
	{
		Iterator<PoiView> it = mPoiViews.iterator();
		while (it.hasNext())
		{
			PoiView view = it.next();
			if (isCovered(view.getLocation()))
			{
				String icon = TextUtils.isEmpty(view.getPoi().getLandmark()) ? view.getPoi().getIcon()
						: view.getPoi().getLandmark();
				Bitmap b = mIconResolver.getBitmap(icon);
				if(b != null)
				{
					view.setBitmap(b);
					view.setOffset(mGlobalOffset);
					view.draw(c);
				}
			}
		}

		it = mPoiViews.iterator();
		while (it.hasNext())
		{
			PoiView view = it.next();
			if (isCovered(view.getLocation()))
			{
				// Matches the tapped POI by id, so a different Poi object with the same id still
				// shows its caption.
				if(mTapPoi != null && mTapPoi.getId().equals(view.getPoi().getId())) {
					String icon = TextUtils.isEmpty(view.getPoi().getLandmark()) ? view.getPoi().getIcon()
							: view.getPoi().getLandmark();
					Bitmap b = mIconResolver.getBitmap(icon);
					if(b != null) {
						CaptionView cv = mCaptionViews.get(view.getPoi());
						cv.setBitmap(b);
						cv.setOffset(mGlobalOffset);
						cv.showCaption(true);
						cv.draw(c);
					}
				}
			}
		}
	}
	
	/**
	 * Needs mFrom and mTo, which ShowRouteTask sets before it can set mHasUserRoute. The stroke is
	 * 5 px green at about half opacity, alpha 127 of 255.
	 */
	private void showUserPath(Canvas c, List<Point> list)
	{
		Paint p = new Paint();
		p. setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.parseColor("#00ff00"));
		p.setAlpha(127);
		p.setStrokeWidth(5f);
		
		Path path = new Path();
		boolean first = false;
		
		int fromX = mFrom.x - mGlobalOffset.x;
		int fromY = mFrom.y - mGlobalOffset.y;
		
		int toX = mTo.x - mGlobalOffset.x;
		int toY = mTo.y - mGlobalOffset.y;
		
		// Each end drawable has its bottom-left corner at its route point.
		mFromDrawable.setBounds(fromX, 
								fromY - mFromDrawable.getIntrinsicHeight(), 
								fromX + mFromDrawable.getIntrinsicWidth(), 
								fromY);
		mToDrawable.setBounds(toX,
								toY - mToDrawable.getIntrinsicHeight(),
								toX + mToDrawable.getIntrinsicWidth(), 
								toY);
		
		Iterator<Point> it = list.iterator();
		while (it.hasNext())
		{
			Point temp = it.next();
			if (!first)
			{
				path.moveTo(temp.x - mGlobalOffset.x, temp.y - mGlobalOffset.y);
				first = true;
			}
			else
			{
				path.lineTo(temp.x - mGlobalOffset.x, temp.y - mGlobalOffset.y);
			}
			c.drawPath(path, p);
		}
		mFromDrawable.draw(c);
		mToDrawable.draw(c);
	}

	public void showPoi()
	{
		// Toggles; drawing and the tap check both read this flag.
		mShowPoi = ! mShowPoi;
	}
	
	public void setTapPoi(Poi p)
	{
		mTapPoi = p;
	}
	
	public Poi getTapPoi()
	{
		return mTapPoi;
	}

	private Paint getPaint()
	{
		// set attributes in mPaint in case color banding
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		return this.mPaint;
	}

	/**
	 * Strict comparisons, so a point exactly on the screen edge counts as off screen.
	 */
	private boolean isCovered(Point p)
	{
		return p.x > mGlobalOffset.x
				&& p.x < mGlobalOffset.x + mScreenBoundary.x
				&& p.y > mGlobalOffset.y
				&& p.y < mGlobalOffset.y + mScreenBoundary.y;
	}

	/**
	 * Uses the touch's screen coordinates; the first view in list order that reports a press wins.
	 */
	private boolean isPressedPoiCheck(int x, int y)
	{
		Iterator<PoiView> it = mPoiViews.iterator();
		while (it.hasNext())
		{
			PoiView v = it.next();
			if (v.isPressed(x, y))
			{
				onTap(v.getPoi());
				return true;
			}
		}
		return false;
	}

	public MapPoint getLastPressLocation()
	{
		return new MapPoint();
	}

	/**
	 * Toggles follow mode and returns the new state. Turning it on with a known location outside
	 * the map turns it back off; with no location yet it stays on, and setCurrentLocation moves
	 * the map once a fix inside the map arrives.
	 */
	public boolean followMe()
	{
		mFollowMe = !mFollowMe;
		if (mFollowMe)
		{
			if (mMyLocation != null)
			{
				boolean isInZone = PointUtils.checkPointValid(mMapInfo, mMyLocation);
				if (isInZone)
				{
					Toast.makeText(mCtx, R.string.start_follow, Toast.LENGTH_SHORT).show();
					animateTo(mMyLocation);
				}
				else
				{
					mFollowMe = false;
					Toast.makeText(mCtx, R.string.out_of_range, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			Toast.makeText(mCtx, R.string.stop_follow, Toast.LENGTH_SHORT).show();
		}
		return mFollowMe;
	}

	public void setCurrentLocation(GeoPoint p)
	{
		// Location updates that come during a drag are dropped, including the stored location, so
		// the map is not pulled away from the user's finger.
		if (!this.onMove)
		{
			mMyLocation = p;
			boolean isInZone = PointUtils.checkPointValid(mMapInfo, p);
			if (isInZone && mFollowMe)
				animateTo(p);
		}
	}

	public void animateTo(GeoPoint p)
	{
		boolean isInZone = PointUtils.checkPointValid(mMapInfo, p);
		if (isInZone)
		{
			mHaveLocation = true;
			// GeoPoint holds micro-degrees, so 25033000 becomes 25.033.
			Point point = PointUtils.getBiPoint(
					new MapPoint(p.getLatitudeE6() / 1E6,
							p.getLongitudeE6() / 1E6), mBigMap, mMapInfo);
			mMyLocationXY.set(point.x,
					point.y);
			// getScreenCenter() is in map pixels, as point is.
			if (point.x != getScreenCenter().x || point.y != getScreenCenter().y)
			{
				gotoLocation(point);
			}
		}
	}

	public void setScreenOffset(int offset)
	{
		mScreenLayoutOffsetY = offset;
	}

	/**
	 * Stops the drawing thread and waits for it, retrying on interruption, so it has ended before
	 * reset recycles the bitmap and resets the resolvers.
	 */
	public void dispose()
	{
		mIsActive = false;
		mCanvasthread.setRunning(false);
		boolean retry = true;
		while (retry)
		{
			try
			{
				mCanvasthread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
			}
		}
		reset();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A Thread may be started only once, so each new surface gets a new drawing thread.
		mCanvasthread = new CanvasThread(holder, this);
		mCanvasthread.setRunning(true);
		mCanvasthread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The drawing thread must be done with the surface before it goes.
		mCanvasthread.setRunning(false);
		boolean retry = true;
		while (retry)
		{
			try
			{
				mCanvasthread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Fetches a route between two GeoPoints off the UI thread and converts its in-map points into
	 * mUserRoute in map pixels, showing a progress dialog meanwhile.
	 */
	public class ShowRouteTask extends AsyncTask<GeoPoint, Void, List<Point>>
	{
		/**
		 * Page size of the route service: a page of exactly this many points means more follow.
		 */
		private static final int RETURN_LIMIT = 1000;
		private ProgressDialog progressDialog = null;
		private boolean done = false;
		private int type = 0;
		
		public ShowRouteTask()
		{
		}
		
		public ShowRouteTask(int type)
		{
			this.type = type;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(mCtx);
			progressDialog.setMessage(mCtx.getString(R.string.trip_planning));
			progressDialog.show();
		}
		
		@Override
		protected List<Point> doInBackground(GeoPoint... params)
		{
			List<GeoPoint> totalRoutes = new ArrayList<GeoPoint>();
			String path;
			GeoPoint from = params[0];
			GeoPoint to = params[1];
			try
			{
				mFrom = PointUtils.getBiPoint(
						new MapPoint(from.getLatitudeE6() / 1E6,
								from.getLongitudeE6() / 1E6), getBigMap(), mMapInfo);
				mTo = PointUtils.getBiPoint(
						new MapPoint(to.getLatitudeE6() / 1E6,
								to.getLongitudeE6() / 1E6), getBigMap(), mMapInfo);
				
				// a full page of points means the route continues from its last point
				while (!done)
				{
					// Example: pages of 1000 and then 420 points take two requests and give 1420
					// points, the second request starting at the 1000th point.
					path = type != 0 ? RouteUtils.getPath(type, from, to) : RouteUtils
							.getPath(0, from, to);
					// Returning here still runs the finally block, so the dialog is dismissed.
					if (path == null)
						return mUserRoute;
					List<GeoPoint> routes = RouteUtils.getRoutePoints(path);
					totalRoutes.addAll(routes);
					if (routes.size() != RETURN_LIMIT)
						done = true;
					else
						from = routes.get(routes.size() - 1);
				}
				
				Point temp;
				Iterator<GeoPoint> it = totalRoutes.iterator();
				while (it.hasNext())
				{
					GeoPoint point = it.next();
					// Points outside the map's zone are dropped, so mHasUserRoute is true only if
					// some point lands on the map.
					if (PointUtils.checkPointValid(mMapInfo, point))
					{
						temp = PointUtils.getBiPoint(new MapPoint(point.getLatitudeE6()
								/ 1E6, point.getLongitudeE6() / 1E6), getBigMap(),
								mMapInfo);
						mUserRoute.add(temp);
					}
				}
				
				mHasUserRoute = mUserRoute.size() > 0;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				progressDialog.dismiss();
			}
			return mUserRoute;
		}
		
		@Override
		protected void onPostExecute(List<Point> list)
		{
			// Shown when no usable point was found, including when the request failed.
			if (!mHasUserRoute)
			{
				Toast.makeText(mCtx, R.string.plan_mode_cannot_use, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Needs a known location; clears any earlier route, then plans from the user to the POI with
	 * route type 1. Degrees become micro-degrees for GeoPoint, so 121.5 becomes 121500000.
	 */
	public void planPath(Poi item)
	{
		if(mMyLocation != null) {
			if(mUserRoute.size() > 0) {
				mHasUserRoute = false;
				mUserRoute.clear();
			}
			GeoPoint from = mMyLocation;
			GeoPoint to = new GeoPoint((int)(item.getLatitude()*1E6), (int)(item.getLongitude()*1E6));
			mAddRouteTask = new ShowRouteTask(1);
			mAddRouteTask.execute(from, to);
		}
	}
}
