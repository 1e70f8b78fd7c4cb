/*
 * Shows POI markers on a map, each with an optional icon and caption bubble, and can also draw a
 * planned route between two points as a translucent green polyline. Items live in a list that
 * backs ItemizedOverlay through createItem and size, and addOverlayItem and removeOverlayItems
 * call populate after each change so the base class sees the new items. draw paints the base
 * markers, then the icons and bubbles, then the route while its flag is set. showRoute plans the
 * route in ShowRouteTask on a worker thread, which fills the route fields and flag and then
 * redraws the map or shows a toast.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.RouteUtils;

public class PoiItemizedOverlay extends ItemizedOverlay<PoiOverlayItem> {
    private static final String TAG = "PoiItemizedOverlay";
    /**
     * Extra width in pixels added to the widest caption line, split evenly between the left and
     * right of the text.
     */
    private static final float PADDING = 24;
    private List<PoiOverlayItem> items = new ArrayList<PoiOverlayItem>();
    private Context mCtx;
    private float mDensity;
    private OnTapListener mOnTapListener;
    private Drawable mFromDrawable = null;
    private Drawable mToDrawable = null;
    /**
     * Toggled by showTrip; draw calls showPath only while this is set.
     */
    private boolean mHasTrip = false;
    /**
     * Written by the background task and read by draw on the UI thread; volatile makes the write
     * visible without locking.
     */
    private volatile boolean mHasUserRoute = false;
    private List<GeoPoint> mUserRoute = new ArrayList<GeoPoint>();
    private ShowRouteTask mAddRouteTask;
    private Paint mPaint;
    private GeoPoint mFrom, mTo;
    /**
     * Matched by id in drawDotRoutine; with tap check on, only the item whose POI has this id
     * shows its caption.
     */
    private Poi mTapPoi;
    private boolean mHasTapCheck = true;
    /**
     * Chooses between a two-line caption, with the title and the address snippet, and a title-only
     * caption.
     */
    private boolean mEnableAddress = true;
    /**
     * Only the three-argument constructor sets this, and no caption is drawn without it.
     */
    private Drawable mBubbleImage;

    public PoiItemizedOverlay(Context ctx, Drawable defaultMarker) {
        super(defaultMarker);
        this.mCtx = ctx;
        this.init(ctx, defaultMarker);
    }

    public PoiItemizedOverlay(Context ctx, Drawable defaultMarker, Drawable bubbleImage) {
        super(defaultMarker);
        this.mCtx = ctx;
        this.mBubbleImage = bubbleImage;
        this.init(ctx, defaultMarker);
    }

    private void init(Context ctx, Drawable defaultMarker) {
        mDensity = ctx.getResources().getDisplayMetrics().density;
        mFromDrawable = mCtx.getResources().getDrawable(R.drawable.ic_direction_from);
        mToDrawable = mCtx.getResources().getDrawable(R.drawable.ic_direction_to);
    }

    public void addOverlayItem(PoiOverlayItem poi) {
        this.items.add(poi);
        this.populate();
    }

    public void removeOverlayItems() {
        this.items.clear();
        // The base class keeps the index of the last focused item; setting it to -1 stops it from
        // pointing into the emptied list.
        this.setLastFocusedIndex(-1);
        this.populate();
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.mOnTapListener = onTapListener;
    }

    public void setTapPoi(Poi tapPoi) {
        this.mTapPoi = tapPoi;
    }

    public Poi getTapPoi() {
        return mTapPoi;
    }

    public void setEnableAddress(boolean enable) {
        this.mEnableAddress = enable;
    }

    public boolean isEnableAddress() {
        return mEnableAddress;
    }

    @Override
    protected PoiOverlayItem createItem(int i) {
        // Called by the base class during populate, once for each index below size().
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Draws the base class's markers first so that icons, captions and the route paint on top
        // of them.
        super.draw(canvas, mapView, shadow);
        Projection proj = mapView.getProjection();
        // Each drawing step is wrapped in save and restore so canvas state changed by one step
        // does not carry into the next.
        canvas.save();
        drawDotRoutine(canvas, proj);
        canvas.restore();

        if (mHasTrip) {
            canvas.save();
            showPath(canvas, mapView.getProjection());
            canvas.restore();
        }

        if (mHasUserRoute) {
            canvas.save();
            showUserPath(canvas, mUserRoute, mapView.getProjection());
            mFromDrawable.draw(canvas);
            mToDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Built once on first use and reused for every caption; text size follows density, so density
     * 2 gives 32-pixel text.
     */
    private Paint getStringPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(16 * mDensity);
            mPaint.setShadowLayer(3f, 1.5f, 0.5f, Color.BLACK);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            mPaint.setDither(true);
            mPaint.setStrokeWidth(5);
        }
        return mPaint;
    }

    public boolean hasTapCheck() {
        return mHasTapCheck;
    }

    public void setTapCheck(boolean enable) {
        mHasTapCheck = enable;
    }

    private void drawDotRoutine(Canvas canvas, Projection proj) {
        for (PoiOverlayItem item : items) {
            Point point = new Point();
            Poi poi = item.getPoi();
            // Positions the item from its POI's own coordinates, converted to microdegrees, rather
            // than from the item's stored point.
            proj.toPixels(new GeoPoint((int) (poi.getLatitude() * 1e6), (int) (poi.getLongitude() * 1e6)), point);
            int cx = point.x;
            int cy = point.y;

            Bitmap icon = item.getIcon();
            if (icon != null) {
                // Centers the icon on the POI's pixel, then moves the anchor to the icon's top
                // edge so the bubble sits above the icon instead of over it.
                canvas.drawBitmap(icon, cx - icon.getWidth() / 2, cy - icon.getHeight() / 2, null);
                cx = point.x;
                cy = point.y - (icon.getHeight() / 2);
            }

            // With tap check on, only the tapped POI shows its caption
            boolean doTapCheck = true;
            if (mHasTapCheck) {
                // The tapped POI's getId must return an object, since equals is called on it.
                if (mTapPoi != null && mTapPoi.getId().equals(poi.getId())) {
                    doTapCheck = true;
                } else {
                    doTapCheck = false;
                }
            }
            if (item.isShowCaption() && mBubbleImage != null && doTapCheck) {
                if (mEnableAddress) {
                    float w = Math.max(getStringPaint().measureText(item.getTitle()),
                        getStringPaint().measureText(item.getSnippet()));
                    // The bubble's width is the wider of the title and snippet plus PADDING,
                    // centered on cx, and its height is three text heights with the address or two
                    // without. For example, widest text of 100 pixels, cx 200 and text size 16
                    // give the bounds (138, cy - 48, 262, cy).
                    mBubbleImage.setBounds((int) (cx - (PADDING + w) / 2), (int) (cy - getStringPaint().getTextSize()
                        * 3), (int) (cx + (PADDING + w) / 2), cy);
                } else {
                    float w = getStringPaint().measureText(item.getTitle());
                    mBubbleImage.setBounds((int) (cx - (PADDING + w) / 2), (int) (cy - getStringPaint().getTextSize()
                        * 2), (int) (cx + (PADDING + w) / 2), cy);
                }

                mBubbleImage.draw(canvas);

                if (mEnableAddress) {
                    // Each line is centered on cx by subtracting half its measured width; the
                    // title's baseline sits two text heights above the anchor and the snippet's
                    // one.
                    canvas.drawText(item.getTitle(), cx - getStringPaint().measureText(item.getTitle()) / 2, cy
                        - getStringPaint().getTextSize() * 2, getStringPaint());
                    canvas.drawText(item.getSnippet(), cx - getStringPaint().measureText(item.getSnippet()) / 2, cy
                        - getStringPaint().getTextSize(), getStringPaint());
                } else {
                    // Title only, with its baseline one text height above the anchor, inside the
                    // two-height bubble.
                    canvas.drawText(item.getTitle(), cx - getStringPaint().measureText(item.getTitle()) / 2, cy
                        - getStringPaint().getTextSize(), getStringPaint());
                }
            }
        }
    }

    private void showPath(Canvas canvas, Projection proj) {
    }

    private void showUserPath(Canvas canvas, List<GeoPoint> gpl, Projection proj) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#00ff00"));
        p.setAlpha(127);
        // Fixed 5-pixel stroke, not scaled by density, unlike the caption text.
        p.setStrokeWidth(5);

        Path path = new Path();
        Point ptFrom = new Point(0, 0);
        Point ptTo = new Point(0, 0);
        GeoPoint gpFrom = new GeoPoint(mFrom.getLatitudeE6(), mFrom.getLongitudeE6());
        GeoPoint gpTo = new GeoPoint(mTo.getLatitudeE6(), mTo.getLongitudeE6());
        proj.toPixels(gpFrom, ptFrom);
        proj.toPixels(gpTo, ptTo);
        // Markers are centered on their points with their bottom edge on the point; draw paints
        // them after this call sets their bounds.
        mFromDrawable.setBounds(ptFrom.x - mFromDrawable.getIntrinsicWidth() / 2, ptFrom.y
                - mFromDrawable.getIntrinsicHeight(), ptFrom.x + mFromDrawable.getIntrinsicWidth() / 2, ptFrom.y);
        mToDrawable.setBounds(ptTo.x - mToDrawable.getIntrinsicWidth() / 2, ptTo.y
                - mToDrawable.getIntrinsicHeight(), ptTo.x + mToDrawable.getIntrinsicWidth() / 2, ptTo.y);
        path.moveTo(ptFrom.x, ptFrom.y);
        canvas.drawPath(path, p);

        for (GeoPoint gp : gpl) {
            Point ptTo2 = new Point();
            proj.toPixels(gp, ptTo2);
            // Straight segments join the route points in order, from the start pixel through each
            // point and finally to the destination.
            path.lineTo(ptTo2.x, ptTo2.y);
            canvas.drawPath(path, p);
        }

        path.lineTo(ptTo.x, ptTo.y);
        canvas.drawPath(path, p);
    }

    @Override
    protected boolean onTap(int index) {
        if (mOnTapListener != null) {
            mOnTapListener.OnTap(index);
        }
        return true;
    }

    public void showTrip(MapView mapView) {
        // Each call flips the trip display on or off and asks the map to redraw, which
        // postInvalidate allows from any thread.
        mHasTrip = !mHasTrip;
        mapView.postInvalidate();
    }

    /**
     * Show user planned route
     * 
     * @param mapView
     *            Map view to redraw
     * @param loc
     *            Current location
     * @param dest
     *            Destination POI
     */
    public void showRoute(final MapView mapView, Location loc, Poi dest) {
        // The earlier route is hidden until the new one is complete.
        mHasUserRoute = false;
        // The map view goes to the task so onPostExecute can redraw it once the route is ready.
        mAddRouteTask = new ShowRouteTask(mapView);
        mAddRouteTask.execute(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)),
            new GeoPoint((int) (dest.getLatitude() * 1E6), (int) (dest.getLongitude() * 1E6)));
    }

    // ======================================================
    //
    // Interface for tap listener
    //
    // ======================================================
    public interface OnTapListener {
        /**
         * Receives the index of the tapped item, the same index that createItem uses.
         */
        public void OnTap(int index);
    }

    // ======================================================
    //
    // Background task for planning route
    //
    // ======================================================
    public class ShowRouteTask extends AsyncTask<GeoPoint, Void, List<GeoPoint>> {
        private static final String TAG = "ShowRouteTask";
        private static final int RETURN_LIMIT = 1000;
        private ProgressDialog progressDialog = null;
        private boolean done = false;
        /**
         * Map to invalidate when the route is ready, since the outer overlay keeps no MapView of
         * its own.
         */
        private MapView mapView;

        public ShowRouteTask(MapView aMapView) {
            mapView = aMapView;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(mCtx);
            progressDialog.setMessage(mCtx.getString(R.string.trip_planning));
            progressDialog.show();
        }

        @Override
        protected List<GeoPoint> doInBackground(GeoPoint... params) {
            GeoPoint from = params[0];
            GeoPoint to = params[1];
            // The route is built apart and replaces mUserRoute only when complete, so draw never
            // sees it half filled or joined to the earlier one.
            List<GeoPoint> route = new ArrayList<GeoPoint>();

            // Stored before fetching, so the markers use this request's endpoints.
            mFrom = from;
            mTo = to;

            try {
                while (!done) {
                    String response = RouteUtils.getPath(0, from, to);
                    Log.d(TAG, "from: " + from + ", to: " + to);

                    // A null response ends planning with the flag still false, and the finally
                    // block still dismisses the dialog.
                    if (response == null) {
                        Log.i(TAG, "empty path");
                        return mUserRoute;
                    }

                    List<GeoPoint> path = RouteUtils.getRoutePoints(response);
                    route.addAll(path);
                    // For example, batches of 1000, 1000 and 350 points make a 2350-point route.
                    int points = path.size();
                    // A full batch means the route continues; query again from its last point
                    if (points != RETURN_LIMIT) {
                        done = true;
                    } else {
                        from = path.get(path.size() - 1);
                    }
                }

                mUserRoute = route;
                // An empty route leaves the flag false, so the toast is shown just as for a
                // failure.
                mHasUserRoute = mUserRoute.size() <= 0 ? false : true;
            } catch (Exception e) {
                // Points fetched before the failure are dropped, and the flag stays false.
                Log.e(TAG, e.getMessage() + e);
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }

            return mUserRoute;
        }

        @Override
        protected void onPostExecute(List<GeoPoint> result) {
            Log.d(TAG, "onPostExecute()");

            // Runs on the UI thread after doInBackground; the flag decides between the failure
            // toast and a redraw that lets draw paint the new route.
            if (!mHasUserRoute) {
                Toast.makeText(mCtx, R.string.plan_mode_cannot_use, Toast.LENGTH_SHORT).show();
            } else {
                // draw route
                mapView.postInvalidate();
            }
        }
    }
}
