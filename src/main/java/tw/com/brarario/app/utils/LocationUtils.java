/*
 * Starts and stops location updates through a LocationManager: startGps picks the best enabled
 * low-power, coarse provider and registers the listener, but refuses when that provider is
 * network-based and no connection is active; stopGps unregisters the same listener.
 */
package tw.com.brarario.app.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

public class LocationUtils {
	private final static String TAG = "LocationUtils";

	public static void startGps(final Context ctx, LocationManager lm,
			LocationListener ll) {
		Criteria mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		mCriteria.setAltitudeRequired(false);
		mCriteria.setBearingRequired(false);
		mCriteria.setCostAllowed(true);
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);

		// Passing true restricts the choice to enabled providers, so null means none is switched
		// on.
		String mProvider = lm.getBestProvider(mCriteria, true);

		if (mProvider != null) {
			Log.w(TAG, "available location provider: " + mProvider);

			if (mProvider.equals(LocationManager.NETWORK_PROVIDER)) {

				if (!IOUtils.isNetworkActive(ctx.getApplicationContext())) {

					Log.w(TAG, "no available network connection");

					IOUtils.showNoConnectionDialog(ctx);

					return;
				} else {
					Log.w(TAG, "network connection available");
				}
			}

			// Zero minimum time and distance request every fix, delivered on the main thread's
			// looper.
			lm.requestLocationUpdates(mProvider, 0, 0, ll, ctx.getMainLooper());

			Log.v(TAG, "register location updates");

		} else {
			Log.w(TAG, "no available location provider");
		}
	}

	public static void stopGps(LocationManager lm, LocationListener ll) {
		if (lm != null) {
			if (ll != null) {
				lm.removeUpdates(ll);
			}
		}
	}
}
