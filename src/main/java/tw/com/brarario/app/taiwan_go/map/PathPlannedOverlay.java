/*
 * Draws a planned route on a map as a translucent red, smoothed line with start and end markers.
 * showRoute clears mHasUserRoute and starts a ShowRouteTask. That task shows a progress dialog,
 * fetches the route from RouteUtils in batches on a worker thread, and stores the endpoints, the
 * points and the flag in this overlay's fields. Each map redraw calls draw, which paints only
 * while the flag is set. When the task ends, onPostExecute either requests a redraw or shows a
 * toast, then moves the map to the start point.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.utils.PointUtils;
import tw.com.brarario.app.utils.RouteUtils;

/**
 * Overlay for displaying planned path
 */
public class PathPlannedOverlay extends Overlay {
    private static final String TAG = "PathPlannedOverlay";
    private Context mCtx;
    private MapView mMapView;
    private Drawable mFromDrawable = null;
    private Drawable mToDrawable = null;
    /**
     * Written by the background task and read by draw on the UI thread; volatile makes the new
     * value visible to drawing without locking. Drawing also needs mFrom and mTo, which the task
     * sets before this flag becomes true.
     */
    private volatile boolean mHasUserRoute = false;
    private List<GeoPoint> mUserRoute = new ArrayList<GeoPoint>();
    private ShowRouteTask mAddRouteTask;
    private GeoPoint mFrom, mTo;
    /**
     * Screen density from the display metrics, used to scale the route's stroke width so the line
     * keeps a similar physical thickness on different screens.
     */
    private float mScale;

    public PathPlannedOverlay(Context ctx, MapView mapView) {
        this.mCtx = ctx;
        this.mMapView = mapView;
        init();
    }

    private void init() {
        mScale = mCtx.getResources().getDisplayMetrics().density;
        mFromDrawable = mCtx.getResources().getDrawable(R.drawable.ic_direction_from);
        mToDrawable = mCtx.getResources().getDrawable(R.drawable.ic_direction_to);
    }

    private void cleanUp() {
    }

    /**
     * Clean up
     */
    public void dispose() {
        Log.d(TAG, "dispose()");
        cleanUp();
    }

    /**
     * Calculate the center point of current screen
     * 
     * @return geo point at the screen center
     */
    public GeoPoint getScreenCenter() {
        // The context must be an Activity, since the cast fails otherwise.
        Point p = PointUtils.getScreenBoundary((Activity) mCtx);
        // Halves the pixel size reported by PointUtils, so a 480 by 800 screen gives the pixel
        // (240, 400), which the projection then maps to a geo point.
        Point center = new Point(Math.round(p.x / 2), Math.round(p.y / 2));
        Projection proj = mMapView.getProjection();
        GeoPoint geoCenter = proj.fromPixels(center.x, center.y);
        return geoCenter;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        doDraw(canvas, mapView);
    }

    private void doDraw(Canvas canvas, MapView mapView) {
        if (mHasUserRoute) {
            canvas.save();
            // Runs before the markers are drawn because showUserPath is what sets their bounds
            // from the current projection; drawing them first would use the bounds from the
            // previous frame.
            showUserPath(canvas, mUserRoute, mapView.getProjection());
            mFromDrawable.draw(canvas);
            mToDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private void showUserPath(Canvas canvas, List<GeoPoint> gpl, Projection proj) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#ff0000"));
        p.setAlpha(127);
        // Stroke width grows with density, so density 1.5 gives 12.5 pixels; an alpha of 127
        // leaves the line about half transparent.
        p.setStrokeWidth(mScale * 8 + 0.5f);

        Path path = new Path();
        Point ptFrom = new Point(0, 0);
        Point ptTo = new Point(0, 0);
        // The endpoints come from the task's mFrom and mTo, not from the route list, so the line
        // always starts and ends at the requested locations.
        GeoPoint gpFrom = new GeoPoint(mFrom.getLatitudeE6(), mFrom.getLongitudeE6());
        GeoPoint gpTo = new GeoPoint(mTo.getLatitudeE6(), mTo.getLongitudeE6());
        proj.toPixels(gpFrom, ptFrom);
        proj.toPixels(gpTo, ptTo);
        // Each marker is centered horizontally on its point with its bottom edge on the point, so
        // a 32 by 48 icon at pixel (100, 200) gets the bounds (84, 152, 116, 200).
        mFromDrawable.setBounds(ptFrom.x - mFromDrawable.getIntrinsicWidth() / 2, ptFrom.y
                - mFromDrawable.getIntrinsicHeight(), ptFrom.x + mFromDrawable.getIntrinsicWidth() / 2, ptFrom.y);
        mToDrawable.setBounds(ptTo.x - mToDrawable.getIntrinsicWidth() / 2, ptTo.y
                - mToDrawable.getIntrinsicHeight(), ptTo.x + mToDrawable.getIntrinsicWidth() / 2, ptTo.y);
        path.moveTo(ptFrom.x, ptFrom.y);
        canvas.drawPath(path, p);

        Point ptTmp = new Point(ptFrom.x, ptFrom.y);
        for (GeoPoint gp : gpl) {
            Point ptTo2 = new Point();
            proj.toPixels(gp, ptTo2);
            // Smooths the line by using the previous point as the control point and ending the
            // curve halfway to the next point. From (0, 0) toward a point at (10, 20), the curve
            // ends at (5, 10), and the next step starts from there.
            path.quadTo(ptTmp.x, ptTmp.y, (ptTo2.x + ptTmp.x) / 2f, (ptTo2.y + ptTmp.y) / 2f);
            ptTmp.set(ptTo2.x, ptTo2.y);
            canvas.drawPath(path, p);
        }

        // Joins the last midpoint to the destination with a straight segment; with an empty list,
        // the line runs straight from start to end.
        path.lineTo(ptTo.x, ptTo.y);
        canvas.drawPath(path, p);
    }

    /**
     * Show user planned route
     * 
     * @param loc
     *            Current location
     * @param dest
     *            Destination POI
     */
    public void showRoute(Location loc, Poi dest) {
        // The earlier route is hidden until the new one is complete.
        mHasUserRoute = false;
        mAddRouteTask = new ShowRouteTask();
        // Degrees become microdegrees for GeoPoint, truncated toward zero, so a latitude of
        // 25.0330 becomes 25033000.
        mAddRouteTask.execute(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)),
            new GeoPoint((int) (dest.getLatitude() * 1E6), (int) (dest.getLongitude() * 1E6)));
    }

    // ======================================================
    //
    // Background task for planning route
    //
    // ======================================================
    public class ShowRouteTask extends AsyncTask<GeoPoint, Void, List<GeoPoint>> {
        private static final String TAG = "ShowRouteTask";
        /**
         * Batch size that marks a route as continuing; a batch of any other size ends the loop
         * below.
         */
        private static final int RETURN_LIMIT = 1000;
        private ProgressDialog progressDialog = null;
        /**
         * Kept per task instance, so each showRoute call starts a fresh loop.
         */
        private boolean done = false;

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

            // Set before fetching, so draw and onPostExecute use this request's endpoints even
            // when fetching fails.
            mFrom = from;
            mTo = to;

            try {
                while (!done) {
                    String response = RouteUtils.getPath(0, from, to);
                    Log.d(TAG, "from: " + from + ", to: " + to);

                    if (response == null) {
                        Log.i(TAG, "empty path");
                        // A return inside try still runs finally, so the dialog is dismissed.
                        // mHasUserRoute stays false, as showRoute left it.
                        return mUserRoute;
                    }

                    List<GeoPoint> path = RouteUtils.getRoutePoints(response);
                    route.addAll(path);
                    // For example, batches of 1000, 1000 and 350 points take three queries and
                    // give a 2350-point route.
                    int points = path.size();
                    // A full batch means the route continues; query again from its last point
                    if (points != RETURN_LIMIT) {
                        done = true;
                    } else {
                        from = path.get(path.size() - 1);
                    }
                }

                mUserRoute = route;
                // An empty result counts as no route, so the toast appears just as it does when
                // fetching fails.
                mHasUserRoute = mUserRoute.size() <= 0 ? false : true;
            } catch (Exception e) {
                // Batches fetched before the failure are dropped, and the flag stays false.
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

            if (!mHasUserRoute) {
                Toast.makeText(mCtx, R.string.plan_mode_cannot_use, Toast.LENGTH_SHORT).show();
            } else {
                // draw route
                mMapView.postInvalidate();
            }
            // Runs in both branches, so the map moves to the start point and becomes visible even
            // when no route was found.
            mMapView.getController().animateTo(mFrom);
            mMapView.setVisibility(View.VISIBLE);
        }
    }
}
