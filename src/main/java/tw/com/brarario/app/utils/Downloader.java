/*
 * Walks the DownloadList's files in order. Each file is fetched over HTTP to its destination, and
 * a destination ending in .zip, in any letter case, is then expanded beside itself. Files after a
 * failure are skipped, while files already written stay on disk. The outcome is posted once
 * through runOnUiThread, so the list's callback can touch views.
 */
package tw.com.brarario.app.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches every file of a DownloadList to its destination and unpacks zip archives into the
 * folder they were saved in. The list hears the outcome on the activity's UI thread; the first
 * failure ends the run with error set.
 */
public class Downloader implements Runnable {
	private static final String TAG = Downloader.class.getSimpleName();
	private static final String ZIP_SUFFIX = ".zip";

	private DownloadList mDownloadList;
	private Activity mCtx;

	public Downloader(DownloadList downloadList, Activity ctx) {
		mDownloadList = downloadList;
		mCtx = ctx;
	}

	@Override
	public void run() {
		boolean error = false;
		for (DownloadList.File file : mDownloadList.mFiles) {
			try {
				fetch(file.src, new File(file.dest));
				if (file.dest.toLowerCase().endsWith(ZIP_SUFFIX)) {
					unzip(new File(file.dest));
				}
			} catch (IOException e) {
				Log.e(TAG, "download failed: " + file.src, e);
				error = true;
				break;
			}
		}

		// Copied into a final local because the anonymous Runnable may only capture final
		// variables.
		final boolean result = error;
		mCtx.runOnUiThread(new Runnable() {
			public void run() {
				mDownloadList.onCompleted(result);
			}
		});
	}

	private void fetch(String src, File dest) throws IOException {
		// The folder is made first because FileOutputStream cannot create missing parent folders.
		dest.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
		InputStream is = null;
		OutputStream os = null;
		try {
			is = conn.getInputStream();
			os = new FileOutputStream(dest);
			IOUtils.CopyStream(is, os);
		} finally {
			if (is != null) is.close();
			if (os != null) os.close();
			// Runs even when getInputStream throws, releasing the connection.
			conn.disconnect();
		}
	}

	private void unzip(File zip) throws IOException {
		File folder = zip.getParentFile();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Names resolve against the archive's folder, so an entry "a/b.png" in /x/y.zip is
				// written to /x/a/b.png.
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(target);
				try {
					// ZipInputStream reports end of input at the end of the current entry, so the
					// copy writes only this entry's bytes.
					IOUtils.CopyStream(zis, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
