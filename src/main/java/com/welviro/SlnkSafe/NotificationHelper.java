/*
 * Wraps a Context to build, post and cancel ongoing status notifications. Constructing it makes
 * sure the "slnk_sip_status_channel" channel exists, creating it with default importance, public
 * lock-screen visibility and lights. Later calls build a NotificationCompat builder, post it by id
 * or cancel by id, all through one lazily created NotificationManagerWrapper.
 */
package com.welviro.SlnkSafe;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.core.app.NotificationCompat;

import com.welviro.slnksafe.R;
import notification.NotificationManagerWrapper;
import ui.NotificationStyler;

public class NotificationHelper extends ContextWrapper {

    public NotificationHelper(Context base){
        super(base);

        // Pre-register the status notification channel
        if (getNotificationManager().getNotificationChannel("slnk_sip_status_channel") == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("slnk_sip_status_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationChannel.enableLights(true);

            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }

    public void cancelNotification(int notificationId) {
        getNotificationManager().cancel(notificationId);
    }

    public NotificationCompat.Builder buildNotification(String text, String channelId, int smallIcon) {
        // Notifications are marked ongoing and show no timestamp; the title carries the given text
        // and the color comes from welviro_blue.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setShowWhen(false)
                .setOngoing(true)
                .setSmallIcon(smallIcon)
                .setColor(getColor(R.color.welviro_blue)).setContentTitle(text);

        // Shared styling is applied after the channel, icon, color and text are set.
        NotificationStyler.apply(builder);

        return builder;

    }


    public void postNotification(int notificationId, NotificationCompat.Builder notification) {
        // A null builder is skipped silently. Otherwise the notification is built only at post
        // time, so changes made to the builder before this call are included.
        if (notification != null) {
            getNotificationManager().showNotification(notificationId, notification.build());
        }
    }
    private NotificationManagerWrapper notificationManager;
    /**
     * Created on first use from the base context and reused by every later call.
     */
    private NotificationManagerWrapper getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = new NotificationManagerWrapper(getBaseContext());
        }
        return notificationManager;
    }
}
