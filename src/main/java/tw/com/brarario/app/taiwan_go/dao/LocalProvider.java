/*
 * Gives read-only access to a bundled SQLite database of travel content: points of interest, map
 * tiles, gifts, traffic routes, check points, areas, trips, marquees, about entries and search
 * keywords. One shared instance opens the database once and keeps the handle in a static field;
 * the public fetch methods query one table each and pass the cursor to a matching populate method,
 * which copies the rows into model objects and closes the cursor. Single-result lookups take the
 * first element of that list or return null when it is empty. The two distance searches narrow
 * rows with a bounding box from PointUtils, then keep only rows within the exact distance. close()
 * releases the handle so that the next getInstance call opens the database again.
 */
package tw.com.brarario.app.taiwan_go.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tw.com.brarario.app.taiwan_go.model.About;
import tw.com.brarario.app.taiwan_go.model.AreaInfo;
import tw.com.brarario.app.taiwan_go.model.CheckPoint;
import tw.com.brarario.app.taiwan_go.model.Gift;
import tw.com.brarario.app.taiwan_go.model.Keyword;
import tw.com.brarario.app.taiwan_go.model.MapFile;
import tw.com.brarario.app.taiwan_go.model.MapInfo;
import tw.com.brarario.app.taiwan_go.model.MapPoint;
import tw.com.brarario.app.taiwan_go.model.Marquee;
import tw.com.brarario.app.taiwan_go.model.Poi;
import tw.com.brarario.app.taiwan_go.model.PoiPhoto;
import tw.com.brarario.app.taiwan_go.model.TN_Trip;
import tw.com.brarario.app.taiwan_go.model.TrafficInfo;
import tw.com.brarario.app.taiwan_go.model.TrafficType;
import tw.com.brarario.app.taiwan_go.model.Trip;
import tw.com.brarario.app.taiwan_go.model.TripInfo;
import tw.com.brarario.app.utils.CheckPointDistanceComparator;
import tw.com.brarario.app.utils.PoiDistanceComparator;
import tw.com.brarario.app.utils.PointUtils;
import tw.com.brarario.app.utils.StringUtils;

public class LocalProvider {
	public static String DATABASE_PATH;
	public static final String TAG = "LocalProvider";
	public static final int DATABASE_VERSION = 1;
	public static final String DEFAULT_SORT_ORDER = "_id DESC";

	/**
	 * Table names as stored in the database; each one is read by exactly one group of fetch
	 * methods, and the matching populate method reads the column names that belong to that table.
	 */
	private static final String TABLE_POI = "Nei_POI";
	private static final String TABLE_POI_PHOTO = "Nei_Pic";
	private static final String TABLE_MAP = "Map";
	private static final String TABLE_MAP_FILE = "smallmap";
	private static final String TABLE_GIFT = "Gift";
	private static final String TABLE_TRAFFIC_INFO = "Fun_Tra";
	private static final String TABLE_TRAFFIC_TYPE = "Tra_Name";
	private static final String TABLE_CHECK_POINT = "view";
	private static final String TABLE_AREA = "Fun_Taiwan";
	private static final String TABLE_TRAVEL = "Fun_Travel";
	private static final String TABLE_TRAVEL_INFO = "Travel";
	private static final String TABLE_TN_TRAVEL = "tn_travel";
	
	private static final String TABLE_MARQUEE = "marquee";
	private static final String TABLE_ABOUT = "about";
	private static final String TABLE_KEYWORD = "Search";

	/**
	 * The shared instance handed out by getInstance; close() sets it back to null so that a later
	 * getInstance builds a new one and reopens the file.
	 */
	private static LocalProvider mProvider = null;
	/**
	 * Static handle used by every query in this class; it is assigned only in the constructor.
	 */
	private static SQLiteDatabase mDb;

	/**
	 * The dbPath argument matters only when no instance exists yet; while one is alive, later
	 * calls return it and ignore whatever path they pass.
	 */
	public static LocalProvider getInstance(String dbPath) {
		if (mProvider == null) {
			mProvider = new LocalProvider(dbPath);
		}
		return mProvider;
	}

	/**
	 * Opens the file read-only, so only queries can run on this handle;
	 * SQLiteDatabase.openDatabase throws an SQLiteException if the file cannot be opened.
	 */
	private LocalProvider(String dbPath) {
		mDb = SQLiteDatabase.openDatabase(dbPath, null,
				SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Exact match on Map_Num; if several rows match, only the first one the cursor returns is
	 * kept, and null means no row matched.
	 */
	public MapInfo fetchMapInfoByMapId(String mapId) {
		// String.valueOf on a null String yields the text "null", so a null mapId is matched
		// against the literal value "null" instead of failing.
		Cursor cursor = mDb.query(TABLE_MAP, MapInfo.COLUMNS, "Map_Num= ?", new String[] { String.valueOf(mapId) }, null, null, null);

		List<MapInfo> mapInfoList = populateMapInfo(cursor);
		if (mapInfoList.size() > 0) {
			return mapInfoList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns every tile row for the map, possibly an empty list but never null, in the order the
	 * table returns them.
	 */
	public List<MapFile> fetchMapFilesByMapId(String mapId) {
		Cursor cursor = mDb.query(TABLE_MAP_FILE, MapFile.COLUMNS, "Map_Num= ?", new String[] { String.valueOf(mapId) }, null, null, null);
		return populateMapFile(cursor);
	}

	/**
	 * No selection or ORDER BY, so every POI row is read into memory in the table's natural order.
	 */
	public List<Poi> fetchAllPois() {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, null, null, null, null, null);
		return populatePoi(cursor);
	}

	/**
	 * Exact equality on Area, unlike fetchPoisByArea, which matches substrings.
	 */
	public Poi fetchPoiByArea(String area) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Area= ?", new String[] { String.valueOf(area) }, null, null, null);
		List<Poi> poiList = populatePoi(cursor);
		if (poiList.size() > 0) {
			return poiList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Wrapping the argument in % makes this a substring match: "North" matches both "North Coast"
	 * and "Northeast". SQLite LIKE ignores ASCII case, and any % or _ inside the argument acts as
	 * a wildcard.
	 */
	public List<Poi> fetchPoisByArea(String area) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Area like ?", new String[] { "%" + area + "%" }, null, null, null);
		return populatePoi(cursor);
	}
	
	/**
	 * Both conditions are substring matches, so a number of "1" selects POI_No values such as "1",
	 * "10" and "21" within the matching areas.
	 */
	public List<Poi> fetchPoisByAreaAndPoiNumber(String area, String number) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Area like ? AND POI_No like ?", new String[] { "%" + area + "%", "%" + number + "%" }, null, null, null);
		return populatePoi(cursor);
	}
	
	public List<Poi> fetchPoisByPoiNumber(String number) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "POI_No like ?", new String[] { "%" + number + "%" }, null, null, null);
		return populatePoi(cursor);
	}
	
	/**
	 * Landmark != '' drops rows with an empty landmark; rows whose Landmark is NULL are dropped
	 * too, because a comparison with NULL is never true in SQL.
	 */
	public List<Poi> fetchLandmarkPoisByArea(String area) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Area like ? AND Landmark != ''", new String[] { "%" + area + "%" }, null, null, null);
		return populatePoi(cursor);
	}

	public Poi fetchPoiByPoiId(String poiId) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Nei_ID= ?", new String[] { String.valueOf(poiId) }, null, null, null);
		List<Poi> poiList = populatePoi(cursor);
		if (poiList.size() > 0) {
			return poiList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Exact match on POI_No, in contrast to the substring search in fetchPoisByPoiNumber.
	 */
	public Poi fetchPoiByPoiNumber(String poiNum) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS,
				"POI_No= ?", new String[] { String.valueOf(poiNum) }, null, null, null);
		List<Poi> poiList = populatePoi(cursor);
		if (poiList.size() > 0) {
			return poiList.get(0);
		} else {
			return null;
		}
	}

	public List<Poi> fetchPoisByName(String name) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Store_Name like ?", new String[] { "%" + name + "%" }, null, null, null);
		return populatePoi(cursor);
	}

	/**
	 * Matches against the raw comma-separated key_Word column, so "tea" selects "tea,bus" and also
	 * "teahouse".
	 */
	public List<Poi> fetchPoisByKeyword(String keyword) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "key_Word like ?", new String[] { "%" + keyword + "%" }, null, null, null);
		return populatePoi(cursor);
	}

	public List<Poi> fetchPoisByMapId(String mapId) {
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, "Map= ?", new String[] { String.valueOf(mapId) }, null, null, null);
		return populatePoi(cursor);
	}

	/**
	 * Builds a MapPoint with latitude as x and longitude as y, the same layout the overload below
	 * reads.
	 */
	public List<Poi> fetchNearByPoisByDistance(Poi from, double distance) {
		return fetchNearByPoisByDistance(new MapPoint(from.getLatitude(), from.getLongitude()), distance);
	}
	
	/**
	 * Works in two passes: a cheap box query over Lat and Lng, then an exact distance check with
	 * Location.distanceTo, which measures in meters. For distance 500, a POI 300 m away is kept
	 * and tagged with 300, while one 620 m away that still falls inside the box is dropped.
	 */
	public List<Poi> fetchNearByPoisByDistance(MapPoint from, double distance) {
		// bounding[0] supplies the lower limits and bounding[1] the upper limits; x is latitude
		// and y is longitude.
		MapPoint[] bounding = PointUtils.calculateBoundingCoordinates(from, distance);
		MapPoint min = bounding[0];
		MapPoint max = bounding[1];

		// The bounds are concatenated into the where clause as quoted literals instead of bound
		// arguments; the values come from doubles computed by PointUtils.
		Cursor cursor = mDb.query(TABLE_POI, Poi.COLUMNS, 
				"Lat>= '" + min.x + "' AND Lat<= '" + max.x + "' AND " +
				"Lng>= '" + min.y + "' AND Lng<= '" + max.y + "'"
					, null, null, null, null);
		List<Poi> poiList = populatePoi(cursor);

		// The provider string is not used by distanceTo; only the coordinates set here take part
		// in the calculation.
		Location location1 = new Location("");
		location1.setLatitude(from.x);
		location1.setLongitude(from.y);

		List<Poi> nearByPoisList = new ArrayList<Poi>();
		// The box query can return rows that lie farther away than distance; this loop keeps only
		// rows within it and records the measured value on each kept Poi.
		for (Poi info : poiList) {
			Location location2 = new Location("");
			location2.setLatitude(info.getLatitude());
			location2.setLongitude(info.getLongitude());
			float d = location2.distanceTo(location1);
			// d is in meters, so distance must be in meters as well for this test to mean what the
			// caller expects.
			if (d <= distance) {
				info.setDistance(d);
				nearByPoisList.add(info);
			}
		}

		// After sorting with PoiDistanceComparator, the list is reversed, so the result runs in
		// the opposite order to the one that comparator defines.
		Collections.sort(nearByPoisList, new PoiDistanceComparator());
		Collections.reverse(nearByPoisList);
		return nearByPoisList;
	}

	/**
	 * The number argument is compared against the Area column of the photo table, and only the
	 * first matching row is returned.
	 */
	public PoiPhoto fetchPoiPhotoByNumber(String number) {
		Cursor cursor = mDb.query(TABLE_POI_PHOTO, PoiPhoto.COLUMNS, "Area= ?", new String[] { String.valueOf(number) }, null, null, null);
		List<PoiPhoto> photoList = populatePoiPhoto(cursor);
		if (photoList.size() > 0) {
			return photoList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * The int is concatenated into the clause as a quoted literal; because it is an int, only
	 * digits and an optional minus sign can reach the SQL.
	 */
	public Gift fetchGiftById(int id) {
		Cursor cursor = mDb.query(TABLE_GIFT, Gift.COLUMNS, "Gift_ID= '" + id + "'", null, null, null, null);

		List<Gift> giftList = populateGift(cursor);
		if (giftList.size() > 0) {
			return giftList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Looks up by Class_ID, not Gift_ID, and returns the first match or null.
	 */
	public Gift fetchGiftByNumber(String number) {
		Cursor cursor = mDb.query(TABLE_GIFT, Gift.COLUMNS, "Class_ID= ?", new String[] { String.valueOf(number) }, null, null, null);

		List<Gift> giftList = populateGift(cursor);
		if (giftList.size() > 0) {
			return giftList.get(0);
		} else {
			return null;
		}
	}

	public List<Gift> fetchAllGifts() {
		Cursor cursor = mDb.query(TABLE_GIFT, Gift.COLUMNS, null, null, null, null, null);
		return populateGift(cursor);
	}

	/**
	 * Same quoted-literal pattern as fetchGiftById, applied to Tra_ID.
	 */
	public TrafficInfo fetchTrafficInfoById(int id) {
		Cursor cursor = mDb.query(TABLE_TRAFFIC_INFO, TrafficInfo.COLUMNS, "Tra_ID= '"
				+ id + "'", null, null, null, null);

		List<TrafficInfo> trafficInfoList = populateTrafficInfo(cursor);
		if (trafficInfoList.size() > 0) {
			return trafficInfoList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Exact match on Tra_Num; the result is a list because many routes can share one type.
	 */
	public List<TrafficInfo> fetchTrafficInfosByType(String type) {
		Cursor cursor = mDb.query(TABLE_TRAFFIC_INFO, TrafficInfo.COLUMNS, "Tra_Num= ?",
				new String[] { String.valueOf(type) }, null, null, null);

		return populateTrafficInfo(cursor);
	}

	public List<TrafficInfo> fetchAllTrafficInfos() {
		Cursor cursor = mDb.query(TABLE_TRAFFIC_INFO, TrafficInfo.COLUMNS, null, null, null, null, null);
		return populateTrafficInfo(cursor);
	}
	
	/**
	 * Reads the type's own row from the type-name table, using the same Tra_Num key that
	 * fetchTrafficInfosByType uses on the route table.
	 */
	public TrafficType fetchTrafficTypeByType(String trafficType) {
		Cursor cursor = mDb.query(TABLE_TRAFFIC_TYPE, TrafficType.COLUMNS, "Tra_Num= ?",
				new String[] { String.valueOf(trafficType) }, null, null, null);

		List<TrafficType> trafficTypes = populateTrafficType(cursor);
		if (trafficTypes.size() > 0) {
			return trafficTypes.get(0);
		} else {
			return null;
		}
	}

	public List<TrafficType> fetchAllTrafficTypes() {
		Cursor cursor = mDb.query(TABLE_TRAFFIC_TYPE, TrafficType.COLUMNS, null, null, null, null, null);
		return populateTrafficType(cursor);
	}

	/**
	 * Looks up by Intro_ID, not the row ID, and returns the first match or null.
	 */
	public CheckPoint fetchCheckPointByIntroId(int introId) {
		Cursor cursor = mDb.query(TABLE_CHECK_POINT, CheckPoint.COLUMNS, "Intro_ID= '"
				+ introId + "'", null, null, null, null);

		List<CheckPoint> checkpointList = populateCheckPoint(cursor);
		if (checkpointList.size() > 0) {
			return checkpointList.get(0);
		} else {
			return null;
		}
	}

	public List<CheckPoint> fetchAllCheckPoints() {
		Cursor cursor = mDb.query(TABLE_CHECK_POINT, CheckPoint.COLUMNS, null, null, null, null, null);
		return populateCheckPoint(cursor);
	}
	
	/**
	 * Builds a MapPoint with latitude as x and longitude as y, mirroring the POI overload.
	 */
	public List<CheckPoint> fetchNearByCheckPointsByDistance(CheckPoint from, double distance) {
		return fetchNearByCheckPointsByDistance(new MapPoint(from.getLatitude(), from.getLongitude()), distance);
	}

	/**
	 * Same two-pass search as the POI version: a bounding-box query, then a filter that keeps
	 * check points within distance meters and records each one's measured distance.
	 */
	public List<CheckPoint> fetchNearByCheckPointsByDistance(MapPoint from, double distance) {
		MapPoint[] bounding = PointUtils.calculateBoundingCoordinates(from, distance);
		MapPoint min = bounding[0];
		MapPoint max = bounding[1];

		Cursor cursor = mDb.query(TABLE_CHECK_POINT, CheckPoint.COLUMNS, 
				"Lat>= '" + min.x + "' AND Lat<= '" + max.x + "' AND " +
				"Lng>= '" + min.y + "' AND Lng<= '" + max.y + "'"
					, null, null, null, null);
		List<CheckPoint> checkPointsList = populateCheckPoint(cursor);

		Location location1 = new Location("");
		location1.setLatitude(from.x);
		location1.setLongitude(from.y);

		List<CheckPoint> nearByCheckPointsList = new ArrayList<CheckPoint>();
		for (CheckPoint info : checkPointsList) {
			Location location2 = new Location("");
			location2.setLatitude(info.getLatitude());
			location2.setLongitude(info.getLongitude());
			float d = location2.distanceTo(location1);
			if (d <= distance) {
				info.setDistance(d);
				nearByCheckPointsList.add(info);
			}
		}

		// Sorts with CheckPointDistanceComparator and then reverses, so the final order is the
		// opposite of that comparator's order.
		Collections.sort(nearByCheckPointsList, new CheckPointDistanceComparator());
		Collections.reverse(nearByCheckPointsList);
		return nearByCheckPointsList;
	}

	/**
	 * Substring match that can hit several areas; with no ORDER BY, the row returned is whichever
	 * one SQLite yields first.
	 */
	public AreaInfo fetchAreaInfoByArea(String area) {
		Cursor cursor = mDb.query(TABLE_AREA, AreaInfo.COLUMNS, 
				"Area like ?", new String[] { "%" + area + "%" }, null, null, null);
		List<AreaInfo> areaInfoList = populateAreaInfo(cursor);
		if (areaInfoList.size() == 0) {
			return null;
		} else {
			return areaInfoList.get(0);
		}
	}

	public List<Trip> fetchAllTrips() {
		Cursor cursor = mDb.query(TABLE_TRAVEL, Trip.COLUMNS, null, null, null, null, null);
		return populateTrip(cursor);
	}

	/**
	 * Substring match on Travel_Area; only the first matching trip is returned, or null if none
	 * match.
	 */
	public Trip fetchTripByArea(String area) {
		Cursor cursor = mDb.query(TABLE_TRAVEL, Trip.COLUMNS, "Travel_Area like ?", new String[] { "%" + area + "%" }, null, null, null);

		List<Trip> trips = populateTrip(cursor);
		if (trips.size() == 0) {
			return null;
		} else {
			return trips.get(0);
		}
	}
	
	public List<TN_Trip> fetchAllTN_Trips() {
		Cursor cursor = mDb.query(TABLE_TN_TRAVEL, TN_Trip.COLUMNS, null, null, null, null, null);
		return populateTN_Trip(cursor);
	}
	
	/**
	 * Same quoted-literal pattern as fetchGiftById, applied to the ID column of tn_travel.
	 */
	public TN_Trip fetchTN_TripById(int id) {
		Cursor cursor = mDb.query(TABLE_TN_TRAVEL, TN_Trip.COLUMNS, "ID = '" + id + "'", null, null, null, null);

		List<TN_Trip> trips = populateTN_Trip(cursor);
		if (trips.size() == 0) {
			return null;
		} else {
			return trips.get(0);
		}
	}

	public List<AreaInfo> fetchAllAreaInfos() {
		Cursor cursor = mDb.query(TABLE_AREA, AreaInfo.COLUMNS, null, null, null, null, null);
		return populateAreaInfo(cursor);
	}

	/**
	 * Returns every itinerary row with this ID as a list, which may be empty but is never null.
	 */
	public List<TripInfo> fetchTripInfosById(String id) {
		Cursor cursor = mDb.query(TABLE_TRAVEL_INFO, TripInfo.COLUMNS, "ID= ?",
				new String[] { String.valueOf(id) }, null, null, null);

		return populateTripInfo(cursor);
	}

	/**
	 * Exact match on Area, returning the whole itinerary for that area.
	 */
	public List<TripInfo> fetchTripInfosByArea(String area) {
		Cursor cursor = mDb.query(TABLE_TRAVEL_INFO, TripInfo.COLUMNS, "Area= ?", new String[] { String.valueOf(area) }, null, null, null);

		return populateTripInfo(cursor);
	}
	
	/**
	 * Area must match exactly, while Day_Title is a substring match, so "Day 1" also selects "Day
	 * 10".
	 */
	public List<TripInfo> fetchTripInfosByAreaAndDayTitle(String area, String dayTitle) {
		Cursor cursor = mDb.query(TABLE_TRAVEL_INFO, TripInfo.COLUMNS, "Area= ? AND Day_Title like ?",
				new String[] { String.valueOf(area), "%" + dayTitle + "%" }, null, null, null);

		return populateTripInfo(cursor);
	}
	
	/**
	 * Uses rawQuery to get each distinct Day_Title once for the area, ordered by ID, and returns
	 * the titles as plain strings for populateDistinctTripInfoDayTitle.
	 */
	public List<String> fetchTripInfosByAreaAndDistinctTitle(String area) {
		String sql = "select distinct Day_Title from " + TABLE_TRAVEL_INFO + " where Area= ? order by ID";
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(area) });
		return populateDistinctTripInfoDayTitle(cursor);
	}
	
	public List<Marquee> fetchAllMarquees() {
		Cursor cursor = mDb.query(TABLE_MARQUEE, Marquee.COLUMNS, null, null, null, null, null);
		return populateMarquee(cursor);
	}
	
	/**
	 * Exact match on ID, returning the first marquee or null.
	 */
	public Marquee fetchMarqueeById(String id) {
		Cursor cursor = mDb.query(TABLE_MARQUEE, Marquee.COLUMNS, "ID= ?", new String[] { String.valueOf(id) }, null, null, null);
		List<Marquee> marquees = populateMarquee(cursor);
		if (marquees.size() > 0) {
			return marquees.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null, not an empty About, when the table has no rows.
	 */
	public About fetchAbout() {
		Cursor cursor = mDb.query(TABLE_ABOUT, About.COLUMNS, null, null, null, null, null);
		return populateAbout(cursor);
	}
	
	/**
	 * Exact equality on Search_keyword; every matching row is built into a Keyword only so that
	 * the list size can be tested.
	 */
	public boolean isKeywordExist(String keyword) {
		Cursor cursor = mDb.query(TABLE_KEYWORD, Keyword.COLUMNS, "Search_keyword= ?", new String[] { String.valueOf(keyword) }, null, null, null);
		List<Keyword> list = populateKeyword(cursor);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public List<Keyword> fetchAllKeywords() {
		Cursor cursor = mDb.query(TABLE_KEYWORD, Keyword.COLUMNS, null, null, null, null, null);
		return populateKeyword(cursor);
	}

	/**
	 * Shared pattern for the populate methods: move to the first row, read the row count, then for
	 * each row read the columns by name and advance. An exception stops the loop, is logged and
	 * swallowed, and the rows built so far are returned. The cursor is closed in every case.
	 */
	private List<MapInfo> populateMapInfo(Cursor mapInfoCursor) {
		List<MapInfo> mapInfoList = new ArrayList<MapInfo>();
		try {
			if (mapInfoCursor != null) {
				// On an empty cursor moveToFirst returns false and getCount is 0, so the loop
				// never runs and an empty list is returned.
				mapInfoCursor.moveToFirst();
				int recordCnt = mapInfoCursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						MapInfo mapInfo = new MapInfo();
						// getColumnIndexOrThrow throws IllegalArgumentException when a name is
						// missing from the projection, here MapInfo.COLUMNS; the catch below then
						// returns the rows finished before the failure, which is none if the very
						// first row fails.
						mapInfo.setId(mapInfoCursor.getInt(mapInfoCursor.getColumnIndexOrThrow("Map_ID")));
						mapInfo.setMapId(mapInfoCursor.getString(mapInfoCursor.getColumnIndexOrThrow("Map_Num")));
						mapInfo.setName(mapInfoCursor.getString(mapInfoCursor.getColumnIndexOrThrow("Map_Name")));
						mapInfo.setNorthLatitude(mapInfoCursor.getDouble(mapInfoCursor.getColumnIndexOrThrow("N_Lat")));
						mapInfo.setSouthLatitude(mapInfoCursor.getDouble(mapInfoCursor.getColumnIndexOrThrow("S_Lat")));
						mapInfo.setEastLongitude(mapInfoCursor.getDouble(mapInfoCursor.getColumnIndexOrThrow("E_Lng")));
						mapInfo.setWestLongitude(mapInfoCursor.getDouble(mapInfoCursor.getColumnIndexOrThrow("W_Lng")));
						mapInfo.setCol(mapInfoCursor.getInt(mapInfoCursor.getColumnIndexOrThrow("Col")));
						mapInfo.setRow(mapInfoCursor.getInt(mapInfoCursor.getColumnIndexOrThrow("Row")));
						mapInfo.setWidth(mapInfoCursor.getInt(mapInfoCursor.getColumnIndexOrThrow("W")));
						mapInfo.setHeight(mapInfoCursor.getInt(mapInfoCursor.getColumnIndexOrThrow("H")));
						mapInfo.setLevel(mapInfoCursor.getInt(mapInfoCursor.getColumnIndexOrThrow("Level")));
						mapInfoList.add(mapInfo);
						mapInfoCursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			// The message text is followed by the exception's toString, so the log shows the
			// exception class even when getMessage() is null.
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			// Closing here releases the cursor on both the normal path and the exception path, so
			// callers never need to close it.
			mapInfoCursor.close();
		}
		return mapInfoList;
	}

	private List<MapFile> populateMapFile(Cursor mapFileCursor) {
		List<MapFile> mapFileList = new ArrayList<MapFile>();
		try {
			if (mapFileCursor != null) {
				mapFileCursor.moveToFirst();
				int recordCnt = mapFileCursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						MapFile mapFile = new MapFile();
						// The Map_Tile column supplies the tile's id, while Map_Num links the tile
						// back to its MapInfo row.
						mapFile.setId(mapFileCursor.getInt(mapFileCursor.getColumnIndexOrThrow("Map_Tile")));
						mapFile.setMapId(mapFileCursor.getString(mapFileCursor.getColumnIndexOrThrow("Map_Num")));
						mapFile.setX(mapFileCursor.getInt(mapFileCursor.getColumnIndexOrThrow("X")));
						mapFile.setY(mapFileCursor.getInt(mapFileCursor.getColumnIndexOrThrow("Y")));
						mapFile.setZ(mapFileCursor.getInt(mapFileCursor.getColumnIndexOrThrow("Z")));
						mapFile.setS(mapFileCursor.getInt(mapFileCursor.getColumnIndexOrThrow("S")));
						mapFile.setPath(mapFileCursor.getString(mapFileCursor.getColumnIndexOrThrow("Image")));
						mapFileList.add(mapFile);
						mapFileCursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			mapFileCursor.close();
		}

		return mapFileList;
	}

	/**
	 * Builds one Poi per row in the same way as populateMapInfo; every fetch method that returns a
	 * Poi or a list of Poi objects goes through this method.
	 */
	private List<Poi> populatePoi(Cursor cursor) {
		List<Poi> poiList = new ArrayList<Poi>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						Poi poi = new Poi();
						poi.setId(cursor.getString(cursor.getColumnIndexOrThrow("Nei_ID")));
						poi.setArea(cursor.getString(cursor.getColumnIndexOrThrow("Area")));
						poi.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("POI_No")));
						poi.setMapId(cursor.getString(cursor.getColumnIndexOrThrow("Map")));
						poi.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Store_Name")));
						poi.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("Ref_Name")));
						poi.setTel(cursor.getString(cursor.getColumnIndexOrThrow("Store_Tel")));
						poi.setWeb(cursor.getString(cursor.getColumnIndexOrThrow("Url")));
						poi.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("Address")));
						poi.setOffsetX(cursor.getInt(cursor.getColumnIndexOrThrow("OffsetX")));
						poi.setOffsetY(cursor.getInt(cursor.getColumnIndexOrThrow("OffsetY")));
						poi.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Lat")));
						poi.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Lng")));
						poi.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("POI_Icon")));
						poi.setPhoto(cursor.getString(cursor.getColumnIndexOrThrow("Store_Pic")));
						poi.setCoupon(cursor.getString(cursor.getColumnIndexOrThrow("Coupon")));
						poi.setLandmark(cursor.getString(cursor.getColumnIndexOrThrow("Landmark")));
						poi.setVisitTime(cursor.getString(cursor.getColumnIndexOrThrow("Vist_Time")));
						poi.setBussinessHours(cursor.getString(cursor.getColumnIndexOrThrow("Busi_Time")));
						poi.setNote(cursor.getString(cursor.getColumnIndexOrThrow("Remine_Mob")));
						poi.setIntroduction(cursor.getString(cursor.getColumnIndexOrThrow("Intro_Mob")));
						poi.setTraffic(cursor.getString(cursor.getColumnIndexOrThrow("POI_Tra_Mob")));
						
						// keywords are stored comma-separated in a single column
						List<String> keywords = new ArrayList<String>();
						// String.split drops trailing empty pieces but keeps inner ones, so
						// "tea,,bus," gives ["tea", "", "bus"]; spaces are not trimmed, so "tea,
						// bus" gives " bus".
						String keywordString = cursor.getString(cursor.getColumnIndexOrThrow("key_Word"));
						// A NULL or empty column leaves an empty list, so setKeywords always
						// receives a list and never null.
						if (TextUtils.isEmpty(keywordString) == false) {
							for (String keyword : keywordString.split(",")) {
								keywords.add(keyword);
							}
						}
						poi.setKeywords(keywords);

						poiList.add(poi);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return poiList;
	}

	/**
	 * Each row yields at most two photos, Pic1 first and then Pic2, and empty values are skipped.
	 */
	private List<PoiPhoto> populatePoiPhoto(Cursor cursor) {
		List<PoiPhoto> result = new ArrayList<PoiPhoto>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						PoiPhoto info = new PoiPhoto();
						info.setArea(cursor.getString(cursor.getColumnIndexOrThrow("Area")));
						String photo1 = cursor.getString(cursor.getColumnIndexOrThrow("Pic1"));
						String photo2 = cursor.getString(cursor.getColumnIndexOrThrow("Pic2"));
						// The photos are appended to the list returned by getPhotos, so they end
						// up in the PoiPhoto only through that getter's list.
						List<String> photos = info.getPhotos();
						if(StringUtils.isEmpty(photo1) == false)
							photos.add(photo1);
						if(StringUtils.isEmpty(photo2) == false)
							photos.add(photo2);
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Copies one Gift per row, including its coordinates and coupon, using the same loop-and-close
	 * pattern.
	 */
	private List<Gift> populateGift(Cursor cursor) {
		List<Gift> result = new ArrayList<Gift>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						Gift info = new Gift();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Gift_ID")));
						info.setThumb(cursor.getString(cursor.getColumnIndexOrThrow("Gift_Pic")));
						info.setPhoto(cursor.getString(cursor.getColumnIndexOrThrow("Gift_Big_Pic")));
						info.setClassId(cursor.getString(cursor.getColumnIndexOrThrow("Class_ID")));
						info.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Lat")));
						info.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Lng")));
						info.setCoupon(cursor.getString(cursor.getColumnIndexOrThrow("Coupon")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Copies one TrafficInfo per row, with Tra_Num as its type, which links it to the TrafficType
	 * row that shares that value.
	 */
	private List<TrafficInfo> populateTrafficInfo(Cursor cursor) {
		List<TrafficInfo> result = new ArrayList<TrafficInfo>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						TrafficInfo info = new TrafficInfo();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Tra_ID")));
						info.setType(cursor.getString(cursor.getColumnIndexOrThrow("Tra_Num")));
						info.setName(cursor.getString(cursor.getColumnIndexOrThrow("Tra_Name")));
						info.setPath(cursor.getString(cursor.getColumnIndexOrThrow("Path")));
						info.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("Icon")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Copies one TrafficType per row, reading the display name from the Title column.
	 */
	private List<TrafficType> populateTrafficType(Cursor cursor) {
		List<TrafficType> result = new ArrayList<TrafficType>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						TrafficType info = new TrafficType();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						info.setType(cursor.getString(cursor.getColumnIndexOrThrow("Tra_Num")));
						info.setName(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Copies one CheckPoint per row; Passport_Icon feeds the style 1 icon and Gary_Icon the style
	 * 2 icon.
	 */
	private List<CheckPoint> populateCheckPoint(Cursor cursor) {
		List<CheckPoint> result = new ArrayList<CheckPoint>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						CheckPoint info = new CheckPoint();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						info.setIntroId(cursor.getString(cursor.getColumnIndexOrThrow("Intro_ID")));
						info.setName(cursor.getString(cursor.getColumnIndexOrThrow("Name")));
						info.setStyle1Icon(cursor.getString(cursor.getColumnIndexOrThrow("Passport_Icon")));
						info.setStyle2Icon(cursor.getString(cursor.getColumnIndexOrThrow("Gary_Icon")));
						info.setBadgeIcon(cursor.getString(cursor.getColumnIndexOrThrow("Badge_Icon")));
						info.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Lat")));
						info.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Lng")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Copies one AreaInfo per row, including the introduction text and marquee text.
	 */
	private List<AreaInfo> populateAreaInfo(Cursor cursor) {
		List<AreaInfo> result = new ArrayList<AreaInfo>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						AreaInfo info = new AreaInfo();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						info.setArea(cursor.getString(cursor.getColumnIndexOrThrow("Area")));
						info.setIntroduction(cursor.getString(cursor.getColumnIndexOrThrow("Intro")));
						info.setMarquee(cursor.getString(cursor.getColumnIndexOrThrow("Marquee")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Copies one Trip per row; date, place and day count are kept as strings, exactly as stored.
	 */
	private List<Trip> populateTrip(Cursor cursor) {
		List<Trip> result = new ArrayList<Trip>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						Trip trip = new Trip();
						trip.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Travel_ID")));
						trip.setArea(cursor.getString(cursor.getColumnIndexOrThrow("Travel_Area")));
						trip.setName(cursor.getString(cursor.getColumnIndexOrThrow("Travel_Title")));
						trip.setDepartDate(cursor.getString(cursor.getColumnIndexOrThrow("Travel_date")));
						trip.setDepartLocation(cursor.getString(cursor.getColumnIndexOrThrow("Travel_place")));
						trip.setPeriod(cursor.getString(cursor.getColumnIndexOrThrow("Travel_day")));
						trip.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("Travel_Icon")));
						result.add(trip);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Copies one TripInfo per row; Day_Num is read as an int, and Travel_POI holds the POI number
	 * that fetchPoiByPoiNumber can resolve.
	 */
	private List<TripInfo> populateTripInfo(Cursor cursor) {
		List<TripInfo> result = new ArrayList<TripInfo>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						TripInfo info = new TripInfo();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						info.setArea(cursor.getString(cursor.getColumnIndexOrThrow("Area")));
						info.setDayNumber(cursor.getInt(cursor.getColumnIndexOrThrow("Day_Num")));
						info.setDayTitle(cursor.getString(cursor.getColumnIndexOrThrow("Day_Title")));
						info.setPoiTitle(cursor.getString(cursor.getColumnIndexOrThrow("Travel_View")));
						info.setPoiNumber(cursor.getString(cursor.getColumnIndexOrThrow("Travel_POI")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Copies one TN_Trip per row: its ID, title and path.
	 */
	private List<TN_Trip> populateTN_Trip(Cursor cursor) {
		List<TN_Trip> result = new ArrayList<TN_Trip>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						TN_Trip trip = new TN_Trip();
						trip.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						trip.setName(cursor.getString(cursor.getColumnIndexOrThrow("Title_Name")));
						trip.setPath(cursor.getString(cursor.getColumnIndexOrThrow("Path")));
						result.add(trip);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Reads only the Day_Title column, which is the single column selected by the distinct query
	 * in fetchTripInfosByAreaAndDistinctTitle.
	 */
	private List<String> populateDistinctTripInfoDayTitle(Cursor cursor) {
		List<String> result = new ArrayList<String>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						String title = cursor.getString(cursor.getColumnIndexOrThrow("Day_Title"));
						result.add(title);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}
	
	private List<Marquee> populateMarquee(Cursor cursor) {
		List<Marquee> result = new ArrayList<Marquee>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						Marquee info = new Marquee();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Fun_title")));
						info.setInfo(cursor.getString(cursor.getColumnIndexOrThrow("Marquee_Name")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Unlike the other populate methods, this one returns null when there are no rows. Otherwise
	 * it adds one Item_Key/Value pair per row to a single About, in cursor order.
	 */
	private About populateAbout(Cursor cursor) {
		About about = null;
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					about = new About();
					for (int i = 0; i < recordCnt; i++) {
						String key = cursor.getString(cursor.getColumnIndexOrThrow("Item_Key"));
						String value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
						NameValuePair pair = new BasicNameValuePair(key, value);
						about.add(pair);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return about;
	}
	
	/**
	 * Copies one Keyword per row; isKeywordExist uses the size of this list as its answer.
	 */
	private List<Keyword> populateKeyword(Cursor cursor) {
		List<Keyword> result = new ArrayList<Keyword>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int recordCnt = cursor.getCount();

				if (recordCnt > 0) {
					for (int i = 0; i < recordCnt; i++) {
						Keyword info = new Keyword();
						info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
						info.setKeyword(cursor.getString(cursor.getColumnIndexOrThrow("Search_keyword")));
						result.add(info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + e);
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * The handle is closed and the instance cleared only when the database is still open; the
	 * static handle keeps pointing at the closed database until a new instance reopens it.
	 */
	public void close() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
			mProvider = null;
		}
	}
	
	/**
	 * Closes an input stream and ignores both null streams and any IOException thrown by close.
	 */
	public static void quietClose(InputStream channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Same as the InputStream overload, applied to output streams.
	 */
	public static void quietClose(OutputStream channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
		}
	}
}
