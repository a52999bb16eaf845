/*
 * Routes every preference through a HybridPreferenceStore instead of the default shared
 * preferences, then handles the integer keys specially: they show a number keyboard and are parsed
 * before saving. On each resume it enables or disables the screen from the ui_editable setting and
 * pushes every value the activity holds back into the matching widget through putValue.
 */
package com.welviro.SlnkSafe;

import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.welviro.preferenceui.SlnkDialogPreference;
import com.welviro.preferenceui.SlnkRingtonePreference;
import com.welviro.slnksafe.R;

import preferenceui.HybridPreferenceStore;
import preferenceui.PreferenceHelper;
import ui.BasePreferenceFragment;
import ui.PreferencesActivity;

import java.util.HashMap;

/**
 * The Safe settings (res/xml/safe_preferences.xml), kept as the host activity's pending values
 * until back. Integer settings are edited as text but read and written as integers. The whole
 * screen is disabled while the store's uiEditable is false; each refresh shows the values the
 * activity holds.
 */
public class SafePreferencesFragment extends BasePreferenceFragment {

    private HybridPreferenceStore dataStore;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.dataStore = new HybridPreferenceStore(requireActivity(), true);
        // The store must be set before the XML is inflated, so the preferences read and write
        // through it from the start.
        getPreferenceManager().setPreferenceDataStore(this.dataStore);
        setPreferencesFromResource(R.xml.safe_preferences, rootKey);

        for (String key : getResources().getStringArray(R.array.userKeysInteger)) {
            // Every key in userKeysInteger must name an EditTextPreference in the XML; a missing
            // one gives null and fails here.
            bindIntegerPreference(findPreference(key));
        }
    }

    private void bindIntegerPreference(final EditTextPreference preference) {
        // Shows the stored integer as text, 0 when none is stored.
        preference.setText(String.valueOf(this.dataStore.getInt(preference.getKey(), 0)));
        // TYPE_CLASS_NUMBER without a signed flag gives a digits-only keyboard.
        preference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        preference.setOnPreferenceChangeListener(this::onIntegerChange);
    }

    private boolean onIntegerChange(final Preference preference, final Object newValue) {
        final int value;
        try {
            value = Integer.parseInt(newValue.toString());
        } catch (NumberFormatException e) {
            // Returning false rejects the change and keeps the old text: "12a" and "3000000000",
            // which is past int range, both fail here.
            return false;
        }
        this.dataStore.putInt(preference.getKey(), value);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().setEnabled(PreferenceHelper.getInstance(requireContext())
                .getBoolean(getString(R.string.ui_editable), true));
        // Iterates a copy, so the loop stays valid if a setter writes back into the activity's
        // map.
        new HashMap<>(((PreferencesActivity) requireActivity()).getValues()).forEach(this::putValue);
    }

    @Override
    public void putValue(final String key, final Object value) {
        final Preference preference = findPreference(key);
        // A key with no preference gives null, which matches no branch and is ignored; a two-state
        // preference needs a Boolean value or the cast fails.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked((Boolean) value);
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value.toString());
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value.toString());
        } else if (preference instanceof SlnkDialogPreference) {
            ((SlnkDialogPreference) preference).setText(value.toString());
        } else if (preference instanceof SlnkRingtonePreference) {
            ((SlnkRingtonePreference) preference).setValue(value.toString());
        }
    }
}
