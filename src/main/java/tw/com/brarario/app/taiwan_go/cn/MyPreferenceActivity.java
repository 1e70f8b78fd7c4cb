/*
 * Settings screen built from the my_preference XML resource. buildViews finds the preference keyed
 * by the map4fun string and attaches a click listener. On click, the listener shows a toast when
 * there is no network; when online and the key matches, loginMap4fun posts a launch of
 * HtmlViewerActivity with the login URL. The activity registers itself for shared-preference
 * changes in onResume and unregisters in onPause, but its change callback is empty.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import tw.com.brarario.app.utils.IOUtils;

public class MyPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = MyPreferenceActivity.class.getSimpleName();
    
    private Activity mCtx = this;
    
    private static final int MAP4FUN = 1;
    
    private Preference mMap4funPref;
    
    private Handler mHandler = new Handler();

    private boolean hasNetwork = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.my_preference);

        buildViews();
    }

    private void buildViews() {
        // Network state is read at creation and again at each click.
        hasNetwork = IOUtils.isNetworkActive(getApplicationContext());
        
        mMap4funPref = findPreference(getString(R.string.map4fun));
        mMap4funPref.setOnPreferenceClickListener(listener);
    }

    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference pref) {
            boolean handled = false;
            String key = pref.getKey();
            // With no active network only the toast is shown, and the click is reported as not
            // handled.
            hasNetwork = IOUtils.isNetworkActive(getApplicationContext());

            if (!hasNetwork) {
                Toast.makeText(mCtx,
                        getString(R.string.no_network_connection),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The key is compared with the map4fun string resource. No other preference key is
                // handled.
                if (key.equals(getString(R.string.map4fun))) {
                    loginMap4fun();
                    handled = true;
                }
            }

            // The result is false when offline or when the key does not match, leaving the click
            // to default handling.
            return handled;
        }
    };
    
    private void loginMap4fun() {
        // Posted to the handler, so the launch runs after the click callback returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("from", getString(R.string.map4fun));
                // The "html" extra carries the login URL taken from a string resource.
                intent.putExtra("html", getString(R.string.MAP4FUN_LOGIN_URL));
                intent.setClass(mCtx, HtmlViewerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the listener attached only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    }
}
