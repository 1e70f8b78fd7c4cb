/*
 * Applies StrictMode policies to the calling thread and to the whole VM. With detectAll and only
 * penaltyLog, violations are written to the log and never stop the app.
 */
package tw.com.brarario.app.utils;

import android.os.StrictMode;

/**
 * Turns on every StrictMode thread and VM check, reporting violations to the log.
 */
public class LegacyStrictMode implements IStrictMode {

	@Override
	public void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
	}
}
