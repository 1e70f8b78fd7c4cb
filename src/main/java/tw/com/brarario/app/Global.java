/*
 * Shared constant names live in an interface, so any class that implements it can use them
 * unqualified.
 */
package tw.com.brarario.app;

public interface Global {
    public static final String LOCATION = "location";

    /**
     * This is the standard URI prefix for files in the APK's assets folder, so those files can be
     * loaded by URL.
     */
    public static final String ASSET_PATH = "file:///android_asset/";
    public static final String AREA = "area";
    public static final String FROM = "from";
    public static final String TRIP = "trip";
    public static final String POI = "poi";
    public static final String ID = "id";
    public static final String KEYWORD = "keyword";
    public static final String PHOTO = "photo";    
    public static final String HTML = "html";    
    public static final String TRAFFIC_LIST = "traffic_list";    
    public static final String CLASS = "class";    
    
    public static final String FORCE_GOOGLE_MAP = "force_google_map";    
    
    /**
     * These ids are digit strings, so they compare with equals against other strings, not as
     * numbers.
     */
    public static final String POI_INFO_ID = "1";
    public static final String PLAN_PATH_ID = "2";
    public static final String TRIP_LIST_ID = "3";    
    public static final String GIFT_INFO_ID = "4";
    public static final String MY_LOCATION_ID = "5";
    
    public static final String GIFT = "gift";      
}
