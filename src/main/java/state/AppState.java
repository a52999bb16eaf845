/*
 * A single shared instance reads its boolean switches from the preference store on every call, so
 * they always reflect the latest stored value. Callers get the Handler from getHandler and post
 * setting-change messages to it. Those messages are processed on the main thread, where the Safe
 * and auto-start switches decide between starting and stopping SlnkSafeService.
 */
package state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welviro.SlnkSafe.SAFE;
import com.welviro.SlnkSafe.SlnkSafeService;
import com.welviro.slnksafe.R;

import app.phone.LogUtil;
import preferenceui.PreferenceHelper;

import java.lang.invoke.MethodHandles;

/**
 * The app's switches read live from the config store, and the main-looper handler that passes
 * changed settings (message 1 with the setting's URI) on to the Safe service while Safe or
 * auto-start is on, and stops the service otherwise.
 */
public class AppState {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final AppState INSTANCE = new AppState();

    private Handler handler;

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves the key from the string resource, then reads it with false as the default, so a
     * switch that was never written counts as off.
     */
    private static boolean getBoolean(int resId) {
        Context context = SAFE.getAppContext();
        return PreferenceHelper.getInstance(context).getBoolean(context.getString(resId), false);
    }

    public boolean isSafeEnabled() {
        return getBoolean(R.string.safe_enabled);
    }

    public boolean isAutoStartEnabled() {
        return getBoolean(R.string.safe_auto_start);
    }

    public boolean isSipEnabled() {
        return getBoolean(R.string.sip_enabled);
    }

    /**
     * Synchronized so that two threads calling it first at the same time build only one Handler;
     * every later call returns that same instance.
     */
    public synchronized Handler getHandler() {
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Any other message code is ignored.
                    if (msg.what == 1) {
                        onSettingChanged((Uri) msg.obj);
                    }
                }
            };
        }
        return this.handler;
    }

    /**
     * The value is read only for the debug log; the start-or-stop choice rests solely on the two
     * switches, not on which setting changed.
     */
    private void onSettingChanged(Uri uri) {
        Context context = SAFE.getAppContext();
        Object value = PreferenceHelper.getInstance(context).getValue(uri);
        LogUtil.logDebug("SlnkSafe", TAG, "handleMessage", uri + " = " + value);
        Intent service = new Intent(context, SlnkSafeService.class);
        if (isSafeEnabled() || isAutoStartEnabled()) {
            service.setAction("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS");
            context.startService(service);
        } else {
            context.stopService(service);
        }
    }
}
