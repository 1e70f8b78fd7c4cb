/*
 * Embeds one child activity inside this group and shows the child's window as its own content.
 * onCreate reads the "id" and "class" extras; when both are present, it clears any earlier
 * children and starts that class under that id through the local activity manager, passing on all
 * the extras. Menu preparation and menu opening are forwarded to the current child activity.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import tw.com.brarario.app.utils.StringUtils;

public class MapActivityGroup extends ActivityGroup {
	private static final String TAG = MapActivityGroup.class.getSimpleName();

	private View mMapStub;
	
	private String mId;
	private Class<?> mClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		// With no extras, nothing is embedded and no content view is ever set.
		if (extra != null) {
			if (extra.containsKey("id"))
				mId = extra.getString("id");
			if (extra.containsKey("class"))
				mClass = (Class<?>)(extra.getSerializable("class"));
			// Both values are required; an empty id or a missing class leaves the group blank.
			if (!StringUtils.isEmpty(mId) && mClass != null) {
				// Existing children are removed first, so only the newly started activity stays
				// embedded.
				removeMapView();
				addMapView(mId, mClass, extra);
			}
		}
	}

	@Override
	public Activity getCurrentActivity() {
		return super.getCurrentActivity();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean state = false;
		try {
			// Menu handling is forwarded to the embedded activity. If that recurses until the
			// stack overflows, the error is swallowed and false keeps the menu closed, as it
			// stays when the group embeds no activity.
			if (getLocalActivityManager().getCurrentActivity() != null)
				state = getLocalActivityManager().getCurrentActivity().onPrepareOptionsMenu(menu);
		} catch (StackOverflowError er) {
		}
		return state;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Like onPrepareOptionsMenu, this returns false when there is no child activity or when
		// the forwarded call overflows the stack.
		boolean state = false;
		try {
			if (getLocalActivityManager().getCurrentActivity() != null)
				state = getLocalActivityManager().getCurrentActivity().onMenuOpened(featureId, menu);
		} catch (StackOverflowError er) {
		}
		return state;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void addMapView(String id, Class<?> clazz, Bundle extra) {
		Intent intent = new Intent(this, clazz);
		// The whole bundle, including "id" and "class", is passed on to the child activity.
		intent.putExtras(extra);
		// The local activity manager returns the child's Window, and its decor view becomes this
		// group's entire content.
		Window window = getLocalActivityManager().startActivity(id, intent);
		mMapStub = window.getDecorView();
		setContentView(mMapStub);
	}
	
	private void removeMapView() {
		getLocalActivityManager().removeAllActivities();
	}
}
