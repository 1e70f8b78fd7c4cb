package tw.com.brarario.app.utils;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import tw.com.brarario.app.taiwan_go.cn.R;

/**
 * Delivers the first usable fix to the wrapped listener and handler, then unregisters itself. GPS
 * fixes are always used. Network fixes are used only when no GPS fix arrived within
 * RETAIN_GPS_MILLIS. A Watchdog timeout stops the updates.
 */
public class SingleUpdateListener implements LocationListener, Watchdog.TimeoutObserver {
	private static final String TAG = "SingleLocationListener";
    /**
     * 10 s window, in uptime milliseconds.
     */
    private static final long RETAIN_GPS_MILLIS = 10 * 1000;
	private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private boolean mGpsAvailable;
    private boolean mNetworkAvailable;
    private Handler mHandler;
    private boolean mHaveLocation = false;
    private Location mNetworkLocation;
    private long mLastGpsFixTime = 0;
    private Activity mCtx;
    
	public SingleUpdateListener(LocationManager manager, LocationListener listener, Handler handler) {
        mLocationManager = manager;
        mLocationListener = listener;
        mHandler = handler;
	}

	public SingleUpdateListener(LocationManager manager, LocationListener listener, Handler handler, Activity ctx) {
        mLocationManager = manager;
        mLocationListener = listener;
        mHandler = handler;
        mCtx = ctx;
	}
	
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Single Location Update Received: " + location.getLatitude() + "," + location.getLongitude());
        if (!mHaveLocation) {
            mHaveLocation = true;
        }
        
		boolean locationUsable = false;
        // Times use uptime. Example: a GPS fix at 50 000 and a network fix at 55 000 gives a gap
        // of 5 000, which is at most 10 000, so the network fix is ignored. At 61 000 it would be
        // used.
        long now = SystemClock.uptimeMillis();
        String provider = location.getProvider();
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // Always remember the last non-null GPS fix
            mLastGpsFixTime = SystemClock.uptimeMillis();
            // Always use GPS when it provides a location update
            locationUsable = true;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            // if it's within the retainment window, ignore the location update,
            // but record it in case we don't get a GPS fix again later
            if (now - mLastGpsFixTime > RETAIN_GPS_MILLIS) {
                // It's a network provider, and we haven't had a GPS fix for a while,
                // so start using it.
                locationUsable = true;
            } else {
                locationUsable = false;
            }
            // Remember the last known network location.  When the GPS
            // signal goes away, we can use the network location instead.
            if (mNetworkLocation == null) {
                // A copy is kept so that later updates can overwrite it with set().
                mNetworkLocation = new Location(location);
            } else {
                mNetworkLocation.set(location);
            }
            // Resetting to 0 after every network update means the next network update passes the
            // window check unless a GPS fix arrives in between.
            mLastGpsFixTime = 0;
        }
        if (locationUsable) {
            if (mLocationListener != null) {
            	Location currentLocation = null;
            	if (location != null) {
                	currentLocation = location;
                	mLocationListener.onLocationChanged(location);
                	// Removing updates after the first usable fix makes this a single update.
                	// mHandler must be non-null, because it receives the same Location in msg.obj.
                	mLocationManager.removeUpdates(this);
                	Log.v(TAG, "unregister single location updates");
                	Message msg = new Message();
                	msg.obj = currentLocation;
                	mHandler.sendMessage(msg);
            	}
            }
        } else {
            // Clearing the flag after an unusable update lets the watchdog timeout still show the
            // no-location toast.
            mHaveLocation = false;
        }
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mGpsAvailable = false;
                if (mNetworkLocation != null && mNetworkAvailable) {
                    // If we have a network location, switch to it.

                    // We reset mLastGpsFixTime to 0 to force the most recent
                    // network location to take effect immediately. Otherwise, a
                    // still fresh GPS location may continue to be used.
                    mLastGpsFixTime = 0;
                    // The stored network fix is replayed. Since mLastGpsFixTime is 0, it passes
                    // the window check and is delivered.
                    onLocationChanged(mNetworkLocation);
                } else {
                    mHaveLocation = false;
                }
                break;
			case LocationProvider.AVAILABLE:
				mGpsAvailable = true;
                break;
			}
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mNetworkAvailable = false;
                if (!mGpsAvailable) {
                    mHaveLocation = false;
                }
                break;
			case LocationProvider.AVAILABLE:
				mNetworkAvailable = true;
                break;
			}
		}
	}

	/**
	 * A Looper is prepared, once per thread, so new Handler() works on the thread that calls this.
	 * mCtx is set only by the four-argument constructor, and the toast uses it, so without it no
	 * toast is shown. The loop ends once the toast has run, so the thread can finish.
	 */
	public void timeoutOccured(Watchdog watchdog) {
		Log.d(TAG, "timeoutOccured: " + watchdog);
		if (Looper.myLooper() == null)
			Looper.prepare();
		watchdog.removeTimeoutObserver(this);
		LocationUtils.stopGps(mLocationManager, this);
		if (!mHaveLocation && mCtx != null) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(mCtx, R.string.current_location_not_available, Toast.LENGTH_SHORT).show();
				}

			});
		}
		new Handler().post(new Runnable() {
			public void run() {
				Looper.myLooper().quit();
			}
		});
		Looper.loop();
	}
}
