/*
 * Robolectric tests that push managed configuration through the shadow RestrictionsManager and
 * check what lands in the preference store. setManaged sets the restrictions and, when asked,
 * sends RESTRICTIONS_CHANGED and drains the main looper so receivers run before the asserts.
 * Without that broadcast, the values are still expected to reach the store. updates filters the
 * recorded broadcasts down to the update action, so a test can count change notifications.
 */
package app.galrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.welviro.slnksafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import preferenceui.PreferenceHelper;

/**
 * Managed configuration: values set by the administrator reach the store at start and on
 * RESTRICTIONS_CHANGED, changed keys are broadcast once, the UI locks, bundle arrays shrink.
 */
@RunWith(RobolectricTestRunner.class)
public class GalreVanHelperTest {
    private static final String UPDATED_DATA = "com.welviro.intent.action.UPDATED_DATA";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper store = PreferenceHelper.getInstance(app);

    private void setManaged(Bundle managed, boolean broadcast) {
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(managed);
        if (broadcast) {
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            // Receivers run on the main looper, so the store is updated only after idling.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> updates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> UPDATED_DATA.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void managedValuesAtStartWinOverDefaultsAndLockUi() {
        Bundle managed = new Bundle();
        // Zero is a deliberate value: it must replace the default, and the -1 fallback in the
        // assert shows the key was really written.
        managed.putInt("safe_warning_countdown", 0);
        managed.putBoolean("safe_sensor_monitoring", false);
        setManaged(managed, false);

        assertEquals(0, store.getInt("safe_warning_countdown", -1));
        assertFalse(store.getBoolean("safe_sensor_monitoring", true));
        assertFalse(store.getBoolean("uiEditable", true));
    }

    @Test
    public void restrictionsChangedUpdatesStoreBroadcastsChangedKeysOnceAndLocksUi() {
        // Before any managed value arrives, the UI is editable.
        assertTrue(store.getBoolean("uiEditable", false));
        Bundle managed = new Bundle();
        managed.putBoolean("safe_enabled", true);
        managed.putInt("safe_tilt_angle", 70);
        setManaged(managed, true);

        assertTrue(store.getBoolean("safe_enabled", false));
        assertEquals(70, store.getInt("safe_tilt_angle", -1));
        assertFalse(store.getBoolean("uiEditable", true));
        assertEquals(1, updates().size());
        List<String> keys = Arrays.asList(updates().get(0).getStringArrayExtra("keys"));
        assertTrue(keys.containsAll(List.of("safe_enabled", "safe_tilt_angle")));
        // A key that is absent from the bundle must not be reported as changed.
        assertFalse(keys.contains("safe_no_movement_time"));

        // Sending the same bundle again changes nothing, so no second update broadcast is
        // expected.
        setManaged(managed, true);
        assertEquals(1, updates().size());
    }

    @Test
    public void shrinkingBundleArrayDeletesTrailingItems() {
        // Points the app's restrictions metadata at a test schema with a bundle-array entry, so
        // the servers array is known before any value is set.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt(RestrictionsManager.META_DATA_APP_RESTRICTIONS, R.xml.test_array_restrictions);
        // An array declared in the schema but never set has a length of 0.
        assertEquals(0, store.getInt("servers_length", -1));
        setManaged(servers("a", "b"), true);
        assertEquals(2, store.getInt("servers_length", -1));
        // Array items are flattened into keys of the form name+index+field, with name_length
        // holding the item count.
        assertEquals("b", store.getString("servers+1+host", null));

        setManaged(servers("c"), true);
        assertEquals(1, store.getInt("servers_length", -1));
        assertEquals("c", store.getString("servers+0+host", null));
        // Shrinking from two items to one removes the unused servers+1+host key instead of leaving
        // a stale value.
        assertNull(store.getStringOrNull("servers+1+host"));
    }

    private static Bundle servers(String... hosts) {
        Bundle[] items = new Bundle[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            items[i] = new Bundle();
            items[i].putString("host", hosts[i]);
        }
        Bundle managed = new Bundle();
        managed.putParcelableArray("servers", items);
        return managed;
    }
}
