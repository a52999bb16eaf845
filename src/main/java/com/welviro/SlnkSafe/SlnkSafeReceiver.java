/*
 * Starts SlnkSafeService with the START_SAFE_SERVICE action after boot, locked boot or an update
 * of this package, provided Safe or auto-start is enabled in AppState. The board-support check
 * runs first, so on an unsupported device every broadcast ends after the error is logged.
 */
package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welviro.slnksafe.R;
import app.phone.LogUtil;
import devicevalidation.DeviceValidator;
import state.AppState;

import java.lang.invoke.MethodHandles;

public class SlnkSafeReceiver extends BroadcastReceiver {
    private static final String TAG =
            MethodHandles.lookup().lookupClass().getSimpleName();
    private boolean deviceChecked = false;

    private AppState appState;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        LogUtil.logDebug("SlnkSafe", TAG, "onReceive",
                (intentAction != null) ? intentAction : "No action defined");

        if (!deviceChecked && !DeviceValidator.INSTANCE.getBoardSupported()) {
            DeviceValidator.INSTANCE.logError(context.getString(R.string.err_service_log_invalid_device));
            return;
        }

        appState = AppState.getInstance();

        // A null action has already been logged above and leads to nothing further; other
        // unmatched actions are logged as unhandled.
        if (intentAction != null) {
            if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)
                 || intentAction.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                 || intentAction.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                // Start the service after boot or a package update
                if (appState.isSafeEnabled() || appState.isAutoStartEnabled()) {
                    Intent startServiceIntent = new Intent(context, SlnkSafeService.class);
                    startServiceIntent.setAction("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE");
                    context.startService(startServiceIntent);
                }
            }
            else {
                LogUtil.logInfo("SlnkSafe", TAG, "onReceive",
                        "onReceive - Unhandled action:" + intentAction);
            }
        }
    }
}
