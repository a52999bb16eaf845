/*
 * Turns accelerometer readings into three timed man-down conditions. AccelSettings fills the times
 * and thresholds, AccelEnable resets the detectors and registers for events, and each
 * onSensorChanged computes the deviation from gravity and the lean of the y axis, then feeds one
 * boolean per condition to its Detector. A Detector starts timing when its condition first holds
 * and broadcasts its event once the condition has held for its seconds. It resets whenever the
 * condition drops, so the next episode can post again.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.phone.LogUtil;

import java.lang.invoke.MethodHandles;

/**
 * Man-down detection on the platform accelerometer: no movement, running and not vertical, each
 * posted once per episode to SlnkSafeService as the local ACTION_EVENT_CHANGE broadcast.
 * Time comes from the sensor events' timestamps. A time of 0 turns its detector off.
 * Sensitivity s (1..10) maps to its threshold thus, with d = | |a| - g | in m/s2:
 * no movement holds while d <= 0.1 * s; running holds while a reading with d >= 1.5 * (11 - s)
 * came less than a second ago; not vertical holds while the device's y axis leans more than the
 * tilt angle (degrees) from up.
 */
public class NativeSafeSensors implements SensorEventListener {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final long SECOND_NS = 1_000_000_000L;

    /**
     * Detector times are 0 until AccelSettings runs, so every detector stays off before that.
     */
    private final Detector noMovement = new Detector(SlnkSafeConstants.eventId.EVENT_ALARM_NO_MOVE);
    private final Detector running = new Detector(SlnkSafeConstants.eventId.EVENT_ALARM_RUNNING);
    private final Detector tilt = new Detector(SlnkSafeConstants.eventId.EVENT_ALARM_NOT_VERTICAL);
    private int noMovementSensitivity;
    private int runningSensitivity;
    private int tiltAngle;
    /**
     * Sensor time of the last strong reading, or -1 when none has been seen since the last
     * restart.
     */
    private long lastStrongNs = -1;
    private boolean listening = false;

    public void AccelSettings(int noMovementTime, int noMovementSensitivity, int runningTime, int runningSensitivity, int tiltTime, int tiltAngle) {
        LogUtil.logDebug("SlnkSafe", TAG, "AccelSettings", "noMove:" + noMovementTime + "/" + noMovementSensitivity + " running:" + runningTime + "/" + runningSensitivity + " tilt:" + tiltTime + "/" + tiltAngle);
        this.noMovement.seconds = noMovementTime;
        this.noMovementSensitivity = noMovementSensitivity;
        this.running.seconds = runningTime;
        this.runningSensitivity = runningSensitivity;
        this.tilt.seconds = tiltTime;
        this.tiltAngle = tiltAngle;
    }

    public void AccelEnable() {
        if (this.listening) {
            return;
        }
        // Restarting first keeps timings from a previous listening period out of the new one.
        AccelRestart();
        SensorManager sm = sensorManager();
        // listening stays false if registration fails, so a later AccelEnable tries again.
        this.listening = sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.logDebug("SlnkSafe", TAG, "AccelEnable", "listening:" + this.listening);
    }

    public void AccelDisable() {
        if (this.listening) {
            sensorManager().unregisterListener(this);
            this.listening = false;
        }
    }

    public void AccelRestart() {
        this.noMovement.reset();
        this.running.reset();
        this.tilt.reset();
        this.lastStrongNs = -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        long ts = event.timestamp;
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        double dynamic = Math.abs(magnitude - SensorManager.GRAVITY_EARTH);
        // With running sensitivity 5 the threshold is 1.5 * 6 = 9 m/s2; sensitivity 10 lowers it
        // to 1.5.
        if (dynamic >= 1.5 * (11 - this.runningSensitivity)) {
            this.lastStrongNs = ts;
        }
        // acos of y over |a| is the angle between the y axis and the measured acceleration: y
        // equal to |a| gives 0 degrees. The clamp keeps rounding from pushing the ratio past 1
        // into NaN; a zero magnitude still gives NaN, which compares false, so tilt resets.
        double leanDegrees = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, y / magnitude))));
        this.noMovement.update(dynamic <= 0.1 * this.noMovementSensitivity, ts);
        // The strong reading is recorded above before this check, so it counts for itself; running
        // lasts while strong readings come less than a second apart.
        this.running.update(this.lastStrongNs >= 0 && ts - this.lastStrongNs < SECOND_NS, ts);
        this.tilt.update(leanDegrees > this.tiltAngle, ts);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static SensorManager sensorManager() {
        return (SensorManager) SAFE.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Times one condition and posts its event once per episode. */
    private static final class Detector {
        private final SlnkSafeConstants.eventId event;
        private int seconds;
        private long startNs = -1;
        private boolean posted = false;

        private Detector(SlnkSafeConstants.eventId event) {
            this.event = event;
        }

        private void update(boolean holds, long ts) {
            // A zero or negative time and a dropped condition both clear the episode, so the event
            // can post again later.
            if (!holds || this.seconds <= 0) {
                reset();
                return;
            }
            if (this.startNs < 0) {
                this.startNs = ts;
            }
            // seconds * SECOND_NS is computed in long; with seconds 30 and start t0, the event
            // posts at the first reading at or after t0 + 30 s, and only once until a reset.
            if (!this.posted && ts - this.startNs >= this.seconds * SECOND_NS) {
                this.posted = true;
                LogUtil.logInfo("SlnkSafe", TAG, "onSensorChanged", "detected " + this.event);
                LocalBroadcastManager.getInstance(SAFE.getAppContext()).sendBroadcast(
                        new Intent("com.welviro.slnksafe.SlnkSafeService.ACTION_EVENT_CHANGE").putExtra("updatedEventId", this.event));
            }
        }

        private void reset() {
            this.startNs = -1;
            this.posted = false;
        }
    }
}
