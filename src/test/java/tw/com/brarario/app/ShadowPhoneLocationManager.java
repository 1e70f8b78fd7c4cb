/*
 * simulateLocation records each fix in a static map keyed by provider after the usual shadow
 * handling, and getLastKnownLocation returns the manager's own fix first and the map's only when
 * it has none. The map outlives every test, so TestContent.resetProviders calls forgetFixes.
 */
package tw.com.brarario.app;

import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Under Robolectric each activity of a group has a LocationManager of its own; a phone has one
 * location state. A fix given to any of them is the last known location of every one.
 */
@Implements(LocationManager.class)
public class ShadowPhoneLocationManager extends ShadowLocationManager {
    private static final Map<String, Location> sLastFixes = new HashMap<String, Location>();

    @Override
    public void simulateLocation(Location location) {
        super.simulateLocation(location);
        // A later fix from the same provider replaces the earlier one.
        sLastFixes.put(location.getProvider(), location);
    }

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
        Location own = super.getLastKnownLocation(provider);
        return own != null ? own : sLastFixes.get(provider);
    }

    /** Each test starts with a phone that has no fix. */
    public static void forgetFixes() {
        sLastFixes.clear();
    }
}
