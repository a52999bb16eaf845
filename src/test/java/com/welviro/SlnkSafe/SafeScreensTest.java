/*
 * Runs a real SlnkSafeService with Safe on, a 3 second warning countdown and double-press panic
 * mode, then drives it with events or start commands. Each test opens the activity the service
 * last started, using its intent as the platform would. It then checks the shown text, the timing
 * and the alert type last broadcast.
 */
package com.welviro.SlnkSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.slnksafe.R;

import ima.ImaUtil;
import preferenceui.PreferenceHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Safe screens opened from the code that starts them. */
@RunWith(RobolectricTestRunner.class)
public class SafeScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SlnkSafeService service;

    @Before
    public void startService() {
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.putBoolean("safe_enabled", true);
        prefs.putInt("safe_warning_countdown", 3);
        prefs.putString("safe_panic_mode", "PANIC_KEY_DOUBLE");
        service = Robolectric.buildService(SlnkSafeService.class,
                new Intent("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE")).create().startCommand(0, 1).get();
        // Any bindService call for SlnkSafeService receives this running instance's binder rather
        // than one from a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SlnkSafeService.class), service.onBind(null));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the no-movement event over the local broadcast manager, then idles so the warning is
     * raised before the caller looks for a started screen.
     */
    private void noMovement() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welviro.slnksafe.SlnkSafeService.ACTION_EVENT_CHANGE")
                .putExtra("updatedEventId", SlnkSafeConstants.eventId.EVENT_ALARM_NO_MOVE));
        idle();
    }

    /** Opens the screen the app last started, as the platform would. */
    private <T extends Activity> T openLastStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Walks all recorded broadcasts and keeps the last alarm broadcast, so the result is the
     * latest alert type, or null when none was sent.
     */
    private String lastAlertType() {
        String type = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("welviro.intent.action.SAFE_ALARM".equals(sent.getAction())) {
                type = sent.getStringExtra("welviro.intent.extra.SAFE_ALERT_TYPE");
            }
        }
        return type;
    }

    @Test
    public void alertScreenFollowsTheWarningAndItsCancelReturnsToMonitoring() {
        noMovement();
        Activity screen = openLastStarted(SlnkSafeAlertActivityUnlocked.class);
        assertEquals("Warning", text(screen, R.id.alert_state));
        assertEquals("No movement", text(screen, R.id.alert_reasons));
        assertEquals("Alarm in 3 s", text(screen, R.id.alert_seconds));
        // One simulated second later the display reads 2: with a 3 s countdown it drops by one per
        // second, and the tick must not start the screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Alarm in 2 s", text(screen, R.id.alert_seconds));
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.findViewById(R.id.alert_cancel).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Time is advanced well past the original 3 s deadline, so a leftover countdown would have
        // broadcast an alarm after Monitor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Monitor", lastAlertType());
    }

    @Test
    public void homeKeyDuringAnAlarmBringsTheAlertScreenBack() {
        noMovement();
        // Letting the 3 s countdown run out turns the warning into the alarm before the screen is
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = openLastStarted(SlnkSafeAlertActivityUnlocked.class);
        assertEquals("Alarm", text(screen, R.id.alert_state));

        // A close-dialogs broadcast whose reason is not the home key must not bring the screen
        // back.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "assist"));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(SlnkSafeAlertActivityUnlocked.class.getName(), back.getComponent().getClassName());
        // The extras reopen the screen in the same state. In SafeSensorsTest a warning carries
        // param1 1 and the alarm id in param2, so 2 here goes with the Alarm state.
        assertEquals(2, back.getIntExtra("param1", -1));
        assertEquals(1, back.getIntExtra("param2", -1));

        screen.findViewById(R.id.alert_cancel).performClick();
        idle();
        // After cancel, the home key is ignored: the screen is brought back only while an alarm is
        // active.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void criticalAlertScreenOpensInLockTaskModeWithIma() {
        // Installing the IMA package and reporting lock-task mode makes the service pick
        // ImdaCriticalAlertActivity instead of the unlocked alert screen.
        PackageInfo ima = new PackageInfo();
        ima.packageName = ImaUtil.IMA_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(ima);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        noMovement();
        Activity screen = openLastStarted(ImdaCriticalAlertActivity.class);
        assertEquals("Warning", text(screen, R.id.alert_state));
    }

    @Test
    public void panicGuideShowsTheHelpTextAndCloses() {
        // In double-press mode a long press is not a trigger, so the service opens the guide with
        // that mode's help text.
        service.onStartCommand(new Intent("com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED"), 0, 2);
        Activity guide = openLastStarted(SlnkSafePanicGuideActivity.class);
        assertEquals(app.getString(R.string.panic_doubleshortpress_text), text(guide, R.id.panic_guide_text));
        guide.findViewById(R.id.panic_guide_close).performClick();
        assertTrue(guide.isFinishing());
    }
}
