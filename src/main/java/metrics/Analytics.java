/*
 * Exposes one shared instance whose log writes a single info line with the event type, the params'
 * map text and the caller's package name.
 */
package metrics;

import android.content.Context;

import app.phone.LogUtil;

import java.lang.invoke.MethodHandles;

/**
 * Analytics client: records each event in the log (no analytics service is reachable here).
 */
public class Analytics {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    public static final Analytics instance = new Analytics();

    private Analytics() {
    }

    public void log(MetricType type, EventParams params, Context context) {
        // context must not be null, since its package name is read for every event.
        LogUtil.logInfo("SlnkSafe", TAG, "log", type + " " + params + " from " + context.getPackageName());
    }
}
