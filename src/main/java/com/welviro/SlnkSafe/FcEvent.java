/*
 * Four plain constants, with no fields or methods of their own.
 */
package com.welviro.SlnkSafe;

/**
 * Alarm state changes that SlnkSafeService.updateAlarmState applies.
 */
public enum FcEvent {
    FC_ENTER_ALARM,
    FC_ENTER_WARNING,
    FC_EXIT,
    FC_UPDATE
}
