/*
 * Stores the chosen tone as a URI string and shows its title as the summary. A click builds a
 * system ringtone-picker intent preset with the current tone and starts it from the hosting
 * activity, found by unwrapping ContextWrapper layers. onRingtonePicked turns the picked URI into
 * the stored string, and setValue persists it and looks up its title in RingtoneListCache.
 */
package com.welviro.preferenceui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import preferenceui.Strings;

/**
 * A tone setting: a click opens the system ringtone picker from the activity, whose result comes
 * back through onRingtonePicked. The value is the tone URI as a string, empty for silent; the
 * summary shows the tone's title.
 */
public class SlnkRingtonePreference extends Preference {

    /**
     * The code the picker is started with; getRequestCode exposes it so the activity's result can
     * be matched to this request.
     */
    private static final int REQUEST_CODE = 100;

    private String value = "";

    public SlnkRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onRingtonePicked(Uri uri) {
        // A null pick is stored as the empty string, the same form that toneTitle and onClick
        // treat as silent.
        final String picked = uri == null ? "" : uri.toString();
        if (callChangeListener(picked)) {
            setValue(picked);
        }
    }

    public void setValue(String value) {
        this.value = value;
        persistString(value);
        setSummary(toneTitle(value));
    }

    private CharSequence toneTitle(String uri) {
        if (uri.isEmpty()) {
            return getContext().getString(Strings.silentTone);
        }
        // The first lookup scans all device tones through RingtoneListCache, and later ones reuse
        // that scan; a URI missing from the list is shown as the raw URI string.
        final String title = RingtoneListCache.getInstance(getContext()).getTitle(uri);
        return title != null ? title : uri;
    }

    @Override
    protected void onClick() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        // Offers a silent entry; onRingtonePicked stores a null URI as the empty, silent value.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        // An empty value is sent as null, so the picker gets no current tone URI.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, value.isEmpty() ? null : Uri.parse(value));
        // From the activity, so that PreferencesActivity.onActivityResult receives the result.
        getActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks base contexts until it reaches an Activity, so the preference's context must wrap
        // an activity through ContextWrapper layers only.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Same rule as the dialog preference: a null default becomes "", so setValue never gets
        // null from here.
        setValue(getPersistedString(defaultValue == null ? "" : (String) defaultValue));
    }
}
