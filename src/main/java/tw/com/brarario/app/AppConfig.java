/*
 * Application subclass that records which platform levels the device reaches and whether the
 * StrictMode wrapper can load, once when the class initializes. On creation it loads Prefs and
 * prepares the app's storage folder. getStrictMode returns a LegacyStrictMode only on Gingerbread
 * and later.
 */
package tw.com.brarario.app;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import tw.com.brarario.app.utils.IOUtils;
import tw.com.brarario.app.utils.IStrictMode;
import tw.com.brarario.app.utils.LegacyStrictMode;
import tw.com.brarario.app.utils.StrictModeWrapper;

public class AppConfig extends Application { 

    private static final String TAG = AppConfig.class.getSimpleName();
    public static boolean SUPPORTS_GINGERBREAD;
    public static boolean SUPPORTS_FROYO;
    public static boolean SUPPORTS_ECLAIR;

    public static final boolean DEBUG = false;
    private static boolean strictModeAvailable;
 
    
    static {
    	SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    	SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
        // Throwable is caught so that a class-loading Error from StrictModeWrapper, and not just
        // an Exception, marks strict mode unavailable instead of failing class initialization.
        try {
            StrictModeWrapper.checkAvailable();
            strictModeAvailable = true;
        } catch (Throwable throwable) {
            strictModeAvailable = false;
        }
    }    
    
    public static final String NOMEDIA = ".nomedia";

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because Prefs.getAppPath returns null until init has set it.
        Prefs.init(getApplicationContext());
        try {
	        if (IOUtils.hasStorage(true)) {
	            File path = new File(Prefs.getAppPath());
	            if (!path.exists()) {
	                path.mkdirs();
	            }
	            // An empty .nomedia file tells the Android media scanner to skip this folder.
	            path = new File(Prefs.getAppPath(), NOMEDIA);
	            if (!path.exists()) {
	                path.createNewFile();
	            }
	        }
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }
    
    public static IStrictMode getStrictMode() {
        // Before Gingerbread this returns null, so callers must check the result.
        if (SUPPORTS_GINGERBREAD) {
            return new LegacyStrictMode();
        }
        return null;
    }    
}
