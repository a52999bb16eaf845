/*
 * Builds the status text for a level, wraps it in a notification from NotificationHelper and posts
 * it under one fixed id, so each dispatch replaces the one before. Warning and alarm texts name
 * the reasons decoded from the alarm id bits by reasons, which the alert screen also uses.
 */
package com.welviro.SlnkSafe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.welviro.slnksafe.R;

import app.phone.LogUtil;

import java.lang.invoke.MethodHandles;

/**
 * Posts the Safe status notification (the service's foreground notification) with a text for
 * each level; the monitoring and snoozing notifications carry the Snooze action.
 */
public class SafeNotifier {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final SafeNotifier INSTANCE = new SafeNotifier();

    private SafeNotifier() {
    }

    public static SafeNotifier getInstance() {
        return INSTANCE;
    }

    public void dispatch(NotifyLevel level, int alarmId) {
        Context context = SAFE.getAppContext();
        Resources res = context.getResources();
        String text;
        switch (level) {
            case NOTIFY_WARNING:
                text = res.getString(R.string.safe_notify_warning, reasons(res, alarmId));
                break;
            case NOTIFY_ALARM:
                text = res.getString(R.string.safe_notify_alarm, reasons(res, alarmId));
                break;
            case NOTIFY_SNOOZING:
                // Reads the service's static countdown at the moment of dispatch; the text is not
                // refreshed until dispatch is called again.
                text = res.getString(R.string.safe_notify_snoozing, SlnkSafeService.snoozeSecondsLeft);
                break;
            case NOTIFY_CHARGING:
                text = res.getString(R.string.safe_notify_charging);
                break;
            // Covers NOTIFY_NORMAL and any other level not listed above.
            default:
                text = res.getString(R.string.safe_notify_monitoring);
                break;
        }
        LogUtil.logDebug("SlnkSafe", TAG, "dispatch", level + ": " + text);

        NotificationHelper helper = new NotificationHelper(context);
        NotificationCompat.Builder builder = helper.buildNotification(text, "slnk_sip_status_channel", R.drawable.ic_launcher);
        if (level == NotifyLevel.NOTIFY_NORMAL || level == NotifyLevel.NOTIFY_SNOOZING) {
            Intent snooze = new Intent(context, SlnkSafeService.class).setAction("com.welviro.slnksafe.SlnkSafeService.SNOOZE_CLICK");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post;
            // FLAG_IMMUTABLE marks it unchangeable by the receiver, which newer Android releases
            // require to be stated.
            PendingIntent pending = PendingIntent.getService(context, 0, snooze, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, res.getString(R.string.safe_snooze), pending);
        }
        helper.postNotification(1474615, builder);
    }

    /**
     * The reasons named by the alarm id bits: 0x1 no movement, 0x10 running, 0x100 tilt, 0x1000 panic.
     */
    static String reasons(Resources res, int alarmId) {
        StringBuilder sb = new StringBuilder();
        int[] bits = {0x1, 0x10, 0x100, 0x1000};
        int[] names = {R.string.alert_reason_no_movement, R.string.alert_reason_running, R.string.alert_reason_tilt, R.string.alert_reason_panic};
        for (int i = 0; i < bits.length; i++) {
            // Bits outside the four are ignored; alarmId 0x101 names no movement then tilt, in
            // table order, and 0 gives an empty string.
            if ((alarmId & bits[i]) != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(res.getString(names[i]));
            }
        }
        return sb.toString();
    }
}
