/*
 * Checks runtime permissions and, when any is missing, shows a non-cancelable rationale dialog
 * whose positive button opens this app's system settings page. checkPermissions runs the callback
 * only when every permission is already granted, while launchPermissionRequest hands a non-empty
 * list to an activity result launcher. The last dialog built is kept in the static dialog field,
 * which the show listener reads to reach its positive button.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.welviro.preferenceui.views.PromptDialog;

import util.Triple;

public class PermissionHelper {

    /**
     * Replaced on each showRationaleDialog call; attachSettingsButton reads this field rather than
     * the DialogInterface it is given.
     */
    public static PromptDialog dialog;

    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Stops at the first missing permission; an empty array counts as all granted, so the callback
     * runs at once.
     */
    public static void checkPermissions(Activity activity, String[] permissions,
                                        Triple<String, String, String> rationaleStrings,
                                        PermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            callback.onGranted();
        } else {
            showRationaleDialog(activity, rationaleStrings);
        }
    }

    public static void launchPermissionRequest(Context context, String[] permissions,
                                               ActivityResultLauncher<String[]> requestPermissionLauncher,
                                               Triple<String, String, String> rationaleStrings) {
        // An empty array skips the system request and goes straight to the rationale dialog.
        if (permissions.length > 0) {
            requestPermissionLauncher.launch(permissions);
        } else {
            showRationaleDialog(context, rationaleStrings);
        }
    }

    /**
     * Forwards to checkPermissions, which only checks and shows the rationale dialog.
     */
    @Deprecated
    public static void requestPermissions(Activity activity, String[] permissions,
                                          ActivityResultLauncher<String[]> requestPermissionLauncher,
                                          Triple<String, String, String> rationaleStrings,
                                          PermissionCallback callback) {
        checkPermissions(activity, permissions, rationaleStrings, callback);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showRationaleDialog(Context context, Triple<String, String, String> rationale) {
        dialog = new PromptDialog(context);
        dialog.setTitle(rationale.first());
        dialog.setMessage(rationale.second());
        dialog.setCancelable(false);
        // A null listener here; the real click handling is attached from the show listener, once
        // the shown dialog has its button.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rationale.third(), (DialogInterface.OnClickListener) null);
        dialog.setOnShowListener(d -> attachSettingsButton(context, d));

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private static void attachSettingsButton(Context context, DialogInterface dialogInterface) {
        // Sets the button's View listener, so the tap opens app settings instead of going through
        // the dialog's own click listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onSettingsClick(context, v));
    }

    private static void onSettingsClick(Context context, View v) {
        openAppSettings(context);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Needed because the context may not be an Activity, as launchPermissionRequest passes a
        // plain Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
