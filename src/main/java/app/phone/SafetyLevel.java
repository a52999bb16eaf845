/*
 * Three safety levels, each carrying a fixed display label that is read through getLabel.
 */
package app.phone;

/**
 * Safety levels with their display labels.
 */
public enum SafetyLevel {
    /**
     * None safety level.
     */
    SAFE_NONE("Monitor"),
    /**
     * Warning safety level.
     */
    SAFE_WARNING("Warning"),
    /**
     * Alarm safety level.
     */
    SAFE_ALARM("Alarm");

    /**
     * Private and final and set once by the constructor. For example, SAFE_NONE returns "Monitor".
     */
    private final String label;

    SafetyLevel(String label){
        this.label = label;
    }

    /**
     * Gets label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
