/*
 * Stand-in for the welviro phone app's calls provider (authority com.welviro.phone.provider,
 * app.phone.PhoneProviderContract.CALLS_URI), a host app that is not part of this project.
 * It keeps the calls in an in-memory SQLite table with the columns SlnkSafeService's
 * emergency-call check uses, and answers queries by really applying their selection.
 * Tests register it with Robolectric.setupContentProvider(PhoneCallsProvider.class,
 * "com.welviro.phone.provider") and insert the calls they need.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneCallsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, callState TEXT,"
                + " isBackgroundCall TEXT DEFAULT '0', mediaState TEXT, isEmergency INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("calls", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("calls", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
