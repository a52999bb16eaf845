/*
 * Gives each Safe setting a typed getter that turns a string resource into the store key and
 * queries PreferenceHelper under the getter's own type. getPanicMode also maps an unknown stored
 * name back to its default, and isToneDisabled judges a tone string without reading the store.
 */
package config;

import android.text.TextUtils;

import com.welviro.SlnkSafe.PanicMode;
import com.welviro.SlnkSafe.SAFE;
import com.welviro.slnksafe.R;

import app.phone.LogUtil;
import preferenceui.PreferenceHelper;

import java.lang.invoke.MethodHandles;

/**
 * The Safe service's settings, read live from the config store on every call, with the defaults
 * of the managed-config schema (xml/app_restrictions) when a key is not stored.
 */
public class SafeSettings {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * An eager singleton with no fields, so every getter's result comes from the store at call
     * time.
     */
    private static final SafeSettings INSTANCE = new SafeSettings();

    private SafeSettings() {
    }

    public static SafeSettings getInstance() {
        return INSTANCE;
    }

    private static PreferenceHelper store() {
        return PreferenceHelper.getInstance(SAFE.getAppContext());
    }

    private static String key(int resId) {
        // Keys are string resources, so the stored key is the resource's text, not its id.
        return SAFE.getAppContext().getString(resId);
    }

    /**
     * Reads only the integer path of the key, so a value stored under another type's path is not
     * seen and the default is returned.
     */
    private static int getInt(int resId, int defValue) {
        return store().getInt(key(resId), defValue);
    }

    private static boolean getBoolean(int resId, boolean defValue) {
        return store().getBoolean(key(resId), defValue);
    }

    private static String getString(int resId, String defValue) {
        return store().getString(key(resId), defValue);
    }

    public boolean isSensorMonitoringEnabled() {
        return getBoolean(R.string.safe_sensor_monitoring, true);
    }

    public int getNoMovementTime() {
        return getInt(R.string.safe_no_movement_time, 30);
    }

    public int getNoMovementSensitivity() {
        return getInt(R.string.safe_no_movement_sensitivity, 5);
    }

    public int getRunningTime() {
        return getInt(R.string.safe_running_time, 10);
    }

    public int getRunningSensitivity() {
        return getInt(R.string.safe_running_sensitivity, 5);
    }

    public int getTiltTime() {
        return getInt(R.string.safe_tilt_time, 10);
    }

    public int getTiltAngle() {
        return getInt(R.string.safe_tilt_angle, 45);
    }

    public int getWarningCountdown() {
        return getInt(R.string.safe_warning_countdown, 30);
    }

    public int getSnoozeTimeout() {
        return getInt(R.string.safe_snooze_timeout, 300);
    }

    public boolean isEmergencyCallEnabled() {
        return getBoolean(R.string.safe_emergency_call, false);
    }

    public String getEmergencyNumber() {
        return getString(R.string.safe_emergency_number, "");
    }

    public int getEmergencyCallDelay() {
        return getInt(R.string.safe_emergency_call_delay, 5);
    }

    /**
     * Whether the emergency call goes on the speaker.
     */
    public boolean getEmergencyCallOption() {
        return getBoolean(R.string.safe_emergency_speaker, true);
    }

    public PanicMode getPanicMode() {
        // A missing key yields the default name, so valueOf never gets null; it is case-sensitive,
        // so a lowercase name is logged and replaced by PANIC_KEY_LONG.
        String name = getString(R.string.safe_panic_mode, PanicMode.PANIC_KEY_LONG.name());
        try {
            return PanicMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning("SlnkSafe", TAG, "getPanicMode", "Unknown panic mode: " + name);
            return PanicMode.PANIC_KEY_LONG;
        }
    }

    public String getWarningTone() {
        // The default is the platform's default notification sound setting, so an unset warning
        // tone follows the system's choice.
        return getString(R.string.safe_warning_tone, "content://settings/system/notification_sound");
    }

    public String getAlarmTone() {
        // The default is the platform's default alarm sound setting.
        return getString(R.string.safe_alarm_tone, "content://settings/system/alarm_alert");
    }

    public boolean isAlarmToneSuppressed() {
        return getBoolean(R.string.safe_alarm_tone_suppressed, false);
    }

    /**
     * True when no tone is chosen: an empty or "silent" tone (ringtoneType is the
     * RingtoneManager type, 2 notification or 4 alarm, for the log).
     */
    public boolean isToneDisabled(String tone, int ringtoneType) {
        // The check ignores case, so "Silent" also counts; the empty string is what
        // SlnkRingtonePreference stores for silent.
        boolean disabled = TextUtils.isEmpty(tone) || "silent".equalsIgnoreCase(tone);
        LogUtil.logVerbose("SlnkSafe", TAG, "isToneDisabled", "type " + ringtoneType + " tone " + tone + " disabled: " + disabled);
        return disabled;
    }
}
