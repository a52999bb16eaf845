/*
 * Talks to the store both through PreferenceHelper and through raw ContentResolver calls on
 * MultiProvider URIs. That shows the helper's getters, the provider's seeding and its change
 * notifications act on the same data.
 */
package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.welviro.preferenceui.ValueType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.galrevan.ConfigDatabase;
import preferenceui.PreferenceHelper;

/**
 * The store through its URIs: the provider starts on first use and seeds the schema defaults;
 * writes notify their URI (sam_enabled locks the UI that way), null values and deletes remove.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper store = PreferenceHelper.getInstance(app);

    @Test
    public void firstUseStartsProviderWhichSeedsDefaultsAndKeepsStoredValues() {
        // Stored earlier through a plain context; the provider's helper uses device-protected storage.
        new ConfigDatabase(app).putInt("safe_tilt_angle", 60);

        // This first read starts the provider, which seeds defaults: 30, true, false and
        // PANIC_KEY_LONG here.
        assertEquals(30, store.getInt("safe_no_movement_time", -1));
        assertTrue(store.getBoolean("safe_sensor_monitoring", false));
        assertFalse(store.getBoolean("safe_emergency_call", true));
        assertEquals("PANIC_KEY_LONG", store.getString("safe_panic_mode", null));
        // The 60 stored before the provider started survives seeding, so defaults fill only
        // missing keys.
        assertEquals(60, store.getInt("safe_tilt_angle", -1));
        // uiEditable is true while sam_enabled is unset.
        assertTrue(store.getBoolean("uiEditable", false));
        // An unknown key reads as null, not as a default.
        assertNull(store.getValue(store.getUri(ValueType.INTEGER, "no_such_key")));
    }

    @Test
    public void writesNotifyTheirUriAndNullOrDeleteRemoves() {
        ContentResolver resolver = app.getContentResolver();
        Uri sam = store.getUri(ValueType.BOOLEAN, "sam_enabled");
        store.putBoolean("sam_enabled", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the write's notification. A notification for the sam_enabled URI is what
        // the settings screen observes to lock itself.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(sam)));
        assertFalse(store.getBoolean("uiEditable", true));

        // A URI for an arbitrary key "count" typed as LONG, built with the package as authority.
        Uri count = MultiProvider.createUri(app.getPackageName(), "count", ValueType.LONG.getCode());
        ContentValues values = new ContentValues();
        // 1L << 40 is 1099511627776, beyond int range, so the round trip shows LONG values keep
        // all 64 bits.
        values.put("value", 1L << 40);
        resolver.insert(count, values);
        assertEquals(1L << 40, store.getValue(count));
        values.putNull("value");
        // Updating with a null value removes the key instead of storing null, so the read gives
        // null.
        resolver.update(count, values, null, null);
        assertNull(store.getValue(count));

        resolver.delete(sam, null, null);
        assertNull(store.getValue(sam));
    }
}
