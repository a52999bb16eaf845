/*
 * Four plain constants, from disabled to both press kinds, with no fields.
 */
package com.welviro.SlnkSafe;

/**
 * Which panic-button presses raise an alarm; stored by name in the safe_panic_mode setting.
 */
public enum PanicMode {
    PANIC_DISABLED,
    PANIC_KEY_LONG,
    PANIC_KEY_DOUBLE,
    PANIC_KEY_BOTH
}
