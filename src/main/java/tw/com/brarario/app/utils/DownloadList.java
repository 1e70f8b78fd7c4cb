/*
 * Collects File entries holding source, destination, md5 and size, and totals their sizes. It runs
 * a Downloader for itself on a new thread of lower priority, and onCompleted passes a result to
 * the listener if one is set.
 */
package tw.com.brarario.app.utils;

import android.app.Activity;

import java.util.ArrayList;

public class DownloadList
{
	protected ArrayList<File> mFiles;
	protected Thread mDownloadThread;

	public static interface OnCompletedListener
	{
		public void onCompleted(boolean result);
	}

	public DownloadList()
	{
		mFiles = new ArrayList<File>();
	}

	public long getSize()
	{
		long result = 0L;
		for (File file : mFiles)
		{
			result += file.getSize();
		}
		return result;
	}

	public void addFile(File file)
	{
		// File does not override equals, so this only rejects the same object added twice, not a
		// second entry with equal fields.
		if (mFiles.contains(file)) return;
		mFiles.add(file);
	}

	public void removeFile(File file)
	{
		mFiles.remove(file);
	}

	public int size()
	{
		return mFiles.size();
	}

	public Thread getThread()
	{
		return mDownloadThread;
	}

	public void startDownload(Activity ctx)
	{
		// Each call starts another thread and replaces the stored reference.
		mDownloadThread = new Thread(new Downloader(this, ctx), "Downloader");
		mDownloadThread.setPriority(Thread.NORM_PRIORITY - 1);
		mDownloadThread.start();
	}

	private OnCompletedListener onCompletedListener = null;

	public void setOnCompletedListener(OnCompletedListener listener)
	{
		onCompletedListener = listener;
	}

	public void onCompleted(boolean result)
	{
		if (onCompletedListener != null)
			onCompletedListener.onCompleted(result);
	}

	static public class File
	{
		String src;
		String dest;
		String md5;
		long size;

		public File(String src, String dest, String md5, long size)
		{
			this.src = src;
			this.dest = dest;
			this.md5 = md5;
			this.size = size;
		}

		public long getSize()
		{
			return size;
		}
	}
}
