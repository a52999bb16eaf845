package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.welviro.SlnkSafe.SlnkSafeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the Android host (the device and its system server), run under Robolectric:
 * it does the host's part of a start and no more, and prints what the app did.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The device: a supported board.
        ShadowBuild.setBoard("apollo");
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);

        // The EMM's part: the managed configuration switches Safe on.
        Bundle managed = new Bundle();
        managed.putBoolean("safe_enabled", true);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);

        // Boot: BOOT_COMPLETED to the manifest's receivers, then the services they started run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Every started service intent is run as SlnkSafeService, whatever component it names, and
        // is only created and given one start command, never stopped. Android would start the
        // named service and manage its lifecycle.
        while ((started = host.getNextStartedService()) != null) {
            System.out.println("started service: " + started);
            Robolectric.buildService(SlnkSafeService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The launcher opens the app's launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent activity;
        // Started activities are only printed and drained, not launched, unlike Android, which
        // would start them.
        while ((activity = host.getNextStartedActivity()) != null) {
            System.out.println("started activity: " + activity);
        }
        System.out.println("launcher screen: " + launch.getComponent().getClassName());
        for (Intent broadcast : host.getBroadcastIntents()) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(broadcast.getAction())) {
                continue;
            }
            System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
