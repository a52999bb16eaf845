/*
 * Lists the event kinds Analytics.log takes, currently only one.
 */
package metrics;

/**
 * Kinds of analytics events.
 */
public enum MetricType {
    DEVICE_METRICS
}
