/*
 * Lists the media states of a call with display labels. The provider's media selections compare
 * against the constant names, not these labels.
 */
package app.phone;

/**
 * Enum to indicate the valid Media States
 */
public enum MediaState {
    /**
     * Media state null media state.
     */
    MEDIA_STATE_NULL("Null"),
    /**
     * Media state active media state.
     */
    MEDIA_STATE_ACTIVE("Active"),
    /**
     * Media state local hold media state.
     */
    MEDIA_STATE_LOCAL_HOLD("Hold"),
    /**
     * Media state remote hold media state.
     */
    MEDIA_STATE_REMOTE_HOLD("Held"),
    /**
     * Media state error media state.
     */
    MEDIA_STATE_ERROR("Error");

    /**
     * Display text only. For example, MEDIA_STATE_LOCAL_HOLD reads "Hold" and
     * MEDIA_STATE_REMOTE_HOLD reads "Held".
     */
    public final String label;

    MediaState(String label) {
        this.label = label;
    }
}
