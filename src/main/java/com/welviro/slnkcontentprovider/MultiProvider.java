/*
 * Serves the config store over URIs whose first path word names the value type and whose last
 * segment is the key. query and write both turn that word into a ValueType and switch on it to
 * call the matching typed ConfigDatabase read or write, and an unknown word falls to the string
 * case. insert and update share write, where a null value means remove, and delete removes
 * directly. onCreate builds the database that every other method uses and starts GalreVanHelper.
 */
package com.welviro.slnkcontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.welviro.preferenceui.ValueType;

import app.galrevan.ConfigDatabase;
import app.galrevan.GalreVanHelper;

/**
 * The config store's ContentProvider: content://&lt;package&gt;/&lt;type&gt;/preferences/&lt;key&gt;. A query
 * answers one column "value" with one row when the key is stored (booleans as 1/0); insert and
 * update write the ContentValues "value" (null removes the key); delete removes it. The store
 * notifies each change's URI. Starting it starts the managed configuration (GalreVanHelper).
 */
public class MultiProvider extends ContentProvider {
    private static final String TAG = "SlnkContentProvider";

    private ConfigDatabase database;

    /**
     * Same shape that PreferenceHelper.getUri builds: type code 4 and key k give the boolean path
     * with k as the last segment, and an unknown code gives the string path.
     */
    public static Uri createUri(String packageName, String key, int typeCode) {
        return Uri.parse("content://" + packageName + "/" + ValueType.fromCode(typeCode).getPath() + "/preferences/" + key);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "MultiProvider.onCreate");
        this.database = new ConfigDatabase(getContext());
        new GalreVanHelper(getContext()).start();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the first and last path segments are read; the middle "preferences" word is never
        // checked.
        String key = uri.getLastPathSegment();
        Object value;
        switch (ValueType.fromPath(uri.getPathSegments().get(0))) {
            case BOOLEAN:
                Boolean stored = this.database.getStoredBoolean(key);
                // Booleans go out as 1 or 0 because PreferenceHelper.getValue reads the column
                // with getInt and compares it with zero.
                value = stored == null ? null : (stored ? 1 : 0);
                break;
            case INTEGER:
                value = this.database.getStoredInt(key);
                break;
            case LONG:
                value = this.database.getStoredLong(key);
                break;
            default:
                value = this.database.getStoredString(key);
                break;
        }
        // Zero rows mean the key is absent, which getValue turns into null and the typed getters
        // into their defaults.
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        write(uri, values);
        // Returns the given URI as the row's URI, since the key alone names the row.
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        write(uri, values);
        // Always reports one row, whether write stored the value or removed the key.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return this.database.remove(uri.getLastPathSegment(), uri);
    }

    private void write(Uri uri, ContentValues values) {
        String key = uri.getLastPathSegment();
        // values.get returns null both when "value" is missing and when it holds null, so a
        // ContentValues with only putNull("value") removes the key.
        if (values.get("value") == null) {
            this.database.remove(key, uri);
            return;
        }
        Log.d(TAG, "MultiProvider.write Key:" + key);
        switch (ValueType.fromPath(uri.getPathSegments().get(0))) {
            case BOOLEAN:
                // PreferenceHelper sends a Boolean for the boolean path, an Integer for the
                // integer path and a String otherwise; each getAs call reads it back in its path's
                // type.
                this.database.putBoolean(key, values.getAsBoolean("value"));
                break;
            case INTEGER:
                this.database.putInt(key, values.getAsInteger("value"));
                break;
            case LONG:
                this.database.putLong(key, values.getAsLong("value"));
                break;
            default:
                this.database.putString(key, values.getAsString("value"));
                break;
        }
    }
}
