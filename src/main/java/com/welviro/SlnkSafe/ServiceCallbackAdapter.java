/*
 * Holds a SlnkSafeService reference as an AlarmCallback, which declares no methods.
 */
package com.welviro.SlnkSafe;

public final class ServiceCallbackAdapter implements AlarmBroadcaster.AlarmCallback {

    public final SlnkSafeService service;

    public ServiceCallbackAdapter(SlnkSafeService service) {
        this.service = service;
    }
}
