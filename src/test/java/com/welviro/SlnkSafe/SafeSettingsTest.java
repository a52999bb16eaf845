/*
 * Drives the settings activity under Robolectric against the same PreferenceHelper store the app
 * reads. Each test seeds store keys, builds the activity with open(), and reaches preferences
 * through pref(). Edits such as clicks, picker results and dialog text stay pending in the
 * activity's values until back is pressed. Back then writes them to the store, broadcasts
 * UPDATED_DATA with the changed keys, clears the values and finishes. The main looper is idled
 * after each action, because screen loading, dialogs and store observers run posted work that only
 * happens when the looper is drained.
 */
package com.welviro.SlnkSafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.welviro.preferenceui.SlnkDialogPreference;
import com.welviro.slnksafe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import permission.PermissionHelper;
import preferenceui.PreferenceHelper;

/** The settings screen (launcher), its pending values, tone and number editors, lock and rationale. */
@RunWith(RobolectricTestRunner.class)
public class SafeSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Values put here before open() are what the screen loads. Changes made here later reach an
     * open screen through the store's observers.
     */
    private final PreferenceHelper store = PreferenceHelper.getInstance(app);
    /**
     * Assigned only by open(), so pref() and every activity call need open() to run first in each
     * test.
     */
    private SafePreferencesActivity activity;

    /**
     * Runs before each test, so the board is already set when open() builds the activity.
     */
    @Before
    public void supportedBoard() {
        ShadowBuild.setBoard("apollo");
    }

    private void open() {
        // setup() takes the activity through create, start and resume. The idle that follows lets
        // the fragment finish any work it posted while loading its preferences.
        activity = Robolectric.buildActivity(SafePreferencesActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the first fragment as the settings fragment and looks up the preference by the string
     * behind the key resource. The return type is an unchecked cast, so a wrong type parameter
     * only fails where the result is used. An unknown key gives null.
     */
    private <T extends Preference> T pref(int key) {
        SafePreferencesFragment fragment = (SafePreferencesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return fragment.findPreference(activity.getString(key));
    }

    @Test
    public void opensWithToolbarTitleAndStoredValues() {
        store.putBoolean("safe_enabled", true);
        store.putInt("safe_tilt_angle", 60);
        store.putString("safe_emergency_number", "112");
        open();
        assertEquals("SlnkSafe", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(this.<SwitchPreferenceCompat>pref(R.string.safe_enabled).isChecked());
        assertEquals("60", this.<EditTextPreference>pref(R.string.safe_tilt_angle).getText());
        // The emergency number is shown as the summary, not as editable text, which is why its
        // summary is checked.
        assertEquals("112", pref(R.string.safe_emergency_number).getSummary().toString());
    }

    @Test
    public void backWritesChangedSwitchAndIntegerToStoreAndBroadcastsKeys() {
        store.putBoolean("safe_enabled", false);
        open();
        // The click flips the switch from the stored false to true. callChangeListener only hands
        // "70" to the listener. The store still reading false afterwards shows both edits are held
        // as pending values.
        pref(R.string.safe_enabled).performClick();
        pref(R.string.safe_tilt_angle).callChangeListener("70");
        assertFalse(store.getBoolean("safe_enabled", false));

        // Makes any AsyncTask the save uses run inline on the calling thread, so the store writes
        // and broadcast are finished before the asserts below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onBackPressed();
        idle();
        assertTrue(store.getBoolean("safe_enabled", false));
        assertEquals(70, store.getInt("safe_tilt_angle", 0));
        // get() throws NoSuchElementException if back sent no UPDATED_DATA broadcast, which fails
        // the test.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.welviro.intent.action.UPDATED_DATA".equals(i.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), sent.getPackage());
        // containsAll ignores order and any extra keys, so only the two edited keys are required.
        assertTrue(java.util.Arrays.asList(sent.getStringArrayExtra("keys")).containsAll(
                java.util.Arrays.asList("safe_enabled", "safe_tilt_angle")));
        assertTrue(activity.getValues().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringtonePickerResultReachesTonePreference() {
        open();
        Preference tone = pref(R.string.safe_alarm_tone);
        tone.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // -1 is Activity.RESULT_OK. The picked URI becomes the pending tone value as its string
        // and is shown as the summary.
        shadowOf(activity).receiveResult(picker.intent, -1,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), activity.getValue("safe_alarm_tone"));
        assertEquals(picked.toString(), tone.getSummary().toString());

        // Silent: the picker returns no URI, stored as an empty string.
        shadowOf(activity).receiveResult(picker.intent, -1, new Intent());
        assertEquals("", activity.getValue("safe_alarm_tone"));
        // An empty stored tone shows "Silent" instead of a blank summary.
        assertEquals("Silent", tone.getSummary().toString());
    }

    @Test
    public void emergencyNumberDialogOkStoresText() {
        store.putString("safe_emergency_number", "112");
        open();
        SlnkDialogPreference number = pref(R.string.safe_emergency_number);
        number.performClick();
        // Idling lets the click's dialog be shown, so getLatestDialog returns it. The edit field
        // is prefilled with the stored "112".
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.dialog_edit_text);
        assertEquals("112", edit.getText().toString());
        edit.setText("0800 123");
        // The positive button copies the text as typed, inner space included, into the pending
        // value and the summary.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0800 123", activity.getValue("safe_emergency_number"));
        assertEquals("0800 123", number.getSummary().toString());
    }

    @Test
    public void uiEditableFalseDisablesScreenUntilRefreshed() {
        // With sam_enabled true, the store reports uiEditable false (see MultiProviderTest), and
        // the screen opens with its preferences disabled.
        store.putBoolean("sam_enabled", true);
        open();
        assertFalse(pref(R.string.safe_enabled).isEnabled());

        store.putBoolean("sam_enabled", false);
        // No reopen happens: idling delivers the store change, and the screen re-enables itself.
        idle();
        assertTrue(pref(R.string.safe_enabled).isEnabled());
    }

    @Test
    public void managedValueReachesTheOpenScreenAndBackKeepsIt() {
        store.putBoolean("safe_enabled", false);
        open();
        Bundle managed = new Bundle();
        managed.putBoolean("safe_enabled", true);
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(managed);
        // The shadow RestrictionsManager now returns the managed bundle. The broadcast makes the
        // open screen reload, which checks the switch and locks it.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();
        assertFalse(pref(R.string.safe_enabled).isEnabled());
        assertTrue(this.<SwitchPreferenceCompat>pref(R.string.safe_enabled).isChecked());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onBackPressed();
        idle();
        // Back stores the managed true even though the user never touched the switch.
        assertTrue(store.getBoolean("safe_enabled", false));
    }

    @Test
    public void callPermissionRationaleButtonOpensAppDetailsSettings() {
        // The emergency call is on while CALL_PHONE is not granted, so opening the screen shows
        // the rationale dialog.
        store.putBoolean("safe_emergency_call", true);
        open();
        assertTrue(PermissionHelper.dialog.isShowing());
        PermissionHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a "package" scheme URI.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // Granted: no rationale.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // PermissionHelper.dialog is static and outlives the first activity. Without this reset,
        // the old dialog would still be there and assertNull would fail even if no rationale were
        // shown.
        PermissionHelper.dialog = null;
        open();
        assertNull(PermissionHelper.dialog);
    }
}
