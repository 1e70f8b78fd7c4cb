/*
 * Tells the user how a feed dialog ended, then ends the message loop that waited on the dialog.
 * Success and cancel show a short toast through the stored context. Both error kinds only print
 * their stack trace and show the user nothing.
 */
package tw.com.brarario.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import tw.com.brarario.app.taiwan_go.cn.R;

/**
 * Facebook feed dialog callback: toasts when the post is shared or cancelled, and prints errors.
 * It runs on the worker thread that opened the dialog, and each end quits that thread's looper.
 */
public class FbPostDialogListener implements Facebook.DialogListener {

	private Context mCtx;

	public FbPostDialogListener(Context ctx) {
		this.mCtx = ctx;
	}

	@Override
	public void onComplete(Bundle values) {
		Toast.makeText(mCtx, R.string.shared_to_facebook, Toast.LENGTH_SHORT).show();
		// Quitting the current thread's looper lets a Looper.loop() call on this thread return.
		// All four callbacks do this, so the waiting thread is released however the dialog ends.
		Looper.myLooper().quit();
	}

	@Override
	public void onFacebookError(FacebookError e) {
		e.printStackTrace();
		Looper.myLooper().quit();
	}

	@Override
	public void onError(DialogError e) {
		e.printStackTrace();
		Looper.myLooper().quit();
	}

	@Override
	public void onCancel() {
		Toast.makeText(mCtx, R.string.share_cancel, Toast.LENGTH_SHORT).show();
		Looper.myLooper().quit();
	}
}
