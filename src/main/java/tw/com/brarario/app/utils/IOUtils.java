/*
 * Static helpers with no shared state, each usable on its own. The checks read platform services:
 * the external storage state, the active network and the GPS provider. The two dialog methods
 * build and show an alert from the given context, so they need a context that can host a dialog,
 * such as an activity. The other methods move bytes: a recursive delete, a buffered stream copy, a
 * path lookup through the content resolver, and bitmap rendering and PNG encoding to memory or to
 * a file.
 */
package tw.com.brarario.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.brarario.app.taiwan_go.cn.R;

/**
 * Storage, network and GPS checks with their prompts, plus file, stream and bitmap helpers.
 */
public class IOUtils {
	private static final String TAG = IOUtils.class.getSimpleName();
	/**
	 * Bytes read per pass in CopyStream, which copies in chunks of at most this size.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * True when external storage is mounted. A read-only mount also counts unless write access is
	 * required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		// Reached for every state other than mounted. Only a read-only mount can still pass here,
		// and only when the caller does not need to write.
		return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isNetworkActive(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline. A network that exists but is
		// still connecting also gives false.
		return info != null && info.isConnected();
	}

	public static void showNoConnectionDialog(Context ctx) {
		new AlertDialog.Builder(ctx)
		.setMessage(R.string.no_network_connection)
		.setCancelable(true)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	public static boolean isGPSEnabled(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Offers to open the location settings, or to go on without GPS.
	 */
	public static void showGpsDisabledDialog(final Context ctx) {
		new AlertDialog.Builder(ctx)
		.setMessage(R.string.gps_disabled)
		.setCancelable(true)
		.setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system location settings from the caller's context. The caller learns
				// whether GPS was turned on only by calling isGPSEnabled again afterwards.
				ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Deletes the file or folder at path, and everything below it.
	 */
	public static void deleteData(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or a missing path, so those skip the loop and go
		// straight to delete. For a folder, the children are removed first because a non-empty
		// folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteData(child.getPath());
			}
		}
		file.delete();
	}

	/**
	 * Copies is to os until the end of is. Neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		// read returns -1 only at end of stream. Each pass writes just the count actually read, so
		// a short final read of 300 out of 1024 bytes copies exactly 300.
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}

	/**
	 * The device locale, e.g. "zh_TW".
	 */
	public static String getDefaultLocale(Context ctx) {
		return ctx.getResources().getConfiguration().locale.toString();
	}

	/**
	 * The file path of a picked gallery image, or null when the provider has none.
	 */
	public static String getImagePathFromUri(Context ctx, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Asks the provider only for its DATA column, the file path of the media row.
		Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty cursor, meaning no row for this URI, also gives null. The finally block
			// closes the cursor on every path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Draws view into a new width x height bitmap.
	 */
	public static Bitmap getBitmapFromView(View view, int width, int height) {
		// ARGB_8888 uses 4 bytes per pixel, so a 480 x 800 bitmap takes 1,536,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/**
	 * Writes bitmap as PNG to path. Returns false when it cannot be written.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(path);
			// compress returns false when encoding fails, and that value is returned as it is. A
			// path that cannot be opened throws FileNotFoundException, an IOException, which also
			// gives false.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					// A failure to close is ignored because the return value has already been
					// chosen.
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
