/*
 * Exercises SlnkSafeService end to end. Broadcasts, panic presses and start commands go in, and
 * the results are read from the status notification, started activities and services, broadcasts,
 * sensor listeners and media players. Service starts that the app queues are replayed by hand:
 * runNextStartedService pops the queued intent, checks its action, and delivers it to a new
 * controller or, with a rising start id, to the running one. Emergency calls run on a timer
 * thread, so awaitCall polls real time rather than the looper.
 */
package com.welviro.SlnkSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.slnksafe.R;

import app.phone.PhoneProviderContract;
import config.SafeConfiguration;
import host.PhoneCallsProvider;
import preferenceui.PreferenceHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Safe service, through its receivers, notification and settings store. */
@RunWith(RobolectricTestRunner.class)
public class SafeServiceTest {
    private static final String ACTION = "com.welviro.slnksafe.SlnkSafeService.";
    private Application app;
    private PreferenceHelper store;

    @Before
    public void setUp() {
        // The board must be one the app accepts; otherwise startup goes to the invalid-device
        // screen, as InvalidDeviceTest shows.
        ShadowBuild.setBoard("apollo");
        app = RuntimeEnvironment.getApplication();
        store = PreferenceHelper.getInstance(app);
        store.putBoolean("safe_enabled", true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<SlnkSafeService> runNextStartedService(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + action, started.getAction());
        ServiceController<SlnkSafeService> service = Robolectric.buildService(SlnkSafeService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    private ServiceController<SlnkSafeService> startService(String action) {
        // Going through app.startService records the intent, so the same checks apply as for
        // starts the app makes itself.
        app.startService(new Intent(app, SlnkSafeService.class).setAction(ACTION + action));
        return runNextStartedService(action);
    }

    /** Delivers the next start of the service to the running one. */
    private void runNextStartedService(ServiceController<SlnkSafeService> service, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + action, started.getAction());
        // A fresh controller gets start id 1, and later deliveries to the running service use 2
        // and 3, so each one counts as a new start.
        service.withIntent(started).startCommand(0, 2);
        idle();
    }

    /** Presses the panic button, which the running service's own receiver turns into one start of it. */
    private void pressPanic(ServiceController<SlnkSafeService> service, String press, String action) {
        app.sendBroadcast(new Intent("com.apollo.intent.action.PANIC_BUTTON").putExtra(Intent.EXTRA_TEXT, press));
        idle();
        runNextStartedService(service, action);
        // A second queued start here would mean the press was handled twice.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private ServiceController<SlnkSafeService> longPressPanic() {
        ServiceController<SlnkSafeService> service = startService("START_SAFE_SERVICE");
        pressPanic(service, "longpress", "PANIC_LONG_PRESSED");
        return service;
    }

    private Notification status() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1474615);
    }

    private String statusText() {
        // The title carries the status line, for example Safe is monitoring or Alarm: Panic.
        return status().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private boolean sensorsArmed() {
        // Any registered listener counts as armed, so pausing must unregister every sensor
        // listener.
        return !shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /** The emergency call runs on a Timer thread: polls the dialer intents for up to ms. */
    private Intent awaitCall(long ms) throws InterruptedException {
        // Uses wall-clock time because the timer thread is not driven by the looper. With ms 0,
        // the queue is still checked once, since the loop body runs before the time test.
        long end = System.currentTimeMillis() + ms;
        do {
            Intent started;
            // Drains all queued activity starts on each pass and skips non-call ones, so a guide
            // or alert screen started earlier does not hide the call.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CALL.equals(started.getAction()) || Intent.ACTION_CALL_PRIVILEGED.equals(started.getAction())) {
                    return started;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // Null means no call was started within ms.
        return null;
    }

    private void enableEmergencyCall(String number, int delay) {
        store.putBoolean("safe_emergency_call", true);
        store.putString("safe_emergency_number", number);
        store.putInt("safe_emergency_call_delay", delay);
    }

    @Test
    public void bootWithSafeEnabledStartsMonitoringWithStatusNotification() {
        // The boot broadcast makes the app queue a start of the service, which the test then runs
        // itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        runNextStartedService("START_SAFE_SERVICE");

        assertTrue(sensorsArmed());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Safe is monitoring", statusText());
    }

    private void updatedData() {
        app.sendBroadcast(new Intent("com.welviro.intent.action.UPDATED_DATA").setPackage(app.getPackageName()));
        idle();
    }

    @Test
    public void updatedDataReachesTheServiceWhileSafeOrAutoStartIsOnElseStopsIt() {
        // With Safe on, the update broadcast only queues UPDATE_SETTINGS; no service is running
        // yet, so only the action is checked.
        updatedData();
        assertEquals(ACTION + "UPDATE_SETTINGS", shadowOf(app).getNextStartedService().getAction());

        // Auto-start alone: the service takes the new settings and, with nothing to monitor, stops itself.
        store.putBoolean("safe_enabled", false);
        store.putBoolean("safe_auto_start", true);
        // Cleared so that the start queued by the first broadcast is not taken for this one.
        shadowOf(app).clearStartedServices();
        ServiceController<SlnkSafeService> service = startService("START_SAFE_SERVICE");
        store.putBoolean("safe_sensor_monitoring", false);
        store.putString("safe_panic_mode", "PANIC_DISABLED");
        shadowOf(app).clearStartedServices();
        updatedData();
        runNextStartedService(service, "UPDATE_SETTINGS");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // With both switches off, the broadcast queues a stop instead of a start, the same choice
        // AppState.onSettingChanged makes.
        store.putBoolean("safe_auto_start", false);
        shadowOf(app).clearStartedServices();
        updatedData();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(SlnkSafeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void panicLongPressRaisesPanicAlarmThenDialsAfterDelay() throws Exception {
        // A call delay of 0 dials as soon as the alarm is raised.
        enableEmergencyCall("5550100", 0);
        longPressPanic();

        Intent alarm = lastBroadcast("welviro.intent.action.SAFE_ALARM");
        assertEquals("Alarm", alarm.getStringExtra("welviro.intent.extra.SAFE_ALERT_TYPE"));
        // The panic flag marks the alarm as raised by the button rather than by a sensor.
        assertTrue(alarm.getBooleanExtra("welviro.intent.extra.TYPE_PANIC", false));
        assertEquals("Alarm: Panic", statusText());
        // The call carries the number as a tel: URI.
        assertEquals(Uri.parse("tel:5550100"), awaitCall(5000).getData());
    }

    @Test
    public void sipEnabledCallGoesToThePhoneApp() throws Exception {
        enableEmergencyCall("5550100", 0);
        store.putBoolean("sip_enabled", true);
        // With SIP on, the number goes out as a NEW_OUTGOING_CALL broadcast, which is polled for
        // because it is sent from the timer thread.
        store.putBoolean("safe_emergency_speaker", false);
        longPressPanic();

        long end = System.currentTimeMillis() + 5000;
        Intent call;
        while ((call = lastBroadcast("welviro.intent.action.NEW_OUTGOING_CALL")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("5550100", call.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        // No ACTION_CALL may start as well, so the number is dialled only once.
        assertNull(awaitCall(0));
    }

    @Test
    public void onlyALiveEmergencyCallPreventsTheCall() throws Exception {
        // Registers the phone-calls provider so the service can query the state of calls.
        Robolectric.setupContentProvider(PhoneCallsProvider.class, "com.welviro.phone.provider");
        ContentValues ended = new ContentValues();
        ended.put("callState", "CALL_STATE_DISCONNECTED");
        ended.put("isEmergency", 1);
        // A disconnected emergency call in the log must not block dialling.
        app.getContentResolver().insert(PhoneProviderContract.CALLS_URI, ended);
        enableEmergencyCall("5550100", 0);
        ServiceController<SlnkSafeService> service = longPressPanic();
        assertNotNull(awaitCall(5000));

        // After the cancel, a confirmed emergency call is added. The second panic still raises the
        // alarm but must not dial.
        service.get().cancelAlarmByUser();
        ContentValues live = new ContentValues();
        live.put("callState", "CALL_STATE_CONFIRMED");
        live.put("isEmergency", 1);
        app.getContentResolver().insert(PhoneProviderContract.CALLS_URI, live);
        service.withIntent(new Intent(ACTION + "PANIC_LONG_PRESSED")).startCommand(0, 2);

        assertEquals("Alarm: Panic", statusText());
        assertNull(awaitCall(1000));
    }

    @Test
    public void pressTheModeDoesNotTakeOpensPanicGuide() {
        // In double-press mode a long press is not a panic trigger, so it opens the guide with the
        // double-press help text instead of alarming.
        store.putString("safe_panic_mode", "PANIC_KEY_DOUBLE");
        ServiceController<SlnkSafeService> service = longPressPanic();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(SlnkSafePanicGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(app.getString(R.string.panic_doubleshortpress_text), guide.getStringExtra(Intent.EXTRA_TEXT));

        store.putString("safe_panic_mode", "PANIC_DISABLED");
        service.withIntent(new Intent(ACTION + "PANIC_LONG_PRESSED")).startCommand(0, 2);
        // With panic disabled, the guide shows the disabled text, the status stays on monitoring
        // and no alarm broadcast exists at all.
        assertEquals(app.getString(R.string.panic_disabled_text), shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Safe is monitoring", statusText());
        assertNull(lastBroadcast("welviro.intent.action.SAFE_ALARM"));
    }

    @Test
    public void singleShortPressOpensGuideAfterASecondAndTwoQuickOnesRaiseOneAlarm() {
        store.putString("safe_panic_mode", "PANIC_KEY_DOUBLE");
        ServiceController<SlnkSafeService> service = startService("START_SAFE_SERVICE");
        pressPanic(service, "shortpress", "PANIC_SHORT_PRESSED");
        // A single short press waits one second for a possible second press before opening the
        // guide.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.panic_doubleshortpress_text), shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(lastBroadcast("welviro.intent.action.SAFE_ALARM"));

        store.putString("safe_panic_mode", "PANIC_KEY_BOTH");
        // Two seconds pass so that the first press cannot pair with the next ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pressPanic(service, "shortpress", "PANIC_SHORT_PRESSED");
        // Presses 300 ms apart fall inside the one-second window, so in both-keys mode they raise
        // a single panic alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        pressPanic(service, "shortpress", "PANIC_SHORT_PRESSED");
        // Counts every alarm broadcast sent so far; the earlier single press must have added none.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "welviro.intent.action.SAFE_ALARM".equals(i.getAction())).count());
        assertTrue(lastBroadcast("welviro.intent.action.SAFE_ALARM").getBooleanExtra("welviro.intent.extra.TYPE_PANIC", false));
        assertEquals("Alarm: Panic", statusText());
    }

    @Test
    public void snoozeActionPausesMonitoringUntilTimeout() throws Exception {
        // A snooze timeout of 5 with the 6 s wait below shows the value is taken in seconds and
        // that monitoring resumes on its own.
        store.putInt("safe_snooze_timeout", 5);
        ServiceController<SlnkSafeService> service = startService("START_SAFE_SERVICE");

        // The status notification's first action is snooze. Its PendingIntent queues SNOOZE_CLICK,
        // which the test passes to the running service.
        status().actions[0].actionIntent.send();
        idle();
        Intent snooze = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "SNOOZE_CLICK", snooze.getAction());
        service.withIntent(snooze).startCommand(0, 2);
        idle();
        assertFalse(sensorsArmed());
        assertTrue(statusText(), statusText().startsWith("Safe snoozed"));

        // Six seconds is just past the 5 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(sensorsArmed());
        assertEquals("Safe is monitoring", statusText());
    }

    @Test
    public void remoteCancelEndsAlarmAndCancelsPendingCall() throws Exception {
        enableEmergencyCall("5550100", 2);
        longPressPanic();

        shadowOf(app).grantPermissions("welviro.permission.THIRD_PARTY_APP_UPDATE");
        // The remote cancel arrives as a web API update event, not through the notification or a
        // screen.
        app.sendBroadcast(new Intent("com.welviro.intent.action.WEB_API_UPDATE")
                .putExtra("com.welviro.intent.extra.EVENT", "REMOTE_CANCEL_SAFE_ALERT"));
        idle();

        assertEquals("Monitor", lastBroadcast("welviro.intent.action.SAFE_ALARM").getStringExtra("welviro.intent.extra.SAFE_ALERT_TYPE"));
        assertEquals("Safe is monitoring", statusText());
        // The 2 s delay would fall inside the 2.5 s wait, so seeing no call shows the pending call
        // was cancelled.
        assertNull(awaitCall(2500));
    }

    @Test
    public void settingsUpdateOrStopDuringAlarmCancelsPendingCall() throws Exception {
        enableEmergencyCall("5550100", 2);
        ServiceController<SlnkSafeService> service = longPressPanic();
        // UPDATE_SETTINGS during an alarm returns the service to monitoring and drops the pending
        // call.
        service.withIntent(new Intent(ACTION + "UPDATE_SETTINGS")).startCommand(0, 2);
        idle();
        assertEquals("Safe is monitoring", statusText());

        // A second panic starts a new pending call, which destroying the service must cancel.
        service.withIntent(new Intent(ACTION + "PANIC_LONG_PRESSED")).startCommand(0, 3);
        idle();
        service.destroy();
        assertNull(awaitCall(2500));
    }

    @Test
    public void uncaughtErrorStopsTheServiceAndReachesThePreviousHandler() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = (thread, e) -> seen.add(e);
        // The service is expected to install its own handler on top of this one.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            ServiceController<SlnkSafeService> service = startService("START_SAFE_SERVICE");
            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever default handler is installed now, which is the service's, directly on
            // this thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            // The service passes the error on to the handler that was installed before it.
            assertEquals(List.of(crash), seen);

            service.destroy();
            // Destroying the service puts the earlier handler back.
            assertEquals(previous, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Restores the JVM-wide handler so that later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void chargerPausesSensorsAndUnplugResumesThem() {
        startService("START_SAFE_SERVICE");

        // A battery broadcast with plugged set pauses the sensors and changes the status; plugged
        // 0 below resumes them.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
        idle();
        assertFalse(sensorsArmed());
        assertEquals("Charging: man-down sensors paused", statusText());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
        idle();
        assertTrue(sensorsArmed());
        assertEquals("Safe is monitoring", statusText());
    }

    @Test
    public void excludedNumberSoundsAlarmToneInsteadOfCalling() throws Exception {
        // These checks fix the exclusion rule: a blank number and +1 12 are excluded, while 1120
        // is not.
        assertTrue(SafeConfiguration.isExcluded(" "));
        assertTrue(SafeConfiguration.isExcluded("+1 12"));
        assertFalse(SafeConfiguration.isExcluded("1120"));

        // The chosen alarm tone can't be opened: the default alarm tone plays instead.
        Uri broken = Uri.parse("content://media/external/audio/media/404");
        Uri fallback = Uri.parse("content://settings/system/alarm_alert");
        // The broken URI throws on open, and the fallback is given a 1000 ms media length so it
        // can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), new java.io.IOException("gone"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, fallback), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player the service creates, since it may build one for the failed tone
        // and another for the fallback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        store.putString("safe_alarm_tone", broken.toString());
        // A 1 s countdown lets the 2 s idle below carry the warning into the alarm.
        store.putInt("safe_warning_countdown", 1);
        // 112 is excluded, so when the alarm fires the service plays the tone instead of dialling.
        enableEmergencyCall("112", 0);
        startService("START_SAFE_SERVICE");

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + "ACTION_EVENT_CHANGE")
                .putExtra("updatedEventId", SlnkSafeConstants.eventId.EVENT_ALARM_NO_MOVE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Alarm: No movement", statusText());
        ShadowMediaPlayer playing = null;
        // Keeps the last player still playing, which must be the one on the fallback tone with
        // alarm usage.
        for (ShadowMediaPlayer p : players) {
            if (p.isReallyPlaying()) {
                playing = p;
            }
        }
        assertEquals(DataSource.toDataSource(app, fallback), playing.getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, playing.getAudioAttributes().getUsage());
        assertNull(awaitCall(500));
    }
}
