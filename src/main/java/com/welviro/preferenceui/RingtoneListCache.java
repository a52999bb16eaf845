/*
 * Builds a map from each device tone's URI string to its title by walking the RingtoneManager
 * cursor for all tone types. getInstance creates the single instance lazily from the application
 * context, hasRingtoneList tells whether it exists yet, and clear drops it so that the next
 * getInstance scans the tones again.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's ringtones, alarms and notification sounds, read once from RingtoneManager: the
 * titles the ringtone preference shows, by tone URI.
 */
public class RingtoneListCache {

    private static RingtoneListCache instance;

    private final Map<String, String> titles = new HashMap<>();

    private RingtoneListCache(Context context) {
        final RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_ALL);
        final Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            // The key is the URI that RingtoneManager builds for the cursor's current row, turned
            // into a string, so getTitle matches only that exact form, such as the toString of a
            // picked Uri.
            titles.put(manager.getRingtoneUri(cursor.getPosition()).toString(),
                    cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }
    }

    public static synchronized RingtoneListCache getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the process-wide instance never holds on to
            // an activity.
            instance = new RingtoneListCache(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized boolean hasRingtoneList() {
        return instance != null;
    }

    public int getRingtonesCount() {
        return titles.size();
    }

    /**
     * The title of a tone URI, or null when the list does not hold it.
     */
    public String getTitle(String uri) {
        return titles.get(uri);
    }

    /**
     * Empties the list and drops the cache, so the next getInstance reads the tones again.
     */
    public void clear() {
        synchronized (RingtoneListCache.class) {
            titles.clear();
            instance = null;
        }
    }
}
