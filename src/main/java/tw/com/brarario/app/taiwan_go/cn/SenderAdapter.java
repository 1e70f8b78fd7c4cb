/*
 * Backs a chooser list of plain-text share targets. The constructor resolves ACTION_SEND for
 * text/plain once and sorts the matches by label. getView draws that snapshot, and onItemClicked
 * rebuilds the same intent aimed at the picked row, so click positions must come from this
 * adapter's list.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the apps that accept a plain-text ACTION_SEND, one row with icon and label each, and
 * sends the chosen one a subject and text.
 */
public class SenderAdapter extends BaseAdapter {
	private static final String TAG = SenderAdapter.class.getSimpleName();

	/**
	 * Share activities of the Facebook app. Callers post through the Facebook SDK instead when
	 * one of these is picked, since the app ignores text it is sent.
	 */
	public static final Set<String> FILTER_SET = new HashSet<String>(Arrays.asList(
			"com.facebook.katana.ShareLinkActivity",
			"com.facebook.katana.activity.composer.ImplicitShareIntentHandler"));

	private Activity mCtx;
	private PackageManager mPm;
	private LayoutInflater mInflater;
	/**
	 * Snapshot taken in the constructor; apps installed or removed later appear only in a new
	 * adapter.
	 */
	private List<ResolveInfo> mApps;

	public SenderAdapter(Activity ctx) {
		mCtx = ctx;
		mPm = ctx.getPackageManager();
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Flags 0 returns every matching activity, not only those in the default category.
		mApps = mPm.queryIntentActivities(newSendIntent(), 0);
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(mPm));
	}

	/**
	 * Used for both the query and the launch, so the started intent has the same action and type
	 * the rows were resolved against.
	 */
	private static Intent newSendIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		return intent;
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	/**
	 * Returns the ResolveInfo of the app in this row.
	 */
	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reused rows keep their ViewHolder in the tag, which skips the findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chooser_row, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.label = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ResolveInfo info = mApps.get(position);
		holder.icon.setImageDrawable(info.loadIcon(mPm));
		holder.label.setText(info.loadLabel(mPm));
		return convertView;
	}

	/**
	 * Starts the app of row which with subject and body.
	 */
	public void onItemClicked(int which, String subject, String body) {
		// which indexes the sorted snapshot; a value outside it throws IndexOutOfBoundsException.
		ResolveInfo info = mApps.get(which);
		Intent intent = newSendIntent();
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Naming the package and class makes the intent explicit, so it goes straight to that
		// activity and no system chooser is shown.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		mCtx.startActivity(intent);
	}

	static class ViewHolder {
		ImageView icon;
		TextView label;
	}
}
