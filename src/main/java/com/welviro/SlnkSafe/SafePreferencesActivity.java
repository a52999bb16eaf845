/*
 * Checks the device first, then sets up the settings fragment and, when the stored emergency-call
 * setting is on, the phone permission request. Toolbar, snackbar and ringtone behaviour are set
 * through the base class's overrides.
 */
package com.welviro.SlnkSafe;

import android.Manifest;
import android.os.Bundle;

import com.welviro.slnksafe.R;

import java.lang.invoke.MethodHandles;

import app.phone.LogUtil;
import devicevalidation.DeviceValidator;
import kotlin.Unit;
import permission.PermissionHelper;
import preferenceui.PreferenceHelper;
import ui.PreferencesActivity;
import util.Triple;

/**
 * The launcher screen: the Safe settings under a toolbar. Finishes on an unsupported board; asks
 * for the phone permission when the emergency call is on.
 */
public class SafePreferencesActivity extends PreferencesActivity {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferenceui_settings);
        setTitle(R.string.app_name);

        DeviceValidator.INSTANCE.enforceSupportedDevice(this, getString(R.string.err_service_log_invalid_device), finish -> {
            if (finish) finish();
            return Unit.INSTANCE;
        });
        // The callback may have called finish during the check; stopping here skips the fragment
        // and the permission request for a closing screen.
        if (isFinishing()) {
            return;
        }

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SafePreferencesFragment())
                    .commit();
        }

        // Read from the stored settings with default false, so the request only happens after the
        // call option was saved as on.
        if (PreferenceHelper.getInstance(this).getBoolean(getString(R.string.safe_emergency_call), false)) {
            PermissionHelper.checkPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    new Triple<>(getString(R.string.preferenceui_call_rationale_title),
                            getString(R.string.preferenceui_call_rationale_message),
                            getString(R.string.preferenceui_call_rationale_button)),
                    () -> LogUtil.logInfo("SlnkSafe", TAG, "onCreate", "CALL_PHONE granted"));
        }
    }

    @Override
    public int getSnackbarAnchorId() {
        // Snackbars anchor to the same container that holds the settings fragment.
        return R.id.settings_container;
    }

    @Override
    protected boolean showsHomeButton() {
        return false;
    }

    @Override
    protected boolean shouldValidateRingtones() {
        return true;
    }
}
