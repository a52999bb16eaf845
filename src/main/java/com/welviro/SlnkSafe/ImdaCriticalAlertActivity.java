/*
 * Starts the inherited alert screen under its own class with the same three extras, filled from a
 * builder.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.content.Intent;

/**
 * The Safe alert screen for lock-task mode (IMA installed, device locked in a task); it is the
 * unlocked alert screen started as its own lock-task activity.
 */
public class ImdaCriticalAlertActivity extends SlnkSafeAlertActivityUnlocked {

    public static void start(Context context, AlertBuilder builder) {
        // NEW_TASK lets any context start it; fields never set stay 0, and a type of 0 makes the
        // inherited show finish the screen at once.
        context.startActivity(new Intent(context, ImdaCriticalAlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("param1", builder.alarmType).putExtra("param2", builder.alarmId).putExtra("param3", builder.countdown));
    }

    /** The alert's type, alarm id bits and seconds, set in a chain. */
    public static class AlertBuilder {
        /**
         * All three default to 0 until their setters run.
         */
        private int alarmId;
        private int alarmType;
        private int countdown;

        public AlertBuilder setAlarmId(int alarmId) {
            this.alarmId = alarmId;
            return this;
        }

        public AlertBuilder setAlarmType(int alarmType) {
            this.alarmType = alarmType;
            return this;
        }

        public AlertBuilder setCountdown(int countdown) {
            this.countdown = countdown;
            return this;
        }
    }
}
