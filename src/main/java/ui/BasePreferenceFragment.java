package ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

/**
 * Subclasses receive values pushed from the activity through putValue.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
{
    private String selectedKey;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        boolean handled = false;

        // Handle the Preference ourselves
        if (preference instanceof SlnkDialogPreference)
        {
            // The target fragment is how PreferenceDialogFragmentCompat finds the preference again
            // by key.
            final PreferenceDialogFragment f = PreferenceDialogFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), null);

            handled = true;
        }

        if (!handled)
        {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /*
        For SlnkDialogPreference we can show the dialog in a fragment
        from the onDisplayPreferenceDialog() override.

        For some other Preference types, like SlnkRingtonePreference,
        we need call startActivityForResult() from the Activity, not the Fragment
        for the onActivityResult() to be called properly. For this purpose we
        make a note of the currently selected Preference.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Recorded before super so that the activity can find this preference when a result
        // returns to it.
        selectedKey = preference.getKey();
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reference current fragment in host activity
        final FragmentActivity a = getActivity();
        if (a instanceof PreferencesActivity) {
            PreferencesActivity activity = (PreferencesActivity) a;
            activity.setCurrentFragment(this);
        }
    }

    public abstract void putValue(final String key, final Object value);
}
