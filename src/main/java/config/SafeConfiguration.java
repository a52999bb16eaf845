/*
 * Decides whether a number may be dialled: it strips every non-digit and compares what is left
 * with each entry of the excluded_numbers resource array, stripped the same way. A null, blank or
 * digit-free number counts as excluded, and "(555) 01" matches an entry "55501".
 */
package config;

import android.text.TextUtils;

import com.welviro.SlnkSafe.SAFE;
import com.welviro.slnksafe.R;

/**
 * Which emergency numbers the Safe alarm may dial: never a blank number, nor a public
 * emergency-service number of the excluded-numbers list (compared by digits only).
 */
public final class SafeConfiguration {
    private SafeConfiguration() {
    }

    public static boolean isExcluded(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (TextUtils.isEmpty(digits)) {
            return true;
        }
        for (String excluded : SAFE.getAppContext().getResources().getStringArray(R.array.excluded_numbers)) {
            if (digits.equals(excluded.replaceAll("\\D", ""))) {
                return true;
            }
        }
        return false;
    }
}
