/*
 * Map overlay that fetches a road route between two points in the background and draws it as a
 * smoothed, half-transparent line. showRoute converts two Poi coordinates to microdegree
 * GeoPoints, hides the previous route and starts a ShowRouteTask. That task asks RouteUtils for
 * the path in chunks, stores the whole list in mUserRoute, sets mHasUserRoute and asks the map to
 * redraw. draw paints the route only while mHasUserRoute is true. showUserPath also reads mFrom
 * and mTo, which showRoute sets before the flag can turn true.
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
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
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

public class TripOverlay extends Overlay {

  /**
   * Takes two GeoPoints, start then end, and yields the route list; a progress dialog is shown
   * while the request runs.
   */
  public class ShowRouteTask extends AsyncTask<GeoPoint, Void, List<GeoPoint>> {

    /**
     * A chunk of exactly this many points is taken as cut short, so another request is made from
     * its last point.
     */
    private static final int RETURN_LIMIT = 1000;
    private static final String TAG = "ShowRouteTask";

    private ProgressDialog progressDialog = null;
    /**
     * Set once a chunk comes back shorter than RETURN_LIMIT, which ends the loop.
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
      // The route is built apart and replaces mUserRoute only when complete, so draw never sees it
      // half filled or joined to the earlier one.
      List<GeoPoint> route = new ArrayList<GeoPoint>();

      try {
        // retrieve the path piece by piece
        while (!done) {
          String path = RouteUtils.getPath(0, from, to);
          Log.d(TAG, "from: " + from + ", to: " + to);

          if (path == null) {
            Log.i(TAG, "empty path");
            // Returning here still runs the finally block. mHasUserRoute stays false, as showRoute
            // left it.
            return mUserRoute;
          }

          // extract points from path
          List<GeoPoint> routes = RouteUtils.getRoutePoints(path);
          route.addAll(routes);
          if (routes.size() == RETURN_LIMIT) {
            // Example: a 1000-point chunk followed by a 350-point chunk yields 1350 points, and
            // the second request starts from the first chunk's last point.
            from = routes.get(routes.size() - 1);
          } else {
            done = true;
          }
        }

        mUserRoute = route;
        // An empty result leaves the flag false, so onPostExecute shows a message instead of
        // redrawing.
        mHasUserRoute = mUserRoute.size() > 0 ? true : false;
      } catch (Exception e) {
        Log.e(TAG, e.getMessage() + e);
        e.printStackTrace();
      } finally {
        progressDialog.dismiss();
      }

      return mUserRoute;
    }

    @Override
    protected void onPostExecute(List<GeoPoint> list) {
      Log.d(TAG, "onPostExecute()");
      if (!mHasUserRoute) {
        Toast.makeText(mCtx, R.string.plan_mode_cannot_use, Toast.LENGTH_SHORT)
            .show();
      } else {
        mMapView.postInvalidate();
      }
    }
  }

  private static final String TAG = "TripOverlay";

  private Context mCtx;
  private MapView mMapView;
  private List<Poi> mPois;
  private boolean mOnMove = false;
  private ShowRouteTask mAddRouteTask;
  /**
   * Display density, used to scale the route's stroke width.
   */
  private float mScale;

  /**
   * Written by the background task and read on the UI thread by draw and onPostExecute; volatile
   * makes that write visible there.
   */
  private volatile boolean mHasUserRoute = false;
  private List<GeoPoint> mUserRoute = new ArrayList<GeoPoint>();
  private GeoPoint mFrom;
  private GeoPoint mTo;

  public TripOverlay(Context ctx) {
    mCtx = ctx;
    init();
  }

  private void init() {
    mScale = mCtx.getResources().getDisplayMetrics().density;
  }
 
  public void setTrip(List<Poi> pois) {
    mPois = pois;
  }

  public void setMapView(MapView mapView) {
    mMapView = mapView;
  }

  private void cleanUp() {
    Log.i(TAG, "cleanUpPois()");
  }

  public void dispose() {
    Log.d(TAG, "dispose()");
    cleanUp();
  }

  public GeoPoint getScreenCenter() {
    GeoPoint centerPoint = null;

    if (mMapView != null) {
      // Casts the context, so this method needs the overlay to be built with an Activity.
      Point screenBoundary = PointUtils.getScreenBoundary((Activity) mCtx);
      // Integer halves of the screen size: 480 x 800 gives (240, 400). The map's current
      // projection then turns that pixel into a GeoPoint.
      Point point = new Point(Math.round(screenBoundary.x / 2),
          Math.round(screenBoundary.y / 2));

      Projection projection = mMapView.getProjection();
      centerPoint = projection.fromPixels(point.x, point.y);
    }

    return centerPoint;
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    super.draw(canvas, mapView, shadow);
    doDraw(canvas, mapView);
  }

  private void doDraw(Canvas canvas, MapView mapView) {
    Projection projection = mapView.getProjection();

    if (mHasUserRoute) {
      canvas.save();
      showUserPath(canvas, mUserRoute, projection);
      canvas.restore();
    }
  }

  private void showUserPath(Canvas canvas, List<GeoPoint> geoPoints,
      Projection projection) {
    Paint plainPaint = new Paint();
    plainPaint.setAntiAlias(true);
    plainPaint.setStyle(Paint.Style.STROKE);
    plainPaint.setColor(Color.parseColor("#ff0000"));
    plainPaint.setAlpha(127);
    // Stroke of 8 density-independent pixels, for example 16.5 px at density 2. Alpha 127 makes
    // the line about half transparent.
    plainPaint.setStrokeWidth(8 * mScale + 0.5f);

    Path plainPath = new Path();
    Point oldPoint = new Point(0, 0);
    Point newPoint = new Point(0, 0);

    // move to start point
    projection.toPixels(new GeoPoint(mFrom.getLatitudeE6(), mFrom
        .getLongitudeE6()), oldPoint);
    projection.toPixels(new GeoPoint(mTo.getLatitudeE6(), mTo
        .getLongitudeE6()), newPoint);

    // The path starts at the pixel position of mFrom. The route points follow, and a straight
    // segment closes it at mTo.
    plainPath.moveTo(oldPoint.x, oldPoint.y);
    canvas.drawPath(plainPath, plainPaint);
    Point lastPoint = new Point(oldPoint.x, oldPoint.y);

    for (GeoPoint geoPoint : geoPoints) {
      Point point = new Point();
      projection.toPixels(geoPoint, point);

      int cx = lastPoint.x;
      int cy = lastPoint.y;
      int ex = point.x;
      int ey = point.y;
      
      // Each step uses the previous point as the control point and the midpoint to the new point
      // as the end, which rounds the corners. Example: previous (0, 0) and next (10, 20) add a
      // curve ending at (5, 10).
      plainPath.quadTo(cx, cy, (ex + cx) / 2.0f, (ey + cy) / 2.0f);
     
      lastPoint.set(point.x, point.y);
      // The whole path so far is drawn after every point, so earlier segments are painted again
      // each time.
      canvas.drawPath(plainPath, plainPaint);      
    }   

    // move to end point
    plainPath.lineTo(newPoint.x, newPoint.y);
    canvas.drawPath(plainPath, plainPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event, MapView mapView) {

    // mOnMove records whether the gesture was a drag. Every event is still passed on to Overlay,
    // and its result is returned.
    synchronized (mapView) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          mOnMove = false;
          break;
        case MotionEvent.ACTION_MOVE:
          mOnMove = true;
          break;
        case MotionEvent.ACTION_UP:
          if (mOnMove) {
            mOnMove = false;
          }
          break;
      }
      return super.onTouchEvent(event, mapView);
    }
  }

  public void showRoute(Poi from, Poi to) {
    // The earlier route is hidden before mFrom and mTo change, until the new one is complete.
    mHasUserRoute = false;
    // Degrees are multiplied by 1e6 and truncated, because GeoPoint takes microdegrees: 121.5
    // becomes 121500000.
    mFrom = new GeoPoint((int) (from.getLatitude() * 1e6),
        (int) (from.getLongitude() * 1e6));
    mTo = new GeoPoint((int) (to.getLatitude() * 1e6),
        (int) (to.getLongitude() * 1e6));
    // A new task is made on each call because an AsyncTask can be executed only once.
    mAddRouteTask = new ShowRouteTask();
    mAddRouteTask.execute(mFrom, mTo);
  }

}
