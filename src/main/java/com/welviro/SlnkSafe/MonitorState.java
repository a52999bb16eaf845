/*
 * Five monitoring states: startup, monitor, warning, alarm and snooze.
 */
package com.welviro.SlnkSafe;

public enum MonitorState {
    STATE_STARTUP,
    STATE_MONITOR,
    STATE_WARNING,
    STATE_ALARM,
    STATE_SNOOZE
}
