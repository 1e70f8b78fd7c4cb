/*
 * Adapts the Facebook dialog callbacks for login. A completed authorization forwards its result
 * bundle to an optional listener registered with setOnCompletedListener. A Facebook error shows a
 * short login-error toast, and dialog errors and cancellation are ignored.
 */
package tw.com.brarario.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import tw.com.brarario.app.taiwan_go.cn.R;

public class FbAuthorizeListener implements Facebook.DialogListener {
	
	public interface OnCompletedListener {
		abstract void onCompleted(Bundle values);
	}
	
	private Context mCtx;
	private OnCompletedListener onCompletedListener = null;

	public FbAuthorizeListener(Context ctx) {
		this.mCtx = ctx;
	}
	
	public void setOnCompletedListener(OnCompletedListener l) {
		onCompletedListener = l;
	}
	
	@Override
	public void onComplete(Bundle values) {
		// With no listener set, the completed result is dropped.
		if (onCompletedListener != null) {
			onCompletedListener.onCompleted(values);
		}
	}

	@Override
	public void onFacebookError(FacebookError e) {
		try {
			Toast.makeText(mCtx, R.string.login_error, Toast.LENGTH_SHORT)
					.show();
		} catch (Exception ex) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(DialogError e) {
	}

	@Override
	public void onCancel() {
	}
}
