/*
 * Holds no values of its own; the private constructor prevents instances, and all content is the
 * nested event enum.
 */
package com.welviro.SlnkSafe;

/**
 * Constants of the Safe service.
 */
public final class SlnkSafeConstants {
    private SlnkSafeConstants() {
    }

    /**
     * Events of the Safe state machine in SlnkSafeService, sent in the local broadcast
     * ACTION_EVENT_CHANGE as the serializable extra "updatedEventId".
     */
    public enum eventId {
        EVENT_STARTUP,
        EVENT_UPDATE_SETTINGS,
        EVENT_IN_CHARGER,
        EVENT_OUT_CHARGER,
        /**
         * The three events posted by the accelerometer detectors in NativeSafeSensors.
         */
        EVENT_ALARM_NO_MOVE,
        EVENT_ALARM_RUNNING,
        EVENT_ALARM_NOT_VERTICAL,
        EVENT_ALARM_PANIC_LONG_PRESSED,
        EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED,
        EVENT_ALARM_PANIC_GUIDE,
        EVENT_UI_WARNING_TIMEOUT,
        EVENT_UI_ALARM_USER_CANCEL,
        EVENT_SNOOZE_ACTIVATED,
        EVENT_USER_SNOOZE_TIMEOUT
    }
}
