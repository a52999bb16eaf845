/*
 * Runs a foreground service that drives a safety state machine: sensor alarms, panic-key presses,
 * charger changes, snooze, remote cancel and settings updates all arrive as event ids, and
 * handleEvent routes them to the handler for the current MonitorState (startup, monitor, warning,
 * alarm, snooze). Entering a warning starts a one-second tick that counts down and escalates to an
 * alarm at zero. An alarm counts seconds upward, can schedule an emergency call on a Timer thread,
 * and plays the alarm tone. The alarm type (0 none, 1 warning, 2 alarm), an OR-ed alarm id and the
 * countdown are fields shared by the tick, the UI callback or alert activity, AlarmBroadcaster and
 * SafeNotifier. onCreate must run first: it builds the sensors, wake lock and handlers, registers
 * receivers and checks whether any monitoring is enabled, stopping the service if none is;
 * onDestroy undoes each registration.
 */
package com.welviro.SlnkSafe;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.slnksafe.R;

import app.phone.LogUtil;
import app.phone.PhoneProviderContract;

import config.SafeConfiguration;
import config.SafeSettings;

import ima.ImaUtil;

import identity.MdaIdentity;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import metrics.Analytics;
import metrics.EventParams;
import metrics.MetricType;

public class SlnkSafeService extends Service {
    /**
     * Resolves to the simple name of the enclosing class and is passed as the tag to every LogUtil
     * call in this class.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Only the doState handlers and startMonitoring assign this. It leaves STARTUP on the first
     * refreshSafeState that finds sensor or panic monitoring enabled.
     */
    private MonitorState safeState = MonitorState.STATE_STARTUP;
    /**
     * Written by batteryReceiver and reset to true in onCreate until the first battery broadcast
     * arrives. The accelerometer is started, or restarted after a cancel or snooze, only while
     * this is true.
     */
    public static boolean onBattery = true;
    /**
     * Read live at each decision, so snooze, countdown and emergency-call values take effect at
     * once. Tones are re-read only by loadSafeSettings.
     */
    SafeSettings settings;
    /**
     * Static, but replaced in every onCreate. All accelerometer enable, disable, restart and
     * threshold calls go through it.
     */
    private static NativeSafeSensors sensors = null;
    /**
     * Static and created in onCreate after refreshSafeState has run. The state handlers, which use
     * it, only run later from events.
     */
    private static AlarmBroadcaster alertNotifier = null;
    /**
     * In a warning this counts down from the configured warning countdown. In an alarm it counts
     * up from 0 as elapsed seconds.
     */
    private int countdownSeconds = 0;
    private int currentAlarmType = 0;
    /**
     * Bitmask of trigger ids, for example 16 for running and 1 for no movement, giving 17
     * together. Entering a warning replaces it, updates OR into it, and exit resets it to 0.
     */
    private int currentAlarmId = 0;
    /**
     * Partial wake lock, held exactly while the accelerometer is enabled through
     * startAccelerometer and stopAccelerometer.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * The last applied tone URIs. loadSafeSettings compares settings against them and rebuilds a
     * player only on a change; null means the tone is disabled.
     */
    private String warningToneUri = null;
    private String alarmToneUri = null;
    private WebApiUpdateReceiver webApiReceiver;
    private PanicButtonReceiver panicButtonReceiver;
    /**
     * Either player may be null when its tone is disabled, so every play or stop call checks for
     * null first.
     */
    private TonePlayer alarmTonePlayer = null;
    private TonePlayer warningTonePlayer = null;
    private Context context;
    private NotificationHelper notificationHelper;
    private Handler mainHandler;
    /**
     * Double-press detection state: the number of short presses in the current window and the time
     * in milliseconds the window opened. Both are reset to 0 after a second press.
     */
    private static int panicShortPressCount = 0;
    private static long panicShortPressStartMs = 0;

    /**
     * Returned from onBind so that in-process clients can reach this instance through getService.
     */
    private final IBinder binder = new SlnkSafeService.LocalBinder();
    /**
     * Non-null while an emergency call is pending. It is cleared by cancelEmergencyCall, or by the
     * task itself when it fires.
     */
    private Timer emergencyCallTimer = null;
    /**
     * Seconds left in snooze, written on every snooze tick. It is public and static so it can be
     * read without a service reference.
     */
    public static int snoozeSecondsLeft = 0;
    /**
     * Copied from settings in loadSafeSettings. When true, panic alarms play no tone and the
     * emergency call is scheduled with zero delay.
     */
    private static boolean suppressAlarmTone = false;
    /**
     * A separate handler, so removing panicGuideRunnable cannot disturb the warning tick posted on
     * mainHandler.
     */
    private Handler panicHandler;
    private SnoozeCountdownTimer snoozeTimer;
    /**
     * Set by a bound UI. While it is null, every updateUI launches an alert activity instead.
     */
    private AlarmUiCallback uiCallback;
    /**
     * Kept so that onUncaughtError can pass errors on to it and onDestroy can put it back.
     */
    private Thread.UncaughtExceptionHandler previousErrorHandler;

    /**
     * Receives events sent by local broadcast from other components. Panic events must pass the
     * panic-mode check first; any other event goes straight into the state machine, and a missing
     * event is ignored.
     */
    private BroadcastReceiver eventChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or non-matching extra gives null, which the check below skips.
            SlnkSafeConstants.eventId event = (SlnkSafeConstants.eventId) intent.getSerializableExtra("updatedEventId");
            LogUtil.logDebug("SlnkSafe", TAG, "mEventChangeReceiver.onReceive", "event: " + event);

            if (event != null) {
                // EVENT_ALARM_PANIC_GUIDE always gets false from shouldHandlePanic, so it only
                // shows guide text and never reaches handleEvent.
                if (event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED || event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED || event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE) {
                    if (shouldHandlePanic(event)) {
                        handleEvent(event);
                    }
                } else {
                    handleEvent(event);
                }
            }
        }
    };

    /**
     * Posted one second after the first short press of a window and removed if a second press
     * completes a double press in time. If it runs, it shows the guide text for the current panic
     * mode, and its result is discarded.
     */
    private Runnable panicGuideRunnable = new Runnable() {
        public void run() {
            shouldHandlePanic(SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE);
        }
    };

    /**
     * Reposts itself every second on mainHandler while a warning or alarm is active. With a type
     * of 0 nothing is reposted, so the chain ends. Example: a countdown of 3 ticks to 2 and then
     * 1, updating the UI each time; the third tick reaches 0 and fires the warning timeout about
     * three seconds after the warning began.
     */
    private Runnable warningTickRunnable = new Runnable() {
        public void run() {
            if (currentAlarmType == 1) {
                // The guard keeps a configured countdown of 0 at 0, so the timeout fires on the
                // first tick, one second after the warning.
                if (countdownSeconds > 0) {
                    --countdownSeconds;
                }

                // At zero the tick is not reposted. The timeout handler then enters the alarm,
                // which starts a fresh upward chain.
                if (countdownSeconds == 0) {
                    handleEvent(SlnkSafeConstants.eventId.EVENT_UI_WARNING_TIMEOUT);
                } else {
                    updateUI();
                    postWarningTick();
                }
            } else if (currentAlarmType == 2) {
                // An alarm has no end count; the chain runs until cancelWarningTick or an exit
                // resets the type.
                ++countdownSeconds;
                updateUI();
                postWarningTick();
            }

        }
    };

    /**
     * Returns true when sensor monitoring or panic handling is enabled, and moves the state to
     * MONITOR in either case. If neither is enabled, the state is left unchanged and the caller
     * stops the service.
     */
    private boolean startMonitoring() {
        boolean monitoringStarted = false;
        if (this.hasActiveSensors()) {
            monitoringStarted = true;
            // On a charger the accelerometer stays off, but its thresholds are still set below so
            // that a later enable uses the current values.
            if (onBattery) {
                this.startAccelerometer();
            }

            this.safeState = MonitorState.STATE_MONITOR;
            this.sensors.AccelSettings(this.settings
                    .getNoMovementTime(), this.settings.getNoMovementSensitivity(), this.settings.getRunningTime(), this.settings
                    .getRunningSensitivity(), this.settings.getTiltTime(), this.settings.getTiltAngle());
        }

        if (this.isPanicEnabled()) {
            monitoringStarted = true;
            this.safeState = MonitorState.STATE_MONITOR;
        }

        return monitoringStarted;
    }

    /**
     * Counts a double press when two short presses fall within 1000 ms. Example: a press at t=5000
     * with the window start at 0 opens a window (5000 minus 0 exceeds 1000), posts the guide for
     * t=6000 and sets the count to 1. A press at t=5400 makes the count 2, and because 400 is
     * under 1000 it removes the guide and raises the double-press event. A second press at t=6200
     * instead opens a new window, and the first guide has already run.
     */
    private void handlePanicShortPress() {
        LogUtil.logDebug("SlnkSafe", TAG, "panicAndroidShortPressHandlerButton", "PANIC SHORT KEY WAS PRESSED  cnt:" + panicShortPressCount + " mKeyPanicShortPressStartMs:" + panicShortPressStartMs);
        long now = System.currentTimeMillis();
        long shortPressDelay = now - panicShortPressStartMs;
        // A gap of over 1000 ms since the window opened starts a new window. This always holds
        // after a reset, since the start is then 0.
        if (shortPressDelay > 1000) {
            this.panicHandler.postDelayed(this.panicGuideRunnable, 1000);
            panicShortPressCount = 0;
            panicShortPressStartMs = now;
        }

        ++panicShortPressCount;
        if (panicShortPressCount == 2) {
            if (now - panicShortPressStartMs < 1000) {
                this.panicHandler.removeCallbacks(this.panicGuideRunnable);
                SlnkSafeConstants.eventId event = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED;
                if (this.shouldHandlePanic(event)) {
                    this.handleEvent(event);
                }
            }

            // Reset after every second press, so a third press always opens a fresh window.
            panicShortPressCount = 0;
            panicShortPressStartMs = 0;
        }

    }

    /**
     * Started from a service context, so FLAG_ACTIVITY_NEW_TASK is required. The help text goes in
     * the standard EXTRA_TEXT extra.
     */
    private void showPanicGuide(String helpTxt) {
        Intent guideIntent = new Intent(this, SlnkSafePanicGuideActivity.class);
        guideIntent.putExtra("android.intent.extra.TEXT", helpTxt);
        guideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(guideIntent);
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.logVerbose("SlnkSafe", TAG, "onCreate", "");
        this.context = this;
        // Assumes battery power until the battery broadcast says otherwise.
        onBattery = true;
        // Registered first so that events sent by other components during startup are not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.eventChangeReceiver, new IntentFilter("com.welviro.slnksafe.SlnkSafeService.ACTION_EVENT_CHANGE"));

        this.previousErrorHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains onto the previous default handler, so this service stops before existing crash
        // handling runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            this.onUncaughtError(thread, throwable);
        });
        this.notificationHelper = new NotificationHelper(this.context);
        // The notification id here is the one cancelled in onDestroy, and the two must stay equal.
        this.startForeground(1474615, this.notificationHelper.buildNotification(this.getResources().getString(R.string.app_name), "slnk_sip_status_channel", R.drawable.ic_launcher).build());
        // Settings and sensors must exist before refreshSafeState, because startMonitoring reads
        // the first and configures the second. refreshSafeState may call stopSelf, but the rest of
        // onCreate still runs.
        this.settings = SafeSettings.getInstance();
        this.sensors = new NativeSafeSensors();
        this.wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlnkSafe:SlnkSafeLock");

        this.refreshSafeState();
        alertNotifier = new AlarmBroadcaster(new ServiceCallbackAdapter(this), this.context);

        // A Handler built with no looper binds to the calling thread's looper, which here is the
        // main thread. The warning tick and the panic guide therefore run on the main thread.
        this.mainHandler = new Handler();
        this.panicHandler = new Handler();
        // BATTERY_CHANGED is a sticky broadcast, so registering delivers the current charger state
        // at once and fires a charger event into the state machine.
        this.registerBatteryReceiver();
        this.panicButtonReceiver = new PanicButtonReceiver();
        IntentFilter filter = new IntentFilter("com.apollo.intent.action.PANIC_BUTTON");
        this.registerReceiver(this.panicButtonReceiver, filter);
        this.webApiReceiver = new WebApiUpdateReceiver();
        IntentFilter webApiFilter = new IntentFilter("com.welviro.intent.action.WEB_API_UPDATE");
        // Only senders holding the named permission can deliver the remote update broadcast.
        this.registerReceiver(this.webApiReceiver, webApiFilter, "welviro.permission.THIRD_PARTY_APP_UPDATE", new Handler());
        Context ctx = this.getApplicationContext();
        // The identity service connection is made only when ImaUtil reports IMA as installed.
        if (ImaUtil.isInstalled(ctx)) {
            LogUtil.logInfo("SlnkSafe", TAG, "onCreate", "IMA is installed, initiating connection to MdaIdentityService");
            MdaIdentity.getInstance(ctx).connect();
        } else {
            LogUtil.logInfo("SlnkSafe", TAG, "onCreate", "IMA is not installed, skipping connection to MdaIdentityService");
        }

    }

    /**
     * Disables sensing and releases the wake lock. The isHeld check keeps repeated calls from
     * releasing a lock that is not held.
     */
    private void stopAccelerometer() {
        this.sensors.AccelDisable();
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

    }

    /**
     * The isHeld check matters because wake locks are reference counted by default. Acquiring
     * twice would need two releases, and stopAccelerometer releases only once.
     */
    private void startAccelerometer() {
        this.sensors.AccelEnable();
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }

    }

    /**
     * True only when monitoring is switched on and at least one detector time is positive. For
     * example, enabled with all three times at 0 gives false, so the accelerometer is never
     * started.
     */
    private boolean hasActiveSensors() {
        return this.settings.isSensorMonitoringEnabled() && (this.settings.getNoMovementTime() > 0 || this.settings
                .getRunningTime() > 0 || this.settings.getTiltTime() > 0);
    }

    private void registerBatteryReceiver() {
        IntentFilter batteryFilters = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        this.context.registerReceiver(this.batteryReceiver, batteryFilters);
    }

    /**
     * Undoes onCreate in reverse concerns: receivers, sensors, notification, pending tick, snooze
     * and call timers, crash handler, players, then the local receiver. The nulled receiver fields
     * stop a second unregister.
     */
    public void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug("SlnkSafe", TAG, "onDestroy", "");
        this.unregisterReceiver(this.batteryReceiver);
        this.stopAccelerometer();
        if (this.panicButtonReceiver != null) {
            this.unregisterReceiver(this.panicButtonReceiver);
            this.panicButtonReceiver = null;
        }

        if (this.webApiReceiver != null) {
            this.unregisterReceiver(this.webApiReceiver);
            this.webApiReceiver = null;
        }

        LogUtil.logDebug("SlnkSafe", TAG, "onDestroy", "canceling Safe notification");
        this.notificationHelper.cancelNotification(1474615);
        this.cancelWarningTick();
        this.stopSnoozeTimer();
        this.cancelEmergencyCall();
        Thread.setDefaultUncaughtExceptionHandler(this.previousErrorHandler);
        this.releasePlayer(this.alarmTonePlayer);
        this.releasePlayer(this.warningTonePlayer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.eventChangeReceiver);
        LogUtil.logDebug("SlnkSafe", TAG, "onDestroy", "onDestroy finished");
    }

    /**
     * Null-safe, but it leaves the caller's field set; callers that drop a player assign null
     * themselves.
     */
    private void releasePlayer(TonePlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }

    }

    /**
     * Pushes the current type, id and seconds to the bound UI, if one is set.
     */
    private void notifyUiCallback() {
        if (this.uiCallback != null) {
            this.uiCallback.onUiUpdate(this.currentAlarmType, this.currentAlarmId, this.countdownSeconds);
        }

    }

    /**
     * Converts the configured snooze seconds to milliseconds with one-second ticks. For example,
     * 300 gives 300000 ms and about 300 ticks. Every call creates a new timer and replaces the
     * stored reference.
     */
    private void startSnoozeTimer() {
        int duration = this.settings.getSnoozeTimeout();
        this.snoozeTimer = new SnoozeCountdownTimer(duration * 1000, 1000);
        LogUtil.logDebug("SlnkSafe", TAG, "startSnoozeTimer", "Starting countdowntimer for snooze timeout: " + duration);
        this.snoozeTimer.start();
    }

    private void stopSnoozeTimer() {
        if (this.snoozeTimer != null) {
            LogUtil.logDebug("SlnkSafe", TAG, "stopSnoozeTimer", "Canceling countdowntimer");
            this.snoozeTimer.cancel();
        }

    }

    /**
     * Always returns START_STICKY, so the system may restart the service with a null intent, which
     * is treated as a startup. EVENT_STARTUP acts only in STATE_STARTUP; onCreate's
     * refreshSafeState usually leaves that state first, so other states just log it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            LogUtil.logDebug("SlnkSafe", TAG, "onStartCommand", "intent is null");
            this.handleEvent(SlnkSafeConstants.eventId.EVENT_STARTUP);
            return START_STICKY;
        } else {
            String action = intent.getAction();
            if (action == null) {
                LogUtil.logWarning("SlnkSafe", TAG, "onStartCommand", "action is null");
                return START_STICKY;
            } else {
                LogUtil.logDebug("SlnkSafe", TAG, "onStartCommand", "got action:" + action);
                if (action.equals("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE")) {
                    this.handleEvent(SlnkSafeConstants.eventId.EVENT_STARTUP);
                } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS")) {
                    this.handleEvent(SlnkSafeConstants.eventId.EVENT_UPDATE_SETTINGS);
                } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.SNOOZE_CLICK")) {
                    this.handleEvent(SlnkSafeConstants.eventId.EVENT_SNOOZE_ACTIVATED);
                } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED")) {
                    SlnkSafeConstants.eventId event = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED;
                    if (this.shouldHandlePanic(event)) {
                        this.handleEvent(event);
                    }
                } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED")) {
                    this.handlePanicShortPress();
                } else if (!action.equals("com.welviro.slnksafe.SlnkSafeService")) {
                    LogUtil.logError("SlnkSafe", TAG, "onStartCommand", "Unsupported action:" + action);
                }

                return START_STICKY;
            }
        }
    }

    /**
     * Fires on every battery change, including level changes, so charger events repeat. The
     * handlers tolerate this through the wake lock isHeld checks. AC and USB count as the charger
     * and 0 as battery. Other plugged values, such as wireless or the -1 default for a missing
     * extra, are only logged and leave onBattery unchanged.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                LogUtil.logDebug("SlnkSafe", TAG, "batteryChangedReceiver", "on AC power");
                onBattery = false;
                SlnkSafeService.this.handleEvent(SlnkSafeConstants.eventId.EVENT_IN_CHARGER);
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                LogUtil.logDebug("SlnkSafe", TAG, "batteryChangedReceiver", "on USB power");
                onBattery = false;
                SlnkSafeService.this.handleEvent(SlnkSafeConstants.eventId.EVENT_IN_CHARGER);
            } else if (plugged == 0) {
                LogUtil.logDebug("SlnkSafe", TAG, "batteryChangedReceiver", "on battery power");
                onBattery = true;
                SlnkSafeService.this.handleEvent(SlnkSafeConstants.eventId.EVENT_OUT_CHARGER);
            } else {
                LogUtil.logError("SlnkSafe", TAG, "batteryChangedReceiver", "unknown battery power status");
            }

        }
    };

    /**
     * Reloads tones, then restarts monitoring with the current settings. When nothing is enabled,
     * the service stops itself instead of posting the normal notification.
     */
    private void refreshSafeState() {
        this.loadSafeSettings();
        if (this.startMonitoring()) {
            this.notifyState(NotifyLevel.NOTIFY_NORMAL);
        } else {
            this.stopServiceSelf();
        }

    }

    /**
     * The single place that updates type, id and countdown and broadcasts them. The alarmType
     * argument is stored first, so FC_UPDATE keeps whatever type the caller passes; callers pass
     * their own state's type. Example: in a warning with id 16, a no-movement update gives 16 OR
     * 1, which is 17. A later timeout entering the alarm with id 0 keeps 17.
     */
    private void updateAlarmState(FcEvent alarmEvent, int alarmType, int alarmId) {
        this.currentAlarmType = alarmType;
        switch (alarmEvent) {
            // The countdown restarts at 0 and a tick is posted to count upward. Callers must
            // ensure that no warning tick is still pending, or two chains would tick together.
            case FC_ENTER_ALARM:
                this.currentAlarmType = 2;
                this.countdownSeconds = 0;
                this.currentAlarmId = this.currentAlarmId | alarmId;
                this.postWarningTick();
                alertNotifier.sendAlarm(this.currentAlarmType, this.currentAlarmId);
                break;
            // Entering a warning replaces the id rather than OR-ing into it, so bits from an
            // earlier cancelled episode do not carry over.
            case FC_ENTER_WARNING:
                this.currentAlarmType = 1;
                this.countdownSeconds = this.settings.getWarningCountdown();
                this.currentAlarmId = alarmId;
                this.postWarningTick();
                alertNotifier.sendAlarm(this.currentAlarmType, this.currentAlarmId);
                break;
            // Cancelling the tick here stops a warning countdown or an alarm count-up before the
            // cleared state is broadcast.
            case FC_EXIT:
                this.currentAlarmType = 0;
                this.currentAlarmId = 0;
                this.cancelWarningTick();
                alertNotifier.sendAlarm(this.currentAlarmType, this.currentAlarmId);
                break;
            case FC_UPDATE:
                this.currentAlarmId = this.currentAlarmId | alarmId;
                // An update with no active warning or alarm changes the id but broadcasts nothing.
                if (this.currentAlarmType == 2 || this.currentAlarmType == 1) {
                    alertNotifier.sendAlarm(this.currentAlarmType, this.currentAlarmId);
                }
                break;
            default:
                LogUtil.logError("SlnkSafe", TAG, "updateUIAndSlnkXMLServer", "unsupported FC Event Id: " + alarmEvent);
        }

        // Runs for every event, including exit, so the UI also receives the cleared type 0.
        this.updateUI();

    }

    /**
     * Every transition happens inside the doState handlers, which may change safeState. The log
     * line after the switch therefore shows the resulting state.
     */
    private void handleEvent(final SlnkSafeConstants.eventId event) {
        LogUtil.logInfo("SlnkSafe", TAG, "SAFESM", "SAFE Event:" + event + " State:" + this.safeState);
        switch (this.safeState) {
            case STATE_STARTUP:
                this.doStateStartup(event);
                break;
            case STATE_MONITOR:
                this.doStateMonitor(event);
                break;
            case STATE_WARNING:
                this.doStateWarning(event);
                break;
            case STATE_ALARM:
                this.doStateAlarm(event);
                break;
            case STATE_SNOOZE:
                this.doStateSnooze(event);
                break;
            default:
                LogUtil.logError("SlnkSafe", TAG, "SAFESM", "Unknown mSafeState:" + this.safeState);
        }

        LogUtil.logInfo("SlnkSafe", TAG, "SAFESM", "Entered state: " + this.safeState);
    }

    /**
     * Without a bound callback, every call, including every one-second tick, starts the alert
     * activity again with fresh values.
     */
    private void updateUI() {
        if (this.uiCallback == null) {
            LogUtil.logDebug("SlnkSafe", TAG, "UINotifyAlarms", "updateUI: callback:NULL  mCurrentAlarmType:" + this.currentAlarmType + "  mCurrentAlarmId:" + this.currentAlarmId + "  numSeconds:" + this.countdownSeconds);
            this.showAlertActivity();
        } else {
            this.notifyUiCallback();
        }

    }

    /**
     * When IMA is installed and the device is in lock-task mode, the critical alert activity is
     * started through its builder, and launch errors are logged rather than thrown. Otherwise the
     * unlocked activity gets the type, id and seconds as param1, param2 and param3.
     */
    private void showAlertActivity() {
        Context ctx = this.getApplicationContext();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (ImaUtil.isInstalled(ctx) && am != null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            try {
                ImdaCriticalAlertActivity.start(this, new ImdaCriticalAlertActivity.AlertBuilder().setAlarmId(this.currentAlarmId).setAlarmType(this.currentAlarmType).setCountdown(this.countdownSeconds));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logError("SlnkSafe", TAG, "UINotifyAlarmsIntent", "Error launching alertUiActivity for updateUI! " + e.toString() + " " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            Intent i = new Intent(ctx, SlnkSafeAlertActivityUnlocked.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("param1", this.currentAlarmType).putExtra("param2", this.currentAlarmId).putExtra("param3", this.countdownSeconds);
            this.startActivity(i);
        }

    }

    /**
     * An alarm stays until cancelled or settings change. Further triggers only OR their bit into
     * the id, and leaving the charger leaves the accelerometer as it is.
     */
    private void doStateAlarm(SlnkSafeConstants.eventId event) {
        switch (event) {
            case EVENT_IN_CHARGER:
                this.stopAccelerometer();
                break;
            case EVENT_OUT_CHARGER:
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                this.updateAlarmState(FcEvent.FC_UPDATE, 2, 4096);
                break;
            case EVENT_ALARM_RUNNING:
                this.updateAlarmState(FcEvent.FC_UPDATE, 2, 16);
                break;
            case EVENT_ALARM_NO_MOVE:
                this.updateAlarmState(FcEvent.FC_UPDATE, 2, 1);
                break;
            case EVENT_ALARM_NOT_VERTICAL:
                this.updateAlarmState(FcEvent.FC_UPDATE, 2, 256);
                break;
            // The pending call is cancelled before exit, so no call fires after the alarm clears.
            // refreshSafeState then sets MONITOR again or stops the service.
            case EVENT_UPDATE_SETTINGS:
                this.cancelEmergencyCall();
                this.updateAlarmState(FcEvent.FC_EXIT, 0, 0);
                this.stopAccelerometer();
                if (this.alarmTonePlayer != null) {
                    this.alarmTonePlayer.stop();
                }

                this.refreshSafeState();
                break;
            case EVENT_UI_ALARM_USER_CANCEL:
                LogUtil.logVerbose("SlnkSafe", TAG, "doStateAlarm", "Alarm canceled");
                this.safeState = MonitorState.STATE_MONITOR;
                if (this.alarmTonePlayer != null) {
                    this.alarmTonePlayer.stop();
                }

                // Cancelled before exit and the notification, so a Timer task that has not started
                // yet cannot place the call.
                this.cancelEmergencyCall();
                this.updateAlarmState(FcEvent.FC_EXIT, 0, 0);
                // Restarts detection only if sensors are configured and the device is off the
                // charger.
                if (this.hasActiveSensors() && onBattery) {
                    this.sensors.AccelRestart();
                }

                // Runs after the exit, so the notifier receives alarm id 0.
                this.notifyState(NotifyLevel.NOTIFY_NORMAL);
                break;
            default:
                LogUtil.logError("SlnkSafe", TAG, "doStateAlarm", "unsupported event:" + event);
        }

    }

    /**
     * In normal monitoring, a sensor trigger opens a warning with its bit, tone and countdown. A
     * panic goes straight to an alarm, skipping the warning.
     */
    private void doStateMonitor(SlnkSafeConstants.eventId event) {
        switch (event) {
            case EVENT_IN_CHARGER:
                this.stopAccelerometer();
                this.notifyState(NotifyLevel.NOTIFY_CHARGING);
                return;
            case EVENT_OUT_CHARGER:
                if (this.hasActiveSensors()) {
                    this.startAccelerometer();
                }

                this.notifyState(NotifyLevel.NOTIFY_NORMAL);
                break;
            case EVENT_UPDATE_SETTINGS:
                this.stopAccelerometer();
                this.refreshSafeState();
                break;
            case EVENT_ALARM_RUNNING:
                this.updateAlarmState(FcEvent.FC_ENTER_WARNING, 1, 16);
                this.notifyState(NotifyLevel.NOTIFY_WARNING);
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_WARNING;
                break;
            case EVENT_ALARM_NO_MOVE:
                this.updateAlarmState(FcEvent.FC_ENTER_WARNING, 1, 1);
                this.notifyState(NotifyLevel.NOTIFY_WARNING);
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_WARNING;
                break;
            case EVENT_ALARM_NOT_VERTICAL:
                this.updateAlarmState(FcEvent.FC_ENTER_WARNING, 1, 256);
                this.notifyState(NotifyLevel.NOTIFY_WARNING);
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_WARNING;
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                this.updateAlarmState(FcEvent.FC_ENTER_ALARM, 2, 4096);
                this.notifyState(NotifyLevel.NOTIFY_ALARM);
                // Schedules only when emergency calls are enabled and the number is not excluded,
                // and the delay is 0 when the tone is suppressed.
                this.scheduleEmergencyCall();
                if (this.alarmTonePlayer != null && !suppressAlarmTone) {
                    this.alarmTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_ALARM;
                EventParams params = new EventParams();
                params.put("button_pressed", "ALARM");
                Analytics.instance.log(MetricType.DEVICE_METRICS, params, this.context);
                break;
            case EVENT_SNOOZE_ACTIVATED:
                // A snooze timeout of 0 or less disables snooze; the event is ignored and the
                // state stays MONITOR.
                if (this.settings.getSnoozeTimeout() > 0) {
                    this.stopAccelerometer();
                    this.startSnoozeTimer();
                    this.safeState = MonitorState.STATE_SNOOZE;
                }
                break;
            default:
                LogUtil.logError("SlnkSafe", TAG, "doStateMonitor", "unsupported event:" + event);
        }

    }

    /**
     * Sensor and charger events are not handled here and only reach the unsupported log, while the
     * accelerometer stays off. A second snooze press ends the snooze early, just as the timeout
     * does.
     */
    private void doStateSnooze(SlnkSafeConstants.eventId event) {
        switch (event) {
            case EVENT_UPDATE_SETTINGS:
                this.stopSnoozeTimer();
                this.stopAccelerometer();
                this.refreshSafeState();
                break;
            case EVENT_SNOOZE_ACTIVATED:
            case EVENT_USER_SNOOZE_TIMEOUT:
                this.stopSnoozeTimer();
                // After snooze the accelerometer restarts only on battery; on a charger it waits
                // for a later out-of-charger event.
                if (this.hasActiveSensors() && onBattery) {
                    this.startAccelerometer();
                }

                this.notifyState(NotifyLevel.NOTIFY_NORMAL);
                this.safeState = MonitorState.STATE_MONITOR;
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                this.stopSnoozeTimer();
                this.updateAlarmState(FcEvent.FC_ENTER_ALARM, 2, 4096);
                this.notifyState(NotifyLevel.NOTIFY_ALARM);
                this.scheduleEmergencyCall();
                if (this.alarmTonePlayer != null && !suppressAlarmTone) {
                    this.alarmTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_ALARM;
                break;
            default:
                LogUtil.logError("SlnkSafe", TAG, "doStateSnooze", "unsupported event:" + event);
        }

    }

    /**
     * Before monitoring starts, charger events are ignored because startMonitoring checks
     * onBattery itself. A startup or settings event first broadcasts the current type with id 0.
     */
    private void doStateStartup(SlnkSafeConstants.eventId event) {
        switch (event) {
            case EVENT_UPDATE_SETTINGS:
            case EVENT_STARTUP:
                alertNotifier.sendAlarm(this.currentAlarmType, 0);
                this.refreshSafeState();
                return;
            case EVENT_IN_CHARGER:
            case EVENT_OUT_CHARGER:
                return;
            default:
                LogUtil.logError("SlnkSafe", TAG, "doStateStartup", "doStateIdle unsupported event:" + event);
        }

    }

    /**
     * During the countdown, more triggers only add bits and leave the countdown unchanged. A
     * timeout or a panic escalates to an alarm.
     */
    private void doStateWarning(SlnkSafeConstants.eventId event) {
        switch (event) {
            case EVENT_IN_CHARGER:
                this.stopAccelerometer();
                break;
            case EVENT_OUT_CHARGER:
                if (this.hasActiveSensors()) {
                    this.startAccelerometer();
                }
                break;
            case EVENT_UI_WARNING_TIMEOUT:
                // An id of 0 keeps the bits gathered during the warning. The warning tick has
                // already stopped, because at zero it does not repost.
                this.updateAlarmState(FcEvent.FC_ENTER_ALARM, 2, 0);
                this.notifyState(NotifyLevel.NOTIFY_ALARM);
                this.scheduleEmergencyCall();
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.stop();
                }

                // Here the alarm tone plays only when no emergency call will be scheduled, which
                // is the exact negation of scheduleEmergencyCall's condition. The panic paths use
                // suppressAlarmTone instead.
                if (this.alarmTonePlayer != null && (!this.settings.isEmergencyCallEnabled() || SafeConfiguration.isExcluded(this.settings.getEmergencyNumber()))) {
                    this.alarmTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_ALARM;
                break;
            case EVENT_UI_ALARM_USER_CANCEL:
                LogUtil.logVerbose("SlnkSafe", TAG, "doStateWarning", "Warning canceled");
                this.safeState = MonitorState.STATE_MONITOR;
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.stop();
                }

                this.updateAlarmState(FcEvent.FC_EXIT, 0, 0);
                if (this.hasActiveSensors() && onBattery) {
                    this.sensors.AccelRestart();
                }

                this.notifyState(NotifyLevel.NOTIFY_NORMAL);
                break;
            // No emergency call can be pending in a warning, because calls are scheduled only on
            // entering an alarm, so there is none to cancel.
            case EVENT_UPDATE_SETTINGS:
                this.updateAlarmState(FcEvent.FC_EXIT, 0, 0);
                this.stopAccelerometer();
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.stop();
                }

                this.refreshSafeState();
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                // The warning countdown may still be pending. Without this cancel, the upward tick
                // posted by updateAlarmState would run beside it, giving two ticks per second.
                this.cancelWarningTick();
                if (this.warningTonePlayer != null) {
                    this.warningTonePlayer.stop();
                }

                this.updateAlarmState(FcEvent.FC_ENTER_ALARM, 2, 4096);
                this.notifyState(NotifyLevel.NOTIFY_ALARM);
                this.scheduleEmergencyCall();
                if (this.alarmTonePlayer != null && !suppressAlarmTone) {
                    this.alarmTonePlayer.play();
                }

                this.safeState = MonitorState.STATE_ALARM;
                break;
            case EVENT_ALARM_RUNNING:
                this.updateAlarmState(FcEvent.FC_UPDATE, 1, 16);
                this.notifyState(NotifyLevel.NOTIFY_WARNING);
                break;
            case EVENT_ALARM_NO_MOVE:
                this.updateAlarmState(FcEvent.FC_UPDATE, 1, 1);
                this.notifyState(NotifyLevel.NOTIFY_WARNING);
                break;
            case EVENT_ALARM_NOT_VERTICAL:
                this.updateAlarmState(FcEvent.FC_UPDATE, 1, 256);
                this.notifyState(NotifyLevel.NOTIFY_WARNING);
                break;
            default:
                LogUtil.logError("SlnkSafe", TAG, "doStateWarning", " unsupported event:" + event);
        }

    }

    /**
     * Rebuilds a tone player only when its URI differs from the last one applied, so an unchanged
     * tone keeps its current player. A disabled tone clears both the URI and the player, so
     * enabling the same tone again later compares against null and counts as changed.
     */
    private void loadSafeSettings() {
        boolean alarmToneChanged;
        boolean warnToneChanged;
        LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "Entry ");
        suppressAlarmTone = this.settings.isAlarmToneSuppressed();
        String targetTone = this.settings.getWarningTone();
        if (!this.settings.isToneDisabled(targetTone, RingtoneManager.TYPE_NOTIFICATION)) {
            // The target tone is dereferenced here, so any tone that isToneDisabled reports as
            // enabled must be non-null.
            warnToneChanged = !targetTone.equals(this.warningToneUri);
            LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "Current warning tone = " + this.warningToneUri + ", new warning tone = " + targetTone + ", warning tone changed = " + warnToneChanged);
            this.warningToneUri = warnToneChanged ? targetTone : this.warningToneUri;
        } else {
            this.warningToneUri = null;
            this.releasePlayer(this.warningTonePlayer);
            this.warningTonePlayer = null;
            warnToneChanged = false;
            LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mWarningTonePlayer cleared");
        }

        targetTone = this.settings.getAlarmTone();
        if (!this.settings.isToneDisabled(targetTone, RingtoneManager.TYPE_ALARM)) {
            alarmToneChanged = !targetTone.equals(this.alarmToneUri);
            LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "Current alarm tone = " + this.alarmToneUri + ", new alarm tone = " + targetTone + ", alarm tone changed = " + alarmToneChanged);
            this.alarmToneUri = alarmToneChanged ? targetTone : this.alarmToneUri;
        } else {
            this.alarmToneUri = null;
            this.releasePlayer(this.alarmTonePlayer);
            this.alarmTonePlayer = null;
            alarmToneChanged = false;
            LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mAlarmTonePlayer cleared");
        }

        String result;
        if (alarmToneChanged) {
            if (this.alarmTonePlayer == null) {
                LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mAlarmTonePlayer is null, mAlarmToneUri is non-null, creating new mAlarmTonePlayer");
            } else {
                this.releasePlayer(this.alarmTonePlayer);
                LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mAlarmTonePlayer is non-null, mAlarmToneUri is non-null, alarm tone changed, releasing old mAlarmTonePlayer, creating new mAlarmTonePlayer");
            }

            // The default URI for the ringtone type is passed as a second URI, alongside the
            // selected one.
            this.alarmTonePlayer = new TonePlayer(this.context, Uri.parse(this.alarmToneUri), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), true, true);
        }

        result = this.alarmTonePlayer == null ? "" : "non-";
        LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mAlarmTonePlayer is " + result + "null");
        if (warnToneChanged) {
            if (this.warningTonePlayer == null) {
                LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mWarningTonePlayer is null, mWarningToneUri is non-null, creating new mWarningTonePlayer");
            } else {
                this.releasePlayer(this.warningTonePlayer);
                LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mWarningTonePlayer is non-null, mWarningToneUri is non-null, warning tone changed, releasing old mWarningTonePlayer, creating new mWarningTonePlayer");
            }

            this.warningTonePlayer = new TonePlayer(this.context, Uri.parse(this.warningToneUri), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), true, false);
        }

        result = this.warningTonePlayer == null ? "" : "non-";
        LogUtil.logVerbose("SlnkSafe", TAG, "getUpdatedSafeSettings", "mWarningTonePlayer is " + result + "null");
    }

    /**
     * Returns true only when the press type matches the configured panic mode; PANIC_KEY_BOTH
     * accepts both. A mismatch shows help for the configured gesture. Example: with the mode set
     * to long press, a double press matches neither mode check and shows the long-press text. A
     * disabled mode always shows the disabled text, and the guide event always returns false.
     */
    private boolean shouldHandlePanic(SlnkSafeConstants.eventId event) {
        Resources res = this.context.getResources();
        if (this.settings.getPanicMode() == PanicMode.PANIC_DISABLED) {
            this.showPanicGuide(res.getString(R.string.panic_disabled_text));
            return false;
        } else {
            if (event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED || event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED) {
                if (this.settings.getPanicMode() == PanicMode.PANIC_KEY_BOTH) {
                    return true;
                }

                if (event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED && this.settings
                        .getPanicMode() == PanicMode.PANIC_KEY_LONG) {
                    return true;
                }

                if (event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED && this.settings
                        .getPanicMode() == PanicMode.PANIC_KEY_DOUBLE) {
                    return true;
                }

                // The text names the other gesture, which is the one the mode expects, since a
                // matching press has already returned.
                String helpTxt = event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED ? res.getString(R.string.panic_doubleshortpress_text) : res.getString(R.string.panic_longpress_text);
                this.showPanicGuide(helpTxt);
            } else if (event == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE) {
                if (this.settings.getPanicMode() == PanicMode.PANIC_KEY_BOTH) {
                    this.showPanicGuide(res.getString(R.string.panic_both_text));
                } else if (this.settings.getPanicMode() == PanicMode.PANIC_KEY_LONG) {
                    this.showPanicGuide(res.getString(R.string.panic_longpress_text));
                } else if (this.settings.getPanicMode() == PanicMode.PANIC_KEY_DOUBLE) {
                    this.showPanicGuide(res.getString(R.string.panic_doubleshortpress_text));
                }
            }

            return false;
        }
    }

    /**
     * Panic handling alone keeps the service running even when no sensors are configured.
     */
    private boolean isPanicEnabled() {
        return this.settings.getPanicMode() != PanicMode.PANIC_DISABLED;
    }

    /**
     * removeCallbacks in cancelWarningTick drops every pending post of this runnable, so one
     * cancel ends the chain.
     */
    private void postWarningTick() {
        this.mainHandler.postDelayed(this.warningTickRunnable, 1000L);
    }

    private void cancelWarningTick() {
        this.mainHandler.removeCallbacks(this.warningTickRunnable);
    }

    /**
     * Stops the service, then passes the error to the saved handler so existing crash handling
     * still runs.
     */
    private void onUncaughtError(Thread thread, Throwable e) {
        LogUtil.logError("SlnkSafe", TAG, "uncaughtException", e.toString() + " " + Arrays.toString(e.getStackTrace()));
        this.stopServiceSelf();
        if (this.previousErrorHandler != null) {
            this.previousErrorHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Timer.cancel discards a task that has not started, but a task already running still
     * completes.
     */
    private void cancelEmergencyCall() {
        if (this.emergencyCallTimer != null) {
            LogUtil.logDebug("SlnkSafe", TAG, "SlnkSafeEmergencyCall", "emergencyCallTimer cancle");
            this.emergencyCallTimer.cancel();
            this.emergencyCallTimer = null;
        }
    }

    /**
     * Runs the call task on the Timer's own background thread after the configured delay, for
     * example 30 s, which is 30000 ms. The task first cancels its own timer, so the thread ends,
     * and clears the field. It then checks for an emergency call among the foreground calls and
     * skips calling if one is found. Otherwise it places the call with the configured option and
     * stops the alarm tone.
     */
    private void scheduleEmergencyCall() {
        if (this.settings.isEmergencyCallEnabled() && !SafeConfiguration.isExcluded(this.settings.getEmergencyNumber())) {
            final Timer timer = new Timer();
            this.emergencyCallTimer = timer;
            TimerTask task = new TimerTask() {
                public void run() {
                    timer.cancel();
                    emergencyCallTimer = null;
                    String[] projection = new String[0];
                    Cursor cursor = context.getContentResolver().query(PhoneProviderContract.CALLS_URI, projection, PhoneProviderContract.FOREGROUND_CALLS_SELECTION, null, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // Any foreground call row with a non-zero emergency flag means a
                                // call is already in progress, so the cursor is closed and the
                                // task returns early.
                                if (cursor.getInt(cursor.getColumnIndexOrThrow("isEmergency")) != 0) {
                                    LogUtil.logDebug("SlnkSafe", TAG, "makeEmergencyCall", "Emergency call already present");
                                    cursor.close();
                                    return;
                                }

                                cursor.moveToNext();
                            }
                        }

                        cursor.close();
                    }

                    // The caller is given an empty CallTarget implementation together with the
                    // emergency number.
                    EmergencyCaller caller = new EmergencyCaller(new EmergencyCaller.CallTarget() {
                    }, settings.getEmergencyNumber());
                    caller.makeCall(context, settings
                            .getEmergencyNumber(), settings.getEmergencyCallOption());
                    if (alarmTonePlayer != null) {
                        alarmTonePlayer.stop();
                    }

                }
            };
            int delaySeconds = this.settings.getEmergencyCallDelay();
            if (suppressAlarmTone) {
                delaySeconds = 0;
            }

            LogUtil.logDebug("SlnkSafe", TAG, "SlnkSafeEmergencyCall", "Timeout:" + delaySeconds);
            this.emergencyCallTimer.schedule(task, delaySeconds * 1000);
        }

    }

    /**
     * Reads currentAlarmId at call time, so callers run this after updateAlarmState to report the
     * updated id.
     */
    private void notifyState(NotifyLevel level) {
        SafeNotifier.getInstance().dispatch(level, this.currentAlarmId);
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Entry point for the UI and for the remote cancel. Only the warning and alarm states handle
     * it; other states log it as unsupported.
     */
    public void cancelAlarmByUser() {
        this.handleEvent(SlnkSafeConstants.eventId.EVENT_UI_ALARM_USER_CANCEL);
    }

    /**
     * While a callback is set, updates go to it and no alert activity is launched.
     */
    public void setUiCallback(AlarmUiCallback callback) {
        this.uiCallback = callback;
    }

    /**
     * Only requests the stop; the teardown happens in onDestroy.
     */
    public void stopServiceSelf() {
        this.stopSelf();
    }

    public void clearUiCallback() {
        this.uiCallback = null;
    }


    public interface AlarmUiCallback {
        void onUiUpdate(int alarmType, int alarmId, int seconds);
    }

    /**
     * Created on the main thread by startSnoozeTimer. Each tick stores whole seconds left, for
     * example 299500 ms giving 299, and reports the snoozing level. When it finishes, it raises
     * the snooze timeout that returns the state to MONITOR.
     */
    private class SnoozeCountdownTimer extends CountDownTimer {
        private SnoozeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            LogUtil.logDebug("SlnkSafe", TAG, "onFinish", "SnoozeTimeout completed");
            SlnkSafeService.this.handleEvent(SlnkSafeConstants.eventId.EVENT_USER_SNOOZE_TIMEOUT);
        }

        public void onTick(long millisUntilFinished) {
            snoozeSecondsLeft = (int) (millisUntilFinished / 1000L);
            notifyState(NotifyLevel.NOTIFY_SNOOZING);
        }
    }

    /**
     * getService is package-private, so only code in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        SlnkSafeService getService() {
            return SlnkSafeService.this;
        }
    }

    /**
     * Handles the remote update broadcast registered in onCreate. The action is compared
     * case-insensitively, and only the remote cancel event is acted on, as a user cancel.
     */
    protected class WebApiUpdateReceiver extends BroadcastReceiver {
        private final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

        WebApiUpdateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.logVerbose("SlnkSafe", this.tag, "onReceive", "Entry with " + action);
            if ("com.welviro.intent.action.WEB_API_UPDATE".equalsIgnoreCase(action)) {
                String event = intent.getStringExtra("com.welviro.intent.extra.EVENT");
                // An absent or empty event extra is logged and ignored.
                if (TextUtils.isEmpty(event)) {
                    LogUtil.logError("SlnkSafe", this.tag, "onReceive", "Ignoring empty event!");
                    return;
                }

                switch (event) {
                    case "REMOTE_CANCEL_SAFE_ALERT":
                        SlnkSafeService.this.cancelAlarmByUser();
                        break;
                    default:
                        LogUtil.logError("SlnkSafe", this.tag, "onReceive", "Ignoring unhandled event!");
                }
            } else {
                LogUtil.logError("SlnkSafe", this.tag, "onReceive", "Ignoring unhandled action");
            }
        }
    }
}
