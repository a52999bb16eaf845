/*
 * Reports whether a package named IMA_PACKAGE is installed: it asks the package manager for that
 * package's info with no flags and treats NameNotFoundException as absent.
 */
package ima;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the IMA app (the device's sign-in host) through the package manager.
 */
public final class ImaUtil {
    public static final String IMA_PACKAGE = "com.welviro.ima";

    private ImaUtil() {
    }

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(IMA_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
