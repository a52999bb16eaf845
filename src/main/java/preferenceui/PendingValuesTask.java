/*
 * Runs on an AsyncTask worker thread. It copies the activity's pending map, writes each entry
 * through PreferenceHelper by its runtime type, and broadcasts the written keys in an intent
 * limited to this app's package. Only after that does onPostExecute, on the main thread, let the
 * activity clear and leave.
 */
package preferenceui;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import ui.PreferencesActivity;

/**
 * Saves the settings screen's pending values to the config store off the main thread, tells this
 * package which keys changed (UPDATED_DATA), then leaves the screen.
 */
public class PendingValuesTask extends AsyncTask<String, Void, Void> {

    private final PreferencesActivity activity;

    public PendingValuesTask(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... params) {
        final PreferenceHelper helper = PreferenceHelper.getInstance(activity);
        // A copy, so the loop and the key list in the broadcast both use one fixed set even if the
        // activity's map changes meanwhile.
        final Map<String, Object> values = new HashMap<>(activity.getValues());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue();
            if (value instanceof Boolean) {
                helper.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                helper.putInt(entry.getKey(), (Integer) value);
            } else {
                // Every other type, a Long included, is stored as its toString under the string
                // path, so a Long 5 becomes "5".
                helper.putString(entry.getKey(), value.toString());
            }
        }

        final Intent intent = new Intent("com.welviro.intent.action.UPDATED_DATA");
        // setPackage keeps the broadcast inside this app's package.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("keys", values.keySet().toArray(new String[0]));
        activity.sendBroadcast(intent);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread only after doInBackground has written every value and sent the
        // broadcast.
        activity.clearAndGoBack();
    }
}
