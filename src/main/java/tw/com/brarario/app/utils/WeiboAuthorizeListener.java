package tw.com.brarario.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import tw.com.brarario.app.taiwan_go.cn.R;

/**
 * Forwards a completed Weibo authorization to an optional OnCompletedListener. Dialog errors and
 * cancel do nothing, so the callback never fires for them.
 */
public class WeiboAuthorizeListener implements Weibo.DialogListener {

	private Context mCtx;
	private OnCompletedListener onCompletedListener = null;
	
	public WeiboAuthorizeListener(Context context) {
		mCtx = context;
	}
	
	public void setOnCompletedListener(OnCompletedListener listener) {
		this.onCompletedListener = listener;
	}

	@Override
	public void onComplete(Bundle values) {
		if (onCompletedListener != null) {
			onCompletedListener.onCompleted(values);
		}
	}

	@Override
	public void onError(DialogError e) {
	}

	@Override
	public void onWeiboError(WeiboException e) {
        // Showing the toast can throw, for example on a thread without a Looper; then the
        // authorization error is printed instead, so it is not lost.
        try {
        	Toast.makeText(mCtx,
        			R.string.login_error,
					Toast.LENGTH_SHORT).show();
        } catch (Exception e2) {
            e.printStackTrace();
        }
	}

	@Override
	public void onCancel() {
	}

	public interface OnCompletedListener {
		public void onCompleted(Bundle values);
	}
}
