/*
 * Wraps RestrictionsManager lookups and string helpers for the managed configuration. The schema
 * list comes straight from the manifest on each call, values come back as a new Bundle, and
 * entries are matched by exact key. Flattened keys split at their last '+', so getKeyPrefix plus
 * getBundleKey rebuild any key that contains '+'.
 */
package app.galrevan;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.List;

/**
 * Reads the managed configuration: the schema entries the manifest names (app restrictions XML)
 * and the values the device administrator set, plus the helpers for flattened keys
 * ("servers+0+host": prefix "servers+0+", bundle key "host").
 */
public class RestrictionUtils {

    public static List<RestrictionEntry> getDefaultRestrictions(Context context) {
        // There is no separate source of defaults: the defaults are the manifest entries
        // themselves.
        return getManifestRestrictions(context);
    }

    public static List<RestrictionEntry> getManifestRestrictions(Context context) {
        RestrictionsManager restrictionsManager = context.getSystemService(RestrictionsManager.class);
        return restrictionsManager.getManifestRestrictions(context.getPackageName());
    }

    /**
     * A copy of the managed values: callers clear the bundle they get once they have used it, as
     * the system hands out a new one on each call.
     */
    public static Bundle getApplicationRestrictions(Context context) {
        RestrictionsManager restrictionsManager = context.getSystemService(RestrictionsManager.class);
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        // A null from the manager stays null, so callers must check before use.
        return restrictions == null ? null : new Bundle(restrictions);
    }

    public static RestrictionEntry findRestriction(String key, List<RestrictionEntry> entries) {
        for (RestrictionEntry entry : entries) {
            // The first entry with an equal key wins; null when no entry matches.
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The entry's default selection joined with commas, "" when it has none.
     */
    public static String getDefaultMultiSelectValue(RestrictionEntry entry) {
        String[] selected = entry.getAllSelectedStrings();
        // Three selected strings a, b, c give "a,b,c"; commas inside a string are not escaped.
        return selected == null ? "" : String.join(",", selected);
    }

    /**
     * "servers+0+host" gives "servers+0+"; a key without '+' gives "".
     */
    public static String getKeyPrefix(String key) {
        // A key ending in '+', such as "servers+0+", is all prefix.
        return key.substring(0, key.lastIndexOf('+') + 1);
    }

    /**
     * "servers+0+host" gives "host"; a key without '+' gives "".
     */
    public static String getBundleKey(String key) {
        int index = key.lastIndexOf('+');
        // "servers+0+" gives "" here, since nothing follows the last '+'.
        return index < 0 ? "" : key.substring(index + 1);
    }
}
