/*
 * Screen that shows one page in a WebView: onCreate reads the two extras, sets the title bar text
 * from one, and loads the other either as a remote address or as an asset path.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tw.com.brarario.app.Global;
import tw.com.brarario.app.utils.LayoutHelper;

/**
 * Shows the page named by the "html" extra under the title from the "from" extra. An http(s)
 * address opens as it is; any other value names a page in the app's assets.
 */
public class HtmlViewerActivity extends Activity {
	private static final String TAG = HtmlViewerActivity.class.getSimpleName();

	/**
	 * The activity itself, handed to LayoutHelper to build the inner title bar.
	 */
	private Activity mCtx = this;
	private WebView mWebView;
	private String mFrom;
	private String mHtml;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer);

		// Without extras both fields stay null, so the title keeps its layout text and no page is
		// loaded.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFrom = extras.getString(Global.FROM);
			mHtml = extras.getString(Global.HTML);
		}

		TextView title = (TextView) LayoutHelper.getInnerTitleBar(mCtx, true, false, false)
				.findViewById(R.id.title);
		if (!TextUtils.isEmpty(mFrom)) {
			title.setText(mFrom);
		}

		mWebView = (WebView) findViewById(R.id.webview);
		// Links open inside this view rather than in the browser.
		mWebView.setWebViewClient(new WebViewClient());
		if (!TextUtils.isEmpty(mHtml)) {
			if (mHtml.startsWith("http://") || mHtml.startsWith("https://")) {
				mWebView.loadUrl(mHtml);
			} else {
				mWebView.loadUrl(Global.ASSET_PATH + mHtml);
			}
		}
	}
}
