/*
 * Gives every notification the same category, lock-screen visibility, local-only flag, single
 * alert and high priority. Callers set the content first and pass the builder to apply, which
 * changes it in place.
 */
package ui;

import androidx.core.app.NotificationCompat;

/**
 * The shared look of the app's notifications: a public, device-local service notification that
 * alerts once and is shown with high priority.
 */
public final class NotificationStyler
{
    private NotificationStyler() {}

    public static void apply(NotificationCompat.Builder builder)
    {
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }
}
