/*
 * Turns panic-button key broadcasts into start requests for SlnkSafeService. onReceive accepts
 * only the action listed in PANIC_ACTIONS and reads the key type from the EXTRA_TEXT string. While
 * Safe is enabled in AppState, it passes a short or long press to dispatchPanic, which checks
 * board support before starting the service with a matching action.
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
import java.util.Arrays;
import java.util.List;

public class PanicButtonReceiver extends BroadcastReceiver {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final List<String> PANIC_ACTIONS = Arrays.asList("com.apollo.intent.action.PANIC_BUTTON");

    private static final List<String> KEY_PRESS_TYPES = Arrays.asList("shortpress", "longpress", "keyrelease");

    private boolean deviceChecked = false;
    /**
     * While deviceChecked is false, every dispatch queries DeviceValidator; on an unsupported
     * board the error is logged and no service is started.
     */
    private void dispatchPanic(Context context, String panicAction) {
        LogUtil.logDebug("SlnkSafe", TAG, "performPanicEvent", "In a PANIC situation with action : !!!" + panicAction);
        if (!deviceChecked && !DeviceValidator.INSTANCE.getBoardSupported()) {
            DeviceValidator.INSTANCE.logError(context.getString(R.string.err_service_log_invalid_device));
            return;
        }

        Intent alarmIntent = new Intent(context, SlnkSafeService.class);
        // The service learns which press happened only from the intent action, PANIC_SHORT_PRESSED
        // or PANIC_LONG_PRESSED.
        alarmIntent.setAction(panicAction);
        context.startService(alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.logVerbose("SlnkSafe", TAG, "onReceive", "Entry with " + action);

        AppState appState = AppState.getInstance();

        if (PANIC_ACTIONS.contains(action)) {
            String keyvalue = intent.getStringExtra("android.intent.extra.TEXT");
            LogUtil.logVerbose("SlnkSafe", TAG, "onReceive", "Safe Key Event: " + keyvalue);
            if (appState.isSafeEnabled()) {
                // "keyrelease" passes this check but matches neither branch, so it dispatches
                // nothing; unknown or missing key types are ignored without a log.
                if (KEY_PRESS_TYPES.contains(keyvalue) && keyvalue != null) {
                    if(keyvalue.equalsIgnoreCase("shortpress")) {
                        dispatchPanic(context, "com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED");
                    }
                    if(keyvalue.equalsIgnoreCase("longpress")) {
                        dispatchPanic(context, "com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED");
                    }
                }
            } else {
                LogUtil.logVerbose("SlnkSafe", TAG, "onReceive", "Safe disabled, ignore Key Event: " + keyvalue);
            }
        } else {
            LogUtil.logError("SlnkSafe", TAG, "onReceive", "Ignoring unhandled event");
        }
    }
}
