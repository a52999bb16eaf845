/*
 * Five notification levels: normal, warning, alarm, snoozing and charging.
 */
package com.welviro.SlnkSafe;

public enum NotifyLevel {
    NOTIFY_NORMAL,
    NOTIFY_WARNING,
    NOTIFY_ALARM,
    NOTIFY_SNOOZING,
    NOTIFY_CHARGING
}
