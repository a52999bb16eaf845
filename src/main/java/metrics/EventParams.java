/*
 * Collects string pairs in a LinkedHashMap, so toString lists them in insertion order; putting a
 * key again replaces its value but keeps its first position.
 */
package metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of one analytics event, in the order they were put.
 */
public class EventParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        this.params.put(key, value);
    }

    @Override
    public String toString() {
        return this.params.toString();
    }
}
