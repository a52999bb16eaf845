/*
 * Reports home-key and recent-apps presses to a listener by listening for the system's
 * close-dialogs broadcast. Callers must call init before register, since register and unregister
 * do nothing while no receiver exists. Each unregister should follow a matching register.
 */
package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.phone.LogUtil;

import java.lang.invoke.MethodHandles;

public class HomeKeyMonitor {

    private final String logTag = MethodHandles.lookup().lookupClass().getSimpleName() + " ";
    /**
     * The application context is taken once, when the monitor is constructed, and is used for both
     * registering and unregistering.
     */
    private Context context = SAFE.getAppContext();

    private CloseDialogsReceiver receiver;
    private HomeKeyListener listener;
    private IntentFilter filter = new IntentFilter(
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    HomeKeyMonitor() {}

    void init(HomeKeyListener homeKeyListener) {
        listener = homeKeyListener;
        receiver = new CloseDialogsReceiver();
    }

    void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public interface HomeKeyListener {
        void onHomeKeyPressed();
    }

    public final class CloseDialogsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts without a reason extra are dropped without logging; other reasons are
                // logged, but only "homekey" and "recentapps" reach the listener.
                if (reason != null) {
                    LogUtil.logDebug("SlnkSafe", logTag, "onReceive", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals("homekey") || reason.equals("recentapps")) {
                            listener.onHomeKeyPressed();
                        }
                    }
                }
            }
        }
    }
}
