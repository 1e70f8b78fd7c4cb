/*
 * Converts between latitude/longitude and pixel positions on a map whose edges come from a
 * MapInfo, tests whether points fall inside rectangular bounds, and computes great-circle
 * distances, bearings and bounding boxes on a sphere. Distances come from the spherical law of
 * cosines: an angle in radians times a radius picked from EARTHS_RADIUS by a unit code, so the
 * unit constants must stay valid indexes into that array. GeoPoint values are in microdegrees and
 * are divided by 1e6 before any trigonometry. The code treats MapPoint x as latitude and y as
 * longitude. Every member is static and no state is shared between calls.
 */
package tw.com.brarario.app.utils;

import android.app.Activity;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;

import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Poi;

public class PointUtils {

	/**
	 * Unit codes double as indexes into EARTHS_RADIUS, so METERS selects 6366000.
	 */
	public static final int METERS = 0;

	public static final int KILOMETERS = 1;

	public static final int STATUTE_MILES = 2;

	public static final int NAUTICAL_MILES = 3;

	/**
	 * About 57.2958; dividing degrees by it gives radians, used only by calclateArc while the
	 * other methods call Math.toRadians.
	 */
	private static final double DEGREES_PER_RADIAN = 180d/Math.PI;

	/**
	 * One radius per unit code, in the same order as the constants, so an angle in radians times
	 * an entry gives arc length in that unit; an index outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final double[] EARTHS_RADIUS = {6366000, 6378.1, 3963.1676, 3443.89849};

	/**
	 * get screen boundary
	 */
	public static Point getScreenBoundary(Activity context) {
		WindowManager manager = context.getWindowManager();
		Display display = manager.getDefaultDisplay();
		// Width becomes the returned x and height the returned y, both in pixels of the default
		// display.
		int height = display.getHeight();
		int width = display.getWidth();

		return new Point(width, height);
	}

	/**
	 * get screen position for a geographic point
	 */
	public static Point getBiPoint(MapPoint point, Point mapBoundary, MapInfo mapInfo) {
		double x, y;
		// Each axis is the fraction of the way from the west or north edge, scaled by the map
		// size; e.g. west 120, east 122, longitude 121 gives (120-121)/(120-122) = 0.5 of the
		// width. North sits at y = 0, so y grows southward, and the int casts truncate toward
		// zero.
		x = ((mapInfo.getWestLongitude() - point.y) / (mapInfo.getWestLongitude() - mapInfo.getEastLongitude())) * mapBoundary.x;
		y = ((mapInfo.getNorthLatitude() - point.x) / (mapInfo.getNorthLatitude() - mapInfo.getSouthLatitude())) * mapBoundary.y;

		return new Point((int)x, (int)y);
	}

	/**
	 * get geographic point for a screen point
	 */
	public static MapPoint getGeoPoint(Point point, Point mapBoundary, MapInfo mapInfo) {
		double lat, lng;
		// Inverse of getBiPoint: pixel y = 0 maps to the north latitude and y = mapBoundary.y to
		// the south; the division happens in double, so no integer truncation occurs.
		lat = mapInfo.getNorthLatitude() - point.y * (mapInfo.getNorthLatitude() - mapInfo.getSouthLatitude()) / mapBoundary.y;
		lng = mapInfo.getWestLongitude() - point.x * (mapInfo.getWestLongitude() - mapInfo.getEastLongitude()) / mapBoundary.x;

		return new MapPoint(lat, lng);
	}

	public static boolean checkPointValid(MapInfo mapInfo, GeoPoint point) {

		int lat = point.getLatitudeE6();
		int lng = point.getLongitudeE6();

		// Bounds are scaled to microdegrees so they can be compared with the GeoPoint's integers;
		// every edge is inclusive, and a box whose west value exceeds its east value matches no
		// point.
		int s = (int)(mapInfo.getSouthLatitude() * 1e6);
		int n = (int)(mapInfo.getNorthLatitude() * 1e6);
		int w = (int)(mapInfo.getWestLongitude() * 1e6);
		int e = (int)(mapInfo.getEastLongitude() * 1e6);

		return s <= lat && lat <= n && w <= lng && lng <= e;
	}

	// Central angle in radians between two points (spherical law of cosines)
	private static double calclateArc(double aLat, double aLong,
			double bLat, double bLong) {
		double aLatRad = aLat / DEGREES_PER_RADIAN;
		double aLongRad = aLong / DEGREES_PER_RADIAN;
		double bLatRad = bLat / DEGREES_PER_RADIAN;
		double bLongRad = bLong / DEGREES_PER_RADIAN;

		// The three terms sum to cos(aLat)cos(bLat)cos(bLong-aLong) + sin(aLat)sin(bLat), the
		// cosine of the central angle; Math.acos returns it in [0, π].
		double t1 = Math.cos(aLatRad) * Math.cos(aLongRad) * Math.cos(bLatRad) * Math.cos(bLongRad);
		double t2 = Math.cos(aLatRad) * Math.sin(aLongRad) * Math.cos(bLatRad) * Math.sin(bLongRad);
		double t3 = Math.sin(aLatRad) * Math.sin(bLatRad);
		return Math.acos(t1 + t2 + t3);
	}

	/**
	 * Calculate great circle distance between two points in the given units
	 */

	public static double calculateDistance(Address pointA, Address pointB, int units) {
		// The arc times the chosen radius gives the distance, e.g. an arc of 0.001 rad with
		// KILOMETERS is 6.3781 km.
		return calclateArc(pointA.getLatitude(), pointA.getLongitude(),
				pointB.getLatitude(), pointB.getLongitude()) * EARTHS_RADIUS[units];
	}

	public static double calculateDistance(Location pointA, Location pointB, int units) {
		return calclateArc(pointA.getLatitude(), pointA.getLongitude(),
				pointB.getLatitude(), pointB.getLongitude()) * EARTHS_RADIUS[units];
	}
	
	/**
	 * Converts the GeoPoint from microdegrees; the result is always in meters because the radius
	 * index is fixed to METERS.
	 */
	public static double calculateDistance(GeoPoint current, Poi target) {
		return calclateArc(current.getLatitudeE6()/(1E6), current.getLongitudeE6()/(1E6),
				target.getLatitude(), target.getLongitude()) * EARTHS_RADIUS[METERS];
	}
	
	/**
	 * Same law of cosines written with the longitude difference, giving meters.
	 */
	public static double distanceM(double lat1, double lon1, double lat2, double lon2) {
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		double deltaLonRad = Math.toRadians(lon2 - lon1);
		return Math.acos(Math.sin(lat1Rad) * Math.sin(lat2Rad) + Math.cos(lat1Rad)
				* Math.cos(lat2Rad) * Math.cos(deltaLonRad))
				* EARTHS_RADIUS[METERS];
	}
	
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		double deltaLonRad = Math.toRadians(lon2 - lon1);
		// Uses 6378.1 km, whereas distanceM uses 6366000 m, so distanceKm times 1000 comes out
		// about 0.19% larger than distanceM for the same points.
		return Math.acos(Math.sin(lat1Rad) * Math.sin(lat2Rad) + Math.cos(lat1Rad)
				* Math.cos(lat2Rad) * Math.cos(deltaLonRad))
				* EARTHS_RADIUS[KILOMETERS];
	}
	
	public static double distanceKm(GeoPoint p1, GeoPoint p2) {
		// Converts microdegrees to degrees and delegates to the double overload.
		double lat1 = p1.getLatitudeE6()/(1E6);
		double lon1 = p1.getLongitudeE6()/(1E6);
		double lat2 = p2.getLatitudeE6()/(1E6);
		double lon2 = p2.getLongitudeE6()/(1E6);
		
		return distanceKm(lat1, lon1, lat2, lon2);
	}
	
	/**
	 * Calculates the initial great circle bearing between two points,
	 * in degrees from north
	 */
	public static double bearing(GeoPoint p1, GeoPoint p2) {
		double lat1 = p1.getLatitudeE6()/(1E6);
		double lon1 = p1.getLongitudeE6()/(1E6);
		double lat2 = p2.getLatitudeE6()/(1E6);
		double lon2 = p2.getLongitudeE6()/(1E6);
		
		return bearing(lat1, lon1, lat2, lon2);
	}
	
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		double deltaLonRad = Math.toRadians(lon2 - lon1);

		double y = Math.sin(deltaLonRad) * Math.cos(lat2Rad);
		// y is the eastward and x the northward component, so atan2 measures clockwise from north;
		// e.g. (0,0) to (0,1) gives y > 0, x = 0, so π/2, which is 90°.
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad)
				* Math.cos(lat2Rad) * Math.cos(deltaLonRad);
		return radToBearing(Math.atan2(y, x));
	}
	
	public static double radToBearing(double rad) {
		// atan2 yields -180..180 degrees; adding 360 and taking mod 360 maps this into [0, 360),
		// e.g. -90 becomes 270.
		return (Math.toDegrees(rad) + 360) % 360;
	}
	
	/**
	 * Returns {min corner, max corner} in degrees (latitude, longitude) of a box enclosing every
	 * point within distance meters of from.
	 */
	public static MapPoint[] calculateBoundingCoordinates(MapPoint from, double distance) {
		double radius = EARTHS_RADIUS[METERS];
		
		double MIN_LATITUDE = Math.toRadians(-90d);
	    double MAX_LATITUDE = Math.toRadians(90d);
	    double MIN_LONGITUDE = Math.toRadians(-180d);
	    double MAX_LONGITUDE = Math.toRadians(180d);
	    
		//angular distance in radians on a great circle
	    double radiansLatitude = Math.toRadians(from.x);
	    double radiansLongitude = Math.toRadians(from.y);
	    // Distance in meters becomes an angle in radians, e.g. 6366 m gives 0.001 rad.
	    double radiansDistance = distance/radius;
	    
	    // Calculate min and max latitude for a given latitude and distance
	    double minLatitude = radiansLatitude - radiansDistance;
	    double maxLatitude = radiansLatitude + radiansDistance;
	    
	    double minLongitude, maxLongitude;

	    if (minLatitude > MIN_LATITUDE && maxLatitude < MAX_LATITUDE) {
	      // With no pole in range, the half-width in longitude is asin(sin d / cos lat), which
	      // widens with latitude; at 60° cos is 0.5, so it is about twice d.
	      double deltaLon = Math.asin(Math.sin(radiansDistance) / Math.cos(radiansLatitude));
	      minLongitude = radiansLongitude - deltaLon;
	      maxLongitude = radiansLongitude + deltaLon;
	      // Wraps across the ±180° line; after wrapping, minLongitude exceeds maxLongitude and the
	      // caller must read the box as crossing that line.
	      if (minLongitude < MIN_LONGITUDE) {
	    	  minLongitude += 2d * Math.PI;
	      }
	      if (maxLongitude > MAX_LONGITUDE) {
	    	  maxLongitude -= 2d * Math.PI;
	      }
	    } else { // a pole is within the distance
	      // A pole lies within range, so latitude is clamped to ±90° and the box spans every
	      // longitude.
	      minLatitude = Math.max(minLatitude, MIN_LATITUDE);
	      maxLatitude = Math.min(maxLatitude, MAX_LATITUDE);
	      minLongitude = MIN_LONGITUDE;
	      maxLongitude = MAX_LONGITUDE;
	    }
	    
	    return new MapPoint[] { new MapPoint(Math.toDegrees(minLatitude), Math.toDegrees(minLongitude)),
	                        new MapPoint(Math.toDegrees(maxLatitude), Math.toDegrees(maxLongitude)) };
	}
	
	/**
	 * Repeats the MapPoint overload step for step using the Poi's coordinates, so any change to
	 * one must be made to both.
	 */
	public static MapPoint[] calculateBoundingCoordinates(Poi poi, double distance) {
		double radius = EARTHS_RADIUS[METERS];
		
		double MIN_LATITUDE = Math.toRadians(-90d);
	    double MAX_LATITUDE = Math.toRadians(90d);
	    double MIN_LONGITUDE = Math.toRadians(-180d);
	    double MAX_LONGITUDE = Math.toRadians(180d);
	    
		//angular distance in radians on a great circle
	    double radiansLatitude = Math.toRadians(poi.getLatitude());
	    double radiansLongitude = Math.toRadians(poi.getLongitude());
	    double radiansDistance = distance/radius;
	    
	    // Calculate min and max latitude for a given latitude and distance
	    double minLatitude = radiansLatitude - radiansDistance;
	    double maxLatitude = radiansLatitude + radiansDistance;
	    
	    double minLongitude, maxLongitude;

	    if (minLatitude > MIN_LATITUDE && maxLatitude < MAX_LATITUDE) {
	      double deltaLon = Math.asin(Math.sin(radiansDistance) / Math.cos(radiansLatitude));
	      minLongitude = radiansLongitude - deltaLon;
	      maxLongitude = radiansLongitude + deltaLon;
	      if (minLongitude < MIN_LONGITUDE) {
	    	  minLongitude += 2d * Math.PI;
	      }
	      if (maxLongitude > MAX_LONGITUDE) {
	    	  maxLongitude -= 2d * Math.PI;
	      }
	    } else { // a pole is within the distance
	      minLatitude = Math.max(minLatitude, MIN_LATITUDE);
	      maxLatitude = Math.min(maxLatitude, MAX_LATITUDE);
	      minLongitude = MIN_LONGITUDE;
	      maxLongitude = MAX_LONGITUDE;
	    }
	    
	    return new MapPoint[] { new MapPoint(Math.toDegrees(minLatitude), Math.toDegrees(minLongitude)),
	                        new MapPoint(Math.toDegrees(maxLatitude), Math.toDegrees(maxLongitude)) };
	}
	
	public static boolean isOnValidBoundary(Location location, double north, double south, double east, double west) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		
		// Writes to standard output on every call.
		System.out.println("isOnValidBoundary: " + south + " <= (" + lat + ") <= " + north
				+ ", " + west + " <= (" + lng + ") <= " + east);
		
		// Plain inclusive rectangle test on degrees; it assumes west ≤ east.
		return south <= lat && lat <= north && west <= lng && lng <= east;
	}
	
	public static boolean isValidPoint(GeoPoint from, Poi to, int distance) {
		// Strict comparison in meters, because calculateDistance(GeoPoint, Poi) always returns
		// meters.
		return calculateDistance(from, to) < distance;
	}

}
