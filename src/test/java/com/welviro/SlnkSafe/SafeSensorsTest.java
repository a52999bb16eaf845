/*
 * Feeds synthetic accelerometer events into a started SlnkSafeService and checks the warning
 * screen and alert broadcast that follow. The settings shrink the no-movement, running and tilt
 * windows to 3 s and the countdown to 2 s. feed advances a shared nanosecond clock in 200 ms
 * steps, so consecutive calls continue one timeline.
 */
package com.welviro.SlnkSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import app.phone.SafetyLevel;
import preferenceui.PreferenceHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Accelerometer readings drive a started SlnkSafeService from monitoring into warning. */
@RunWith(RobolectricTestRunner.class)
public class SafeSensorsTest {
    private static final float G = SensorManager.GRAVITY_EARTH;
    /**
     * Readings are in m/s². STILL is gravity alone on the y axis, and the walk readings swing 3
     * either side of it.
     */
    private static final float[] STILL = {0, G, 0};
    private static final float[] WALK_UP = {0, G + 3, 0};
    private static final float[] WALK_DOWN = {0, G - 3, 0};

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensorManager;
    private Sensor accelerometer;
    private ServiceController<SlnkSafeService> service;
    /**
     * Sensor timestamp in nanoseconds, shared by all feed calls so that time only moves forward.
     */
    private long ns;

    @Before
    public void startService() {
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.putBoolean("safe_enabled", true);
        prefs.putInt("safe_warning_countdown", 2);
        prefs.putInt("safe_no_movement_time", 3);
        prefs.putInt("safe_running_time", 3);
        prefs.putInt("safe_tilt_time", 3);
        sensorManager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensorManager.addSensor(accelerometer);
        service = Robolectric.buildService(SlnkSafeService.class,
                new Intent("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a reading every 200 ms of sensor time for the given seconds, cycling through readings. */
    private void feed(double seconds, float[]... readings) {
        // Both ends are inclusive. Starting from 0, feed(3, …) sends readings at 0, 0.2 … 3.0 s,
        // which is sixteen events, and leaves ns at 3.2 s; feed(0, …) sends exactly one.
        long end = ns + (long) (seconds * 1e9);
        for (int i = 0; ns <= end; i++, ns += 200_000_000L) {
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(readings[i % readings.length].clone()).setTimestamp(ns).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAlertType() {
        String type = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("welviro.intent.action.SAFE_ALARM".equals(sent.getAction())) {
                type = sent.getStringExtra("welviro.intent.extra.SAFE_ALERT_TYPE");
            }
        }
        return type;
    }

    /**
     * Expects exactly one started screen: the unlocked alert with param1 1 for a warning and
     * param2 as the alarm id, with a warning as the latest alert type.
     */
    private void assertWarning(int alarmId) {
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(SlnkSafeAlertActivityUnlocked.class.getName(), screen.getComponent().getClassName());
        assertEquals(1, screen.getIntExtra("param1", -1));
        assertEquals(alarmId, screen.getIntExtra("param2", -1));
        assertEquals(SafetyLevel.SAFE_WARNING.getLabel(), lastAlertType());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noMovementWarnsAndTheCountdownEndGivesTheAlarm() {
        feed(3, STILL);
        assertWarning(1);
        // With a 2 s countdown, two more seconds turn the warning into the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SafetyLevel.SAFE_ALARM.getLabel(), lastAlertType());
    }

    @Test
    public void runningWarnsAndAfterCancelTiltWarns() {
        // A 12-above-gravity spike alternating with a 3-below reading counts as running, id 16.
        // After cancel, the x-axis swings with gravity sideways count as tilt, id 256.
        feed(3, new float[] {0, G + 12, 0}, WALK_DOWN);
        assertWarning(16);
        service.get().cancelAlarmByUser();
        shadowOf(app).clearNextStartedActivities();
        feed(3, new float[] {G + 3, 0, 0}, new float[] {G - 3, 0, 0});
        assertWarning(256);
    }

    @Test
    public void eachEpisodeIsPostedOnceUntilItClearsOrRestarts() {
        feed(3, STILL);
        assertWarning(1);
        // Ten more seconds of stillness do not repeat the warning for the same episode.
        feed(10, STILL);
        assertNull(shadowOf(app).getNextStartedActivity());
        // One movement reading ends the episode, so the next 3 s of stillness warns again; so does
        // a user cancel.
        feed(0, WALK_UP);
        feed(3, STILL);
        assertWarning(1);
        service.get().cancelAlarmByUser();
        shadowOf(app).clearNextStartedActivities();
        feed(3, STILL);
        assertWarning(1);
    }

    @Test
    public void readingsInsideTheThresholdsRaiseNothing() {
        float[] bump = {0, G + 12, 0};
        // A 40 degree lean from vertical must not count as tilt, whereas gravity lying fully on x
        // does.
        float lean = (float) Math.toRadians(40);
        float[] leanUp = {(G + 3) * (float) Math.sin(lean), (G + 3) * (float) Math.cos(lean), 0};
        float[] leanDown = {(G - 3) * (float) Math.sin(lean), (G - 3) * (float) Math.cos(lean), 0};
        // 2.8 s of stillness stays just under the 3 s window, and the following movement reading
        // resets it.
        feed(2.8, STILL);
        feed(0, WALK_UP);
        feed(2.8, new float[] {G + 3, 0, 0}, new float[] {G - 3, 0, 0});
        feed(0.2, WALK_UP);
        // A single bump among walking readings must not be taken as running.
        feed(5, bump, WALK_UP, WALK_DOWN, WALK_UP, WALK_DOWN, WALK_UP);
        feed(5, leanUp, leanDown);
        // A no-movement time of 0, delivered through UPDATE_SETTINGS, turns that check off, so 30
        // s of stillness raises nothing.
        PreferenceHelper.getInstance(app).putInt("safe_no_movement_time", 0);
        service.get().onStartCommand(new Intent("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS"), 0, 2);
        feed(30, STILL);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
