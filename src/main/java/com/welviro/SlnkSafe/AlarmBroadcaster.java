/*
 * Turns a numeric alert level and an activity bit mask into a SAFE_ALARM broadcast for the
 * com.welviro.slnkwebapi package. sendAlarm maps the level to a SafetyLevel label through
 * alertTypeFor and decodes four flag bits into boolean extras. It then sends the intent as the
 * current user with the SAFE_ALARM permission and logs what it sent.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.content.Intent;

import app.phone.LogUtil;
import app.phone.SafetyLevel;

import java.lang.invoke.MethodHandles;

public class AlarmBroadcaster {
    private AlarmCallback callback;
    Context context;
    public interface AlarmCallback {
    }

    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    public AlarmBroadcaster(AlarmCallback callbackImpl, Context context) {
        this.context = context;
        callback = callbackImpl;
    }

    /**
     * Only 2 and 1 map to the alarm and warning labels; any other value, such as 0 or 3, keeps the
     * SAFE_NONE label.
     */
    private String alertTypeFor(int alertType) {
        String alertTypeString = SafetyLevel.SAFE_NONE.getLabel();
        switch(alertType) {
            case 2:
                alertTypeString = SafetyLevel.SAFE_ALARM.getLabel();
                break;
            case 1:
                alertTypeString = SafetyLevel.SAFE_WARNING.getLabel();
                break;
        }

        return alertTypeString;
    }

    /**
     * Broadcasts a Safe alarm to com.welviro.slnkwebapi, only to receivers that hold the
     * SAFE_ALARM permission.
     */
    public void sendAlarm(int alertType, int activityIndication) {
        Intent i = new Intent("welviro.intent.action.SAFE_ALARM");
        String alarmType = alertTypeFor(alertType);
        i.putExtra("welviro.intent.extra.SAFE_ALERT_TYPE", alarmType);
        // Each flag is tested on its own, so several can be true at once: a mask of 0x1001 sets
        // TYPE_PANIC and TYPE_NO_MOVEMENT and leaves TYPE_RUNNING and TYPE_FALL false.
        boolean duress = (activityIndication & 0x1000) != 0;
        i.putExtra("welviro.intent.extra.TYPE_PANIC", duress);
        boolean running = (activityIndication & 0x10) != 0;
        i.putExtra("welviro.intent.extra.TYPE_RUNNING", running);
        boolean tilt = (activityIndication & 0x100) != 0;
        i.putExtra("welviro.intent.extra.TYPE_FALL", tilt);
        boolean still = (activityIndication & 1) != 0;
        i.putExtra("welviro.intent.extra.TYPE_NO_MOVEMENT", still);
        i.setPackage("com.welviro.slnkwebapi");

        context.sendBroadcastAsUser(i, android.os.Process.myUserHandle(), "welviro.permission.SAFE_ALARM");

        LogUtil.logInfo("SlnkSafe", TAG, "sendXML", "alarmType: " + alarmType + ". Duress: " + duress +
                ". Running: " + running + ". Tilt: " + tilt + ". Still: " + still);
    }
}
