/*
 * Hosts preference screens and keeps a map of pending values keyed by preference key. storeValue
 * records a value and registers a content observer on that key's settings URI, so later outside
 * changes to the stored setting are written back into the map. While values are pending, back
 * starts a PendingValuesTask instead of leaving, and clearAndGoBack drops them and leaves. The
 * current BasePreferenceFragment is tracked so ringtone picker results and pushed values reach the
 * screen that is showing.
 */
package ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.RingtoneListCache;
import com.welviro.preferenceui.SlnkRingtonePreference;
import com.welviro.preferenceui.ValueType;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.galrevan.GalreVanHelper;
import preferenceui.PendingValuesTask;
import preferenceui.PreferenceHelper;
import preferenceui.Strings;
import preferenceui.Styles;

public abstract class PreferencesActivity extends ToolbarActivity {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Created in onCreate or lazily by getSettingsObserver, and unregistered from all its URIs in
     * onDestroy.
     */
    private SettingsObserver settingsObserver;

    /**
     * Pending values; any entry makes back start the task rather than leave. Null values are never
     * stored.
     */
    private final Map<String, Object> sharedValues = new HashMap<>();

    private boolean networkAvailable;

    /**
     * Read once in onCreate; together with networkAvailable it decides whether the offline
     * snackbar is shown.
     */
    private boolean featureEnabled;

    private RingtoneListCache ringtoneCache;

    public abstract int getSnackbarAnchorId();

    /**
     * Set from onAttachFragment and from BasePreferenceFragment.onResume, so the last one attached
     * or resumed wins.
     */
    private Fragment currentFragment;

    private SettingsObserver getSettingsObserver() {
        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver();
        }
        return settingsObserver;
    }

    private void ensureRingtoneCache() {
        if (ringtoneCache == null) {
            ringtoneCache = RingtoneListCache.getInstance(this);
        }
    }

    public RingtoneListCache getRingtoneCache() {
        ensureRingtoneCache();
        return ringtoneCache;
    }

    /**
     * The selected key is the one noted by BasePreferenceFragment.onPreferenceTreeClick. Example:
     * a SlnkRingtonePreference with request code 5 takes a result with code 5, while a result with
     * code 7 falls through to super.
     */
    private void handleRingtoneResult(final int requestCode, final int resultCode, final Intent data) {

        // The result goes to the selected preference only when it is a SlnkRingtonePreference with
        // a matching request code. Any other result is passed on to super.
        if (currentFragment != null && currentFragment instanceof BasePreferenceFragment)
        {
            final BasePreferenceFragment preferenceFragment = (BasePreferenceFragment) currentFragment;
            Preference prefSelected = preferenceFragment.findPreference(preferenceFragment.getSelectedKey());

            if (prefSelected != null && prefSelected instanceof SlnkRingtonePreference)
            {
                SlnkRingtonePreference ringtonePreference = (SlnkRingtonePreference) prefSelected;

                if (ringtonePreference.getRequestCode() == requestCode)
                {
                    ringtonePreference.onRingtonePicked((Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing without a cache. A ringtone count of zero is taken as a stale list: the cache
     * is cleared and a fresh instance fetched.
     */
    private void validateRingtones() {
        if (ringtoneCache != null) {
            int count = ringtoneCache.getRingtonesCount();
            Log.i("SlnkPreferencesUI", TAG + ", validateRingtonesList ringtonesCount: " + count);

            if (count == 0) {
                ringtoneCache.clear();
                ringtoneCache = null;
                ensureRingtoneCache();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Every result that carries data takes the ringtone path, which passes on what it does not
        // take. Results without data reach super directly.
        if (data != null) // Special handling for ringtone picker result
            handleRingtoneResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!sharedValues.isEmpty()) {
            // Back press does not leave the screen here; the task is given this activity and run
            // on the shared thread pool.
            new PendingValuesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Subclasses return true to fetch the ringtone cache in onCreate and to validate it when a
     * list already exists.
     */
    protected boolean shouldValidateRingtones() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldValidateRingtones()) {
            if (RingtoneListCache.hasRingtoneList()) {
                ensureRingtoneCache();
                validateRingtones();
            } else {
                ensureRingtoneCache();
            }
        }

        setTheme(Styles.preferencesTheme);
        settingsObserver = new SettingsObserver();
        featureEnabled = PreferenceHelper.getInstance(this).isFeatureEnabled();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-runs the activity's resume logic and then each added fragment's, so a
            // BasePreferenceFragment also claims currentFragment again.
            onResume();

            getSupportFragmentManager().getFragments()
                    .stream()
                    .filter(this::isFragmentActive)
                    .forEach(Fragment::onResume);
        }

        private boolean isFragmentActive(final Fragment fragment) {
            // Null and detached fragments are skipped.
            return fragment != null && fragment.isAdded();
        }
    };

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    protected void onStart() {
        super.onStart();
        // Registration and the matching unregister in onStop use the same version check, so
        // unregister never runs without a prior register.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, new IntentFilter(GalreVanHelper.updateUiAction));
        }
        showOfflineSnackbar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterReceiver(refreshReceiver);
        }
    }

    public void storeValue(final String key, final Object value) {
        if (value == null) { // Don't store if there is nothing to store
            return;
        }
        // A repeated key overwrites the pending value, while observe registers only once per key.
        sharedValues.put(key, value);
        getSettingsObserver().observe(key, value);
    }

    private boolean isNetworkAvailable() {
        return networkAvailable;
    }

    protected void showOfflineSnackbar() {
        // Shown only when the feature is off and no network is recorded.
        if (!isFeatureEnabled() && !isNetworkAvailable()) {
            Snackbar.make(findViewById(getSnackbarAnchorId()),
                    this.getResources().getString(Strings.offlineMessage), Snackbar.LENGTH_LONG).show();
        }
    }

    public void clearValues() {
        sharedValues.clear();
    }

    public Map<String, Object> getValues() {
        // Returns the live map, so changes by the caller alter the pending set.
        return sharedValues;
    }

    public Object getValue(final String key) {
        return sharedValues.get(key);
    }

    public void pushValueToFragment(final String key, final Object value) {
        // Values are pushed only to a visible fragment; the cast and putValue sit inside the try,
        // so any failure is dropped silently.
        if (currentFragment != null && currentFragment.isVisible()) {
            try {
                BasePreferenceFragment fragment = (BasePreferenceFragment) currentFragment;
                fragment.putValue(key, value);
            } catch (final Exception ex) { /* Pass */ }
        }
    }

    public void clearAndGoBack() {
        clearValues();
        // Calls the base back handling directly, bypassing this class's pending-value check.
        super.onBackPressed();
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /**
     * Keeps one registration per key and feeds outside changes back into storeValue.
     */
    private class SettingsObserver extends ContentObserver {

        private PreferenceHelper settingsStore;
        private ArrayList<String> observedKeys = new ArrayList<>();

        SettingsObserver() {
            // onChange is called on the main thread, which also edits the pending values.
            super(new Handler(Looper.getMainLooper()));
            settingsStore = PreferenceHelper.getInstance(PreferencesActivity.this);
        }

        protected void observe(final String key, final Object value) {
            // Already observed keys return early, which also ends the loop when onChange stores a
            // value and storeValue calls back here.
            if (observedKeys.contains(key)) {
                return;
            }
            observedKeys.add(key);
            final Uri uri = settingsStore.getUri(ValueType.of(value), key);
            final ContentResolver resolver = getContentResolver();
            // true also reports changes to URIs below this one.
            resolver.registerContentObserver(uri, true, this);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            // The URI is turned back into a key and its current value; a null value is ignored by
            // storeValue.
            storeValue(settingsStore.getKey(uri), settingsStore.getValue(uri));
        }
    }

    @Override
    public void onAttachFragment(final Fragment currentFragment) {
        // Only BasePreferenceFragment instances become the current fragment; others leave it
        // unchanged.
        super.onAttachFragment(currentFragment);
        if (currentFragment instanceof BasePreferenceFragment)
            setCurrentFragment(currentFragment);
    }
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }
}
