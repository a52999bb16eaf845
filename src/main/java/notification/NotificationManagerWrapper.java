/*
 * Fetches the NotificationManager system service once at construction and forwards each call to it
 * unchanged, so cancel must get the same id that showNotification posted with.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Thin wrapper over the platform NotificationManager: channels, posting and cancelling.
 */
public class NotificationManagerWrapper {
    private final NotificationManager manager;

    public NotificationManagerWrapper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationChannel getNotificationChannel(String channelId) {
        return this.manager.getNotificationChannel(channelId);
    }

    /**
     * For a channel id that already exists, the platform keeps that channel's importance and sound
     * and updates only its name and description.
     */
    public void createNotificationChannel(NotificationChannel channel) {
        this.manager.createNotificationChannel(channel);
    }

    public void cancel(int id) {
        this.manager.cancel(id);
    }

    public void showNotification(int id, Notification notification) {
        // Posting again with the same id replaces the notification already shown.
        this.manager.notify(id, notification);
    }
}
