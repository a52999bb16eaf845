/*
 * Keeps typed settings in one SQLite table and tells content observers about each change. Readers
 * go through read, which queries the single value column for a key, and map a missing row or a
 * NULL value to null; the get methods with a default sit on top of those. Writers build a
 * ContentValues with the value, and write adds the key, replaces any existing row and notifies a
 * URI built from the package name, the key and a type code. The notified URI therefore depends on
 * which put method was used.
 */
package app.galrevan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.welviro.preferenceui.ValueType;
import com.welviro.slnkcontentprovider.MultiProvider;

/**
 * The config store: one SQLite table of typed settings (key → value) on device-protected storage,
 * so every context, device-protected or not, reaches the same data and it is readable in direct
 * boot. Booleans are stored as 1/0. Every write and removal notifies the key's URI.
 */
public class ConfigDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "config_store.db";
    private static final String TABLE = "config";
    private static final String[] VALUE_COLUMN = {"value"};

    /**
     * The caller's context, not the device-protected one passed to the helper; it supplies the
     * content resolver and the package name.
     */
    private final Context context;

    public ConfigDatabase(Context context) {
        super(context.createDeviceProtectedStorageContext(), DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is the primary key, so a key has at most one row; the value column has no
        // declared type, so each row keeps the SQLite type it was written with.
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean contains(String key) {
        try (Cursor cursor = read(key)) {
            // True for any row, even one whose value is NULL, for which the getters return null.
            return cursor.moveToFirst();
        }
    }

    public String getStoredString(String key) {
        try (Cursor cursor = read(key)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
    }

    public Integer getStoredInt(String key) {
        try (Cursor cursor = read(key)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : null;
        }
    }

    public Long getStoredLong(String key) {
        try (Cursor cursor = read(key)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    public Boolean getStoredBoolean(String key) {
        try (Cursor cursor = read(key)) {
            // Any non-zero integer reads as true, so a value of 5 written by putInt also reads as
            // true.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) != 0 : null;
        }
    }

    public String getString(String key, String defaultValue) {
        String value = getStoredString(key);
        return value != null ? value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Integer value = getStoredInt(key);
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getStoredBoolean(key);
        return value != null ? value : defaultValue;
    }

    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        write(key, values, ValueType.STRING.getCode());
    }

    public void putInt(String key, int value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        write(key, values, ValueType.INTEGER.getCode());
    }

    public void putLong(String key, long value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        write(key, values, ValueType.LONG.getCode());
    }

    public void putBoolean(String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put("value", value ? 1 : 0);
        write(key, values, ValueType.BOOLEAN.getCode());
    }

    /**
     * Deletes the key and notifies observers of its URI.
     */
    public int remove(String key, Uri uri) {
        // Observers are notified even when no row matched and deleted is 0.
        int deleted = getWritableDatabase().delete(TABLE, "key = ?", new String[]{key});
        this.context.getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    private Cursor read(String key) {
        // Each call returns a fresh cursor, which the callers close in try-with-resources.
        return getReadableDatabase().query(TABLE, VALUE_COLUMN, "key = ?", new String[]{key}, null, null, null);
    }

    /**
     * Stores the value and notifies observers of the key's URI.
     */
    private void write(String key, ContentValues values, int typeCode) {
        values.put("key", key);
        // CONFLICT_REPLACE turns a write to an existing key into a replacement of its row.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // typeCode only shapes this URI; it is never stored with the row.
        this.context.getContentResolver().notifyChange(MultiProvider.createUri(this.context.getPackageName(), key, typeCode), null);
    }
}
