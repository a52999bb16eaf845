/*
 * Turns typed get and put calls into ContentResolver queries and updates on one URI per type and
 * key. Getters build the URI for their type, read the first column of the first row, and fall back
 * to the given default when the cursor is missing, empty or null. Puts wrap the value in
 * ContentValues and call update, which MultiProvider sends to its typed write. The URI's type word
 * decides how the column is read, so getters of another type never see a key written under one
 * type.
 */
package preferenceui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welviro.preferenceui.ValueType;
import com.welviro.slnksafe.R;

/**
 * Client of the config store (MultiProvider): each value lives at
 * content://&lt;package&gt;/&lt;type&gt;/preferences/&lt;key&gt;, read from the cursor's "value" column and
 * written as the ContentValues "value".
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;

    private final Context context;
    private final ContentResolver resolver;

    private PreferenceHelper(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * One helper per application context; a new application gets a new helper.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The helper keeps only the application context, never an activity.
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceHelper(appContext);
        }
        return instance;
    }

    /**
     * Same shape as MultiProvider.createUri; keys must not contain a slash, since getKey and
     * MultiProvider read only the last segment.
     */
    public Uri getUri(ValueType type, String key) {
        return Uri.parse("content://" + context.getPackageName() + "/" + type.getPath() + "/preferences/" + key);
    }

    public String getKey(Uri uri) {
        return uri.getLastPathSegment();
    }

    /**
     * The stored value of a settings URI, typed by the URI's first path word; null when absent.
     */
    public Object getValue(Uri uri) {
        ValueType type = ValueType.fromPath(uri.getPathSegments().get(0));
        // try-with-resources closes the cursor on every return, and a null cursor is skipped
        // without error.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // An absent key gives zero rows from MultiProvider.query, so moveToFirst fails and the
            // method returns null.
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            switch (type) {
                case BOOLEAN:
                    // MultiProvider sends booleans as 1 or 0, and any nonzero int reads as true.
                    return cursor.getInt(0) != 0;
                case INTEGER:
                    return cursor.getInt(0);
                case LONG:
                    return cursor.getLong(0);
                default:
                    return cursor.getString(0);
            }
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = getValue(getUri(ValueType.BOOLEAN, key));
        // getValue on the boolean path returns only a Boolean or null, so the cast matches.
        return value != null ? (Boolean) value : defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = getValue(getUri(ValueType.INTEGER, key));
        return value != null ? (Integer) value : defValue;
    }

    public String getString(String key, String defValue) {
        String value = getStringOrNull(key);
        return value != null ? value : defValue;
    }

    public String getStringOrNull(String key) {
        return (String) getValue(getUri(ValueType.STRING, key));
    }

    public void putBoolean(String key, boolean value) {
        put(ValueType.BOOLEAN, key, value);
    }

    public void putInt(String key, int value) {
        put(ValueType.INTEGER, key, value);
    }

    public void putString(String key, String value) {
        put(ValueType.STRING, key, value);
    }

    private void put(ValueType type, String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Boolean) {
            values.put("value", (Boolean) value);
        } else if (value instanceof Integer) {
            values.put("value", (Integer) value);
        } else {
            // A null string lands here and is sent as a null "value", which MultiProvider.write
            // treats as removing the key.
            values.put("value", (String) value);
        }
        // Every write uses update; MultiProvider sends insert and update to the same write, so a
        // key that does not exist yet is still created.
        resolver.update(getUri(type, key), values, null, null);
    }

    public boolean isFeatureEnabled() {
        // The key is the feature_enabled string resource, and a flag that is not stored reads as
        // false.
        return getBoolean(context.getString(R.string.feature_enabled), false);
    }
}
