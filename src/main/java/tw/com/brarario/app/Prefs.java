/*
 * Static access to one private SharedPreferences file named global, plus the app's external data
 * path. init must run before anything else, since every getter reads through prefs and getAppPath
 * returns the path that init computes; AppConfig.onCreate makes that call. Each setter passes its
 * value to put, which picks the editor method from the value's runtime class and commits at once.
 * Each getter names the default to return when its key is missing.
 */
package tw.com.brarario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.utils.IOUtils;

public class Prefs {
	private static final String TAG = "Prefs";
	/**
	 * This is null until init runs, so any getter or put called earlier throws
	 * NullPointerException.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * init sets this to the external storage root, a separator and the DATA_PATH string resource.
	 * It is public and static, so any class can overwrite it.
	 */
	public static String DEFAULT_APP_PATH;

	private static final String mInitialized = "init";

	private static final String mAppLocale = "appLocale";

	private static final String mDefaultLocale = "defaultLocale";

	private static final String mContentBookId = "contentBookId";

	private static final String mDistanceFilterPercentage = "distanceFilterPercentage";

	/**
	 * getLatitude1E6 and getLongitude1E6 return these when nothing is stored; divided by 1E6 they
	 * read 25.034147 and 121.564922.
	 */
	public static final int DEFAULT_LATITUDE = 25034147;
	public static final int DEFAULT_LONGITUDE = 121564922;

	private static final String mFollowMe = "followMe";

	private static final String mLatitude = "latitude";

	private static final String mLongitude = "longitude";

	private static final String mLastLatitude = "lastLatitude";

	private static final String mLastLongitude = "lastLongitude";

	private static final String mGoogleMapZoomLevel = "googleMapZoomLevel";

	private static final String mMap4funUserId = "map4fun_userId";

	private static final String mMap4funPassword = "map4fun_password";

	/**
	 * getMemberId returns this when no member id has been stored.
	 */
	private static final int DEFAULT_MEMBER_ID = 0;
	
	private static final String mMemberId = "memberId";
	
	private static final String mPlurkUserId = "plurk_userId";
	
	private static final String mPlurkPassword = "plurk_password";

	private static final String mCurrentDbPath = "currentDbPath";

	private static final String mCurrentMode = "currentMode";

	private static final String mCurrentPoiMode = "currentPoiMode";

	private static final String mCurrentListState = "currentListState";

	private static final String mCurrentMapState = "currentMapState";

	private static final String mCurrentPoiMapState = "currentPoiMapState";

	private static final String mTileSize = "tileSize";

	private static final String mProjectPath = "projectPath";

	private static final String mLocale = "locale";

	private static final String mPoiListIndex = "poi_list_index";

	private static final String mSelfPhotoPath = "self_photo_path";
	
	private static final String mPassportName = "passport_name";
	private static final String mPassportCountry = "passport_country";
	private static final String mPassportStartDate = "passport_start_date";
	private static final String mPassportEndDate = "passport_end_date";

	private static final String mSerialNumber = "serial_number";

	/**
	 * MODE_PRIVATE keeps the file readable only by this app. With DATA_PATH set to d,
	 * DEFAULT_APP_PATH becomes the external storage directory followed by /d.
	 */
	public static void init(Context context) {
		prefs = context.getSharedPreferences("global", Context.MODE_PRIVATE);
		DEFAULT_APP_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + context.getString(R.string.DATA_PATH);
	}

	public static String getAppPath() {
		return DEFAULT_APP_PATH;
	}

	public static void setInitState(boolean init) {
		put(mInitialized, init);
	}

	public static boolean getInitState() {
		return prefs.getBoolean(mInitialized, false);
	}

	public static void setDefaultLocale(String locale) {
		put(mDefaultLocale, locale);
	}

	/**
	 * The device fallback from IOUtils is computed on every call, even when a stored value exists
	 * and wins.
	 */
	public static String getDefaultLocale(Context ctx) {
		String defaultLocale = IOUtils.getDefaultLocale(ctx
				.getApplicationContext());
		return prefs.getString(mDefaultLocale, defaultLocale);
	}

	public static void setAppLocale(String locale) {
		put(mAppLocale, locale);
	}

	/**
	 * This returns null when unset, unlike the user id and password getters, which return an empty
	 * string.
	 */
	public static String getAppLocale() {
		return prefs.getString(mAppLocale, null);
	}

	public static void setTileSize(int size) {
		put(mTileSize, size);
	}

	/**
	 * getTileSize returns 0 when no size has been saved.
	 */
	public static int getTileSize() {
		return prefs.getInt(mTileSize, 0);
	}

	public static void setDbPath(String dbPath) {
		put(mCurrentDbPath, dbPath);
	}

	public static String getDbPath() {
		return prefs.getString(mCurrentDbPath, null);
	}

	public static void setContentBookId(int bookId) {
		put(mContentBookId, bookId);
	}

	public static int getContentBookId() {
		return prefs.getInt(mContentBookId, 0);
	}

	public static void setCurrentPoiMode(int mode) {
		put(mCurrentPoiMode, mode);
	}

	public static int getCurrentPoiMode() {
		return prefs.getInt(mCurrentPoiMode, 0);
	}

	public static void setCurrentPoiMapState(int state) {
		put(mCurrentPoiMapState, state);
	}

	public static int getCurrentPoiMapState() {
		return prefs.getInt(mCurrentPoiMapState, 0);
	}

	public static void setDistanceFilterPercentage(int percentage) {
		put(mDistanceFilterPercentage, percentage);
	}

	/**
	 * This defaults to 100 when no percentage has been saved.
	 */
	public static int getDistanceFilterPercentage() {
		return prefs.getInt(mDistanceFilterPercentage, 100);
	}

	public static void setFollowMe(boolean followMe) {
		put(mFollowMe, followMe);
	}

	public static boolean isFollowMe() {
		return prefs.getBoolean(mFollowMe, false);
	}

	public static void setLatitude1E6(int latitude) {
		put(mLatitude, latitude);
	}

	public static int getLatitude1E6() {
		return prefs.getInt(mLatitude, DEFAULT_LATITUDE);
	}

	public static void setLongitude1E6(int longitude) {
		put(mLongitude, longitude);
	}

	public static int getLongitude1E6() {
		return prefs.getInt(mLongitude, DEFAULT_LONGITUDE);
	}

	public static void setLastLatitude1E6(int latitude) {
		put(mLastLatitude, latitude);
	}

	public static int getLastLatitude1E6() {
		// The last coordinates default to 0, not to the DEFAULT_ constants used by getLatitude1E6
		// and getLongitude1E6.
		return prefs.getInt(mLastLatitude, 0);
	}

	public static void setLastLongitude1E6(int longitude) {
		put(mLastLongitude, longitude);
	}

	public static int getLastLongitude1E6() {
		return prefs.getInt(mLastLongitude, 0);
	}

	public static void setGoogleMapZoomLevel(int zoomLevel) {
		put(mGoogleMapZoomLevel, zoomLevel);
	}

	/**
	 * This returns -1 when no zoom level has been saved.
	 */
	public static int getGoogleMapZoomLevel() {
		return prefs.getInt(mGoogleMapZoomLevel, -1);
	}

	public static void setMap4funUserId(String userId) {
		put(mMap4funUserId, userId);
	}

	public static String getMap4funUserId() {
		// An empty string, never null, comes back when no user id is stored; the same holds for
		// each password getter and the other user id getter.
		return prefs.getString(mMap4funUserId, "");
	}

	public static void setMap4funPassword(String password) {
		put(mMap4funPassword, password);
	}

	public static String getMap4funPassword() {
		return prefs.getString(mMap4funPassword, "");
	}
	
	public static void setMemberId(int member_id) {
        put(mMemberId, member_id);
    }

    public static int getMemberId() {
        return prefs.getInt(mMemberId, DEFAULT_MEMBER_ID);
    }	
    
    public static void setPlurkUserId(String userId) {
        put(mPlurkUserId, userId);
    }

    public static String getPlurkUserId() {
        return prefs.getString(mPlurkUserId, "");
    }

    public static void setPlurkPassword(String password) {
        put(mPlurkPassword, password);
    }

    public static String getPlurkPassword() {
        return prefs.getString(mPlurkPassword, "");
    }

    public static void setPoiListIndex(int listIndex) {
        put(mPoiListIndex, listIndex);
    }

    public static int getPoiListIndex() {
        // This defaults to -1 when no list index has been saved.
        return prefs.getInt(mPoiListIndex, -1);
    }
    public static void setSelfPhotoPath(String selfPhotoPath) {
        put(mSelfPhotoPath, selfPhotoPath);
    }
    
    /**
     * This getter and the passport and serial number getters below return null when unset.
     */
    public static String getSelfPhotoPath() {
        return prefs.getString(mSelfPhotoPath, null);
    }
    public static void setPassportName(String passportName) {
        put(mPassportName, passportName);
    }
    public static String getPassportName() {
        return prefs.getString(mPassportName, null);
    }
    public static void setPassportCountry(String passportCountry) {
        put(mPassportCountry, passportCountry);
    }
    public static String getPassportCountry() {
        return prefs.getString(mPassportCountry, null);
    }
    /**
     * Dates are kept as plain strings, and no format is checked here.
     */
    public static void setPassportStartDate(String passportStartDate) {
        put(mPassportStartDate, passportStartDate);
    }
    public static String getPassportStartDate() {
        return prefs.getString(mPassportStartDate, null);
    }
    public static void setPassportEndDate(String passportEndDate) {
        put(mPassportEndDate, passportEndDate);
    }
    public static String getPassportEndDate() {
        return prefs.getString(mPassportEndDate, null);
    }

    public static void setSerialNumber(String serialNumber) {
        put(mSerialNumber, serialNumber);
    }
    public static String getSerialNumber() {
        return prefs.getString(mSerialNumber, null);
    }
    /**
     * Passing null throws NullPointerException at getClass, so setDbPath(null), for example,
     * cannot clear a key. Only Boolean, String and Integer values are written; a Long or Float
     * matches no branch, and the commit then changes nothing.
     */
    public static void put(String key, Object value) {
        final SharedPreferences.Editor edit = prefs.edit();
        // The checks are separate ifs, but at most one can match because the three classes are
        // distinct and final.
        if (value.getClass() == Boolean.class) {
            edit.putBoolean(key, (Boolean) value);
        }
        if (value.getClass() == String.class) {
            edit.putString(key, (String) value);
        }
        if (value.getClass() == Integer.class) {
            edit.putInt(key, (Integer) value);
        }
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        edit.commit();
    }

    /**
     * This reads the whole file with getAll and returns the raw stored object, such as an Integer
     * for a key saved with setTileSize, or null if the key is absent.
     */
    public static Object get(String key) {
        final Map<String,?> table = prefs.getAll();
        return table.get(key);
    }
}
