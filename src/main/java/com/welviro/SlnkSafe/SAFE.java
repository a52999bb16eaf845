/*
 * Saves the application context in a static field in onCreate; getAppContext returns null until
 * that has run.
 */
package com.welviro.SlnkSafe;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the no-argument singletons and HomeKeyMonitor.
 */
public class SAFE extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
