/*
 * Lists the states a call can be in, each paired with a display label, while the provider's
 * selection strings compare against the constant names.
 */
package app.phone;

/**
 * Enum to indicate the valid Call States
 */
public enum CallState {
    /**
     * Call state null call state.
     */
    CALL_STATE_NULL("Null"),

    /**
     * Call state calling call state.
     */
    CALL_STATE_CALLING("Outgoing Call"),
    /**
     * Call state incoming call state.
     */
    CALL_STATE_INCOMING("Incoming Call"),
    /**
     * Call state early call state.
     */
    CALL_STATE_EARLY("Early"),
    /**
     * Call state connecting call state.
     */
    CALL_STATE_CONNECTING("Connecting"),
    /**
     * Call state confirmed call state.
     */
    CALL_STATE_CONFIRMED("Connected"),
    /**
     * Call state disconnected call state.
     */
    CALL_STATE_DISCONNECTED("Disconnected"),

    /**
     * Call state reject pending call state.
     */
    CALL_STATE_REJECT_PENDING("Reject Pending"),
    /**
     * Call state replaced call state.
     */
    CALL_STATE_REPLACED("Replaced");

    /**
     * Display text kept apart from name(). For example, CALL_STATE_CONFIRMED has the label
     * "Connected" but the name "CALL_STATE_CONFIRMED", so matching stored values must use name()
     * and not this field.
     */
    public final String label;

    CallState(String label) {
        this.label = label;
    }
}
