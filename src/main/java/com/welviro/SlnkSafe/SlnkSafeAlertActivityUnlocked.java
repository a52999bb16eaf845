/*
 * Displays one alert state at a time, taken first from the starting intent and then from the
 * service's onUiUpdate ticks, and closes itself when the type drops to 0. While an alert shows, a
 * home key monitor reopens the screen with the last state. The bound service supplies both the
 * tick callback and the cancel action, so both work only while the connection is up.
 */
package com.welviro.SlnkSafe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.welviro.slnksafe.R;

import app.phone.LogUtil;

import java.lang.invoke.MethodHandles;

/**
 * The Safe alert screen: shows a warning or alarm (extras param1 type, param2 alarm id bits,
 * param3 seconds), follows the service's ticks while bound, and cancels through the service.
 */
public class SlnkSafeAlertActivityUnlocked extends Activity implements SlnkSafeService.AlarmUiCallback, HomeKeyMonitor.HomeKeyListener {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private SlnkSafeService service;
    private HomeKeyMonitor homeKeyMonitor;
    /**
     * Tracks whether the monitor is registered, so register and unregister are never called twice
     * in a row.
     */
    private boolean homeKeyRegistered = false;
    private int alarmType;
    private int alarmId;
    private int seconds;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SlnkSafeAlertActivityUnlocked.this.service = ((SlnkSafeService.LocalBinder) binder).getService();
            // Registers this screen for onUiUpdate calls from the service.
            SlnkSafeAlertActivityUnlocked.this.service.setUiCallback(SlnkSafeAlertActivityUnlocked.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SlnkSafeAlertActivityUnlocked.this.service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_alert);
        findViewById(R.id.alert_cancel).setOnClickListener(v -> {
            // The button does nothing until the service has connected.
            if (this.service != null) {
                this.service.cancelAlarmByUser();
            }
        });
        this.homeKeyMonitor = new HomeKeyMonitor();
        this.homeKeyMonitor.init(this);
        // Flag 0 means the binding never creates the service; it connects only while the service
        // exists.
        bindService(new Intent(this, SlnkSafeService.class), this.connection, 0);
        showIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest alert.
        setIntent(intent);
        showIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Home monitoring stops and the callback is cleared before unbinding, so the service no
        // longer calls into a destroyed screen.
        setHomeKeyMonitoring(false);
        if (this.service != null) {
            this.service.clearUiCallback();
            this.service = null;
        }
        unbindService(this.connection);
        super.onDestroy();
    }

    @Override
    public void onUiUpdate(int alarmType, int alarmId, int seconds) {
        show(alarmType, alarmId, seconds);
    }

    @Override
    public void onHomeKeyPressed() {
        LogUtil.logDebug("SlnkSafe", TAG, "onHomeKeyPressed", "bringing the alert screen back");
        startActivity(new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("param1", this.alarmType).putExtra("param2", this.alarmId).putExtra("param3", this.seconds));
    }

    private void showIntent(Intent intent) {
        // A missing extra reads as 0, so an intent without param1 closes the screen.
        show(intent.getIntExtra("param1", 0), intent.getIntExtra("param2", 0), intent.getIntExtra("param3", 0));
    }

    private void show(int alarmType, int alarmId, int seconds) {
        this.alarmType = alarmType;
        this.alarmId = alarmId;
        this.seconds = seconds;
        // Type 0 means no alert: monitoring stops and the screen closes. Type 1 is a warning and
        // any other non-zero type an alarm; type 2, id 0x1000 and 30 seconds show the alarm text
        // with the panic reason and 30.
        if (alarmType == 0) {
            setHomeKeyMonitoring(false);
            finish();
            return;
        }
        setHomeKeyMonitoring(true);
        boolean warning = alarmType == 1;
        ((TextView) findViewById(R.id.alert_state)).setText(warning ? R.string.alert_state_warning : R.string.alert_state_alarm);
        ((TextView) findViewById(R.id.alert_reasons)).setText(SafeNotifier.reasons(getResources(), alarmId));
        ((TextView) findViewById(R.id.alert_seconds)).setText(getString(warning ? R.string.alert_seconds_warning : R.string.alert_seconds_alarm, seconds));
    }

    private void setHomeKeyMonitoring(boolean on) {
        if (on != this.homeKeyRegistered) {
            if (on) {
                this.homeKeyMonitor.register();
            } else {
                this.homeKeyMonitor.unregister();
            }
            this.homeKeyRegistered = on;
        }
    }
}
