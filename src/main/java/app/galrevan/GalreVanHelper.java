/*
 * Mirrors Android managed app restrictions into a ConfigDatabase kept in device-protected storage,
 * and decides whether the app's own settings UI may edit them. start() registers a receiver for
 * restriction changes and a content observer on the sam_enabled preference, seeds each schema
 * entry from the restriction bundle or from stored values, and then sets uiEditable. On each
 * restriction change, updateContentProvider walks the schema from RestrictionUtils and writes
 * differing values through applyEntry and the typed update methods. It collects the changed keys
 * and broadcasts them to the app's own package. Bundle-array elements are flattened into keys
 * joined with "+" and an index, and each array's length is kept under a "_length" key and cached
 * in arrayLengths so that a shrinking array can delete its trailing elements.
 */
package app.galrevan;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.welviro.preferenceui.ValueType;
import com.welviro.slnkcontentprovider.MultiProvider;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GalreVanHelper {
    /**
     * Action sent by determineConfigurer, only to this app's package, after uiEditable has been
     * rewritten.
     */
    public static String updateUiAction = "com.welviro.intent.action.UPDATE_UI_EDITABLE";
    private static String TAG = "SlnkContentProvider";
    /**
     * Last known array length per "<arrayKey>_length" key. It is filled by initializeEntry and
     * kept current by resizeArray, and resizeArray compares against it to find elements to delete.
     */
    private final Map<String, Integer> arrayLengths = new HashMap<>();
    /**
     * Keys written by the update methods since the last broadcast. broadcastUpdatedKeys sends them
     * and then empties the set.
     */
    private final Set<String> changedKeys = new HashSet<>();
    /**
     * Keys whose values the log helpers replace with a "not logging" message.
     */
    private final Set<String> hiddenKeys = new HashSet<>();
    private final Context context;
    private final ConfigDatabase preferences;
    /**
     * Patterns that make isConfigurationValid inspect boolean entries. When the list is empty,
     * validation is skipped.
     */
    private final List<ValidationKey> validationKeys = new ArrayList<>();
    private final String packageName;
    /**
     * Resolves to the simple name of this class at class-load time and prefixes log messages.
     */
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    private SamContentObserver samObserver;
    private BroadcastReceiver restrictionsReceiver;
    private ContentResolver contentResolver;

    public GalreVanHelper(Context context) {
        // All preference reads and writes, receivers and broadcasts go through the
        // device-protected context, so this storage can be read before the user first unlocks the
        // device.
        this.context = context.createDeviceProtectedStorageContext();
        this.preferences = new ConfigDatabase(this.context);
        this.packageName = this.context.getPackageName();
        Log.d(TAG, className + ".GalreVanHelper Constructor invoked");
    }

    /**
     * Pairs a key pattern with the comparison that matchesKey applies to it when validateEntry
     * looks for boolean entries to check.
     */
    public static class ValidationKey {
        private String pattern;
        private MatchType matchType;

        public String getPattern() {
            return pattern;
        }

        public MatchType getMatchType() {
            return matchType;
        }
    }

    public enum MatchType {
        CONTAINS, EQUALS, STARTS_WITH, ENDS_WITH
    }

    /**
     * Watches the sam_enabled preference URI registered in registerObserver.
     */
    class SamContentObserver extends ContentObserver {
        public SamContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The value read here is used only for the log line. determineConfigurer reads
            // sam_enabled again itself when it recomputes uiEditable.
            boolean samEnabled = preferences.getBoolean("sam_enabled", false);
            Log.d(TAG, "SamContentObserver.onChange Key:" + "sam_enabled" + " , Updated value:" + samEnabled);
            determineConfigurer();
        }
    }

    /**
     * Applies each child of a bundle entry against the nested bundle. The child key is
     * RestrictionUtils.getKeyPrefix(entryKey) followed by the child's own key, so the children are
     * stored as flat prefixed keys.
     */
    private void applyNestedEntries(String entryKey, Bundle bundleValues, RestrictionEntry[] restrictionEntries) {
        String processedKey = RestrictionUtils.getKeyPrefix(entryKey);
        for (RestrictionEntry restrictionEntryItem : restrictionEntries) {
            applyEntry(processedKey + restrictionEntryItem.getKey(), bundleValues, restrictionEntryItem);
        }
    }

    /**
     * Runs on each restriction change. It reads the schema and the current managed values, writes
     * any differing values when the configuration passes isConfigurationValid, and then broadcasts
     * whichever keys changed.
     */
    private void updateContentProvider() {
        String logPrefix = className + ".updateContentProvider";
        Log.d(TAG, logPrefix);
        List<RestrictionEntry> restrictionEntries = RestrictionUtils.getDefaultRestrictions(this.context);
        if (restrictionEntries != null) {
            Bundle restrictionBundle = RestrictionUtils.getApplicationRestrictions(this.context);
            if (isConfigurationValid(restrictionEntries, restrictionBundle)) {
                for (RestrictionEntry entryItem : restrictionEntries) {
                    applyEntry(entryItem.getKey(), restrictionBundle, entryItem);
                }
            }
            // The bundle is emptied whether or not the entries were applied, once every read from
            // it is done.
            clearBundle(restrictionBundle);
        } else {
            Log.e(TAG, logPrefix + ": Unable to get default entries!");
        }
        // Runs even when validation rejected the bundle. In that case only keys still left in
        // changedKeys from earlier writes are sent.
        broadcastUpdatedKeys();
    }


    /**
     * Looks up the managed value for one schema entry and sends it to the update method for its
     * type. Nested types recurse through applyNestedEntries or writeBundleArray, which call back
     * into this method with longer keys.
     */
    private void applyEntry(String entryKey, Bundle bundleValues, RestrictionEntry entryItem) {
        // An empty mapped key means the entry is looked up in the bundle under its own key.
        // Otherwise the mapped key is used.
        String mappedKey = RestrictionUtils.getBundleKey(entryKey);
        Object dataValue = null;

        if (bundleValues != null) {
            if (mappedKey.isEmpty()) {
                if (bundleValues.containsKey(entryKey)) {
                    dataValue = bundleValues.get(entryKey);
                }
                // A string entry that is missing from the bundle is treated as the empty string,
                // so an unconfigured string is overwritten with "" rather than left as it was.
                // This applies only on the unmapped-key path.
                if (dataValue == null && entryItem.getType() == RestrictionEntry.TYPE_STRING) {
                    dataValue = "";
                }
            } else if (bundleValues.containsKey(mappedKey)) {
                dataValue = bundleValues.get(mappedKey);
            }
        }

        if (dataValue == null) {
            // A bundle array with no managed value is reset to length 0, and resizeArray deletes
            // every element the cache still knows about.
            if (entryItem.getType() == RestrictionEntry.TYPE_BUNDLE_ARRAY) {
                resizeArray(entryKey, true);
            }
            Log.d(TAG, entryKey + " does not exist or has not been configured or has been unconfigured");
        }

        if (dataValue != null) {
            switch (entryItem.getType()) {
                case RestrictionEntry.TYPE_BUNDLE:
                    if (bundleValues != null) {
                        Bundle nestedBundle = null;
                        if (mappedKey.isEmpty()) {
                            nestedBundle = bundleValues.getBundle(entryKey);
                        } else {
                            nestedBundle = bundleValues.getBundle(mappedKey);
                        }
                        if (nestedBundle != null) {
                            applyNestedEntries(entryKey, nestedBundle, entryItem.getRestrictions());
                        }
                    }
                    break;
                case RestrictionEntry.TYPE_NULL:
                case RestrictionEntry.TYPE_STRING:
                    updateString(entryKey, (String) dataValue, entryItem.getSelectedString());
                    break;
                case RestrictionEntry.TYPE_CHOICE:
                    // A choice may arrive as a string array, in which case only its first element
                    // is stored.
                    if (dataValue instanceof String[]) {
                        updateString(entryKey, ((String[]) dataValue)[0], entryItem.getSelectedString());
                    } else {
                        updateString(entryKey, (String) dataValue, entryItem.getSelectedString());
                    }
                    break;
                case RestrictionEntry.TYPE_MULTI_SELECT:
                    // Selections are stored as one comma-joined string, so {"a","b"} is stored as
                    // "a,b". The default it is compared against comes from
                    // RestrictionUtils.getDefaultMultiSelectValue.
                    updateString(entryKey, String.join(",", (String[]) dataValue), RestrictionUtils.getDefaultMultiSelectValue(entryItem));
                    break;
                case RestrictionEntry.TYPE_INTEGER:
                    // Starts from the schema default. If the bundle holds something other than an
                    // Integer, the cast throws, and the default is written instead.
                    int intValue = entryItem.getIntValue();
                    try {
                        intValue = (int) dataValue;
                    } catch (ClassCastException ignored) {
                    }
                    updateInt(entryKey, intValue, entryItem.getIntValue());
                    break;
                case RestrictionEntry.TYPE_BOOLEAN:
                    updateBoolean(entryKey, (Boolean) dataValue, entryItem.getSelectedState());
                    break;
                case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                    if (bundleValues != null) {
                        Parcelable[] arrayValues = null;
                        if (mappedKey.isEmpty()) {
                            arrayValues = bundleValues.getParcelableArray(entryKey);
                        } else {
                            arrayValues = bundleValues.getParcelableArray(mappedKey);
                        }
                        if (arrayValues != null) {
                            writeBundleArray(entryKey, arrayValues, entryItem.getRestrictions());
                        }
                    }
                    break;
            }
        }

    }


    /**
     * Writes the value and records the key only when it differs from the stored int. A stored
     * value that is absent is read as the schema default.
     */
    private void updateInt(String key, Integer intValue, Integer entryDefault) {
        int existingInt = preferences.getInt(key, entryDefault);
        logUpdate(key, existingInt, intValue);
        if (existingInt != intValue) {
            preferences.putInt(key, intValue);
            changedKeys.add(key);
        }
        // A "_length" key that shrinks, for example "items_length" going from 3 to 1, makes
        // resizeArray delete the now-unused elements of "items".
        if (key.endsWith("_length") && intValue < existingInt) {
            resizeArray(key.substring(0, key.length() - "_length".length()), false);
        }
    }

    private void updateString(String key, String stringValue, String entryDefault) {
        String existingString = preferences.getString(key, entryDefault);
        Log.d(TAG, "updateString: key:" + key + ",updatedValue:" + stringValue);
        // The hex conversion happens before the comparison, so an incoming "0x10" and a stored
        // "16" count as unchanged.
        String value = convertHexValue(stringValue);
        logUpdate(key, existingString, value);
        if (!existingString.equals(value)) {
            preferences.putString(key, value);
            changedKeys.add(key);
        }
    }

    /**
     * Reports whether an entry counts as configured. A bundle entry is configured when any child
     * validates against its nested bundle. A boolean entry is configured only when its key matches
     * a validation pattern and its value is true. Every other type returns false.
     */
    private boolean validateEntry(RestrictionEntry restrictionEntry, Bundle restrictionBundle) {
        boolean isConfigured = false;

        if (restrictionEntry.getType() == RestrictionEntry.TYPE_BUNDLE) {
            for (RestrictionEntry innerEntry : restrictionEntry.getRestrictions()) {
                // The nested bundle is fetched by the parent's key on each pass. An empty or
                // missing nested bundle makes every child skip, and the result stays false.
                Bundle innerBundle = restrictionBundle.getBundle(restrictionEntry.getKey());
                if (!(innerBundle != null && !innerBundle.isEmpty())) {
                    continue;
                }
                if (validateEntry(innerEntry, innerBundle)) {
                    isConfigured = true;
                    break;
                }
            }
        } else if (restrictionEntry.getType() == RestrictionEntry.TYPE_BOOLEAN) {
            String entryKey = restrictionEntry.getKey();
            Optional<ValidationKey> validationKeyMatch = validationKeys.stream().filter(element -> matchesKey(entryKey, element)).findFirst();
            if (validationKeyMatch.isPresent()) {
                // When the key is absent from the managed values, the stored preference decides
                // the result.
                Object entryValue = restrictionBundle.get(entryKey);
                if (entryValue == null) {
                    isConfigured = preferences.getStoredBoolean(entryKey);
                } else if (entryValue instanceof Boolean) {
                    isConfigured = (Boolean) entryValue;
                }
                logValidatedKey(entryKey, isConfigured);
            }
        }

        return isConfigured;
    }

    private void clearBundle(Bundle bundle) {
        Log.d(TAG, className + " clearBundle");
        if (bundle != null) {
            bundle.clear();
        }
    }

    /**
     * Removes the stored value of one array element's child. The key has the form
     * "<entryKey>+<index>+<childKey>", and the removal URI carries the ValueType code that matches
     * how the value was stored.
     */
    private void deleteEntry(String entryKey, RestrictionEntry entry, int index) {
        String key = entryKey + "+" + index + "+" + entry.getKey();
        Log.d(TAG, key + " is being deleted");
        switch (entry.getType()) {
            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_MULTI_SELECT:
            case RestrictionEntry.TYPE_STRING:
                preferences.remove(key, MultiProvider.createUri(this.packageName, key, ValueType.STRING.getCode()));
                break;

            case RestrictionEntry.TYPE_INTEGER:
                preferences.remove(key, MultiProvider.createUri(this.packageName, key, ValueType.INTEGER.getCode()));
                break;

            case RestrictionEntry.TYPE_BOOLEAN:
                preferences.remove(key, MultiProvider.createUri(this.packageName, key, ValueType.BOOLEAN.getCode()));
                break;

            case RestrictionEntry.TYPE_BUNDLE:
                // The children of a bundle are deleted at the same prefix and index, because
                // nested bundles inside array elements are stored as flat keys.
                for (RestrictionEntry childEntry : entry.getRestrictions()) {
                    deleteEntry(entryKey, childEntry, index);
                }
                break;
            case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                // A nested array stores its own length under "<key>_length". Each of its elements
                // is deleted using the full element key as the new prefix, and that length is then
                // set to 0.
                String arrayLengthKey = key + "_length";
                int arrayLength = preferences.getInt(arrayLengthKey, 0);
                if (arrayLength > 0) {
                    for (int arrayIndex = 0; arrayIndex < arrayLength; arrayIndex++) {
                        for (RestrictionEntry arrayEntry : entry.getRestrictions()) {
                            deleteEntry(key, arrayEntry, arrayIndex);
                        }
                        preferences.putInt(arrayLengthKey, 0);
                    }
                } else {
                    // With no stored length, the array's children are deleted at the current
                    // prefix and index, as for a bundle.
                    for (RestrictionEntry arrayEntry : entry.getRestrictions()) {
                        deleteEntry(entryKey, arrayEntry, index);
                    }
                    break;
                }
        }
    }

    /**
     * Sets uiEditable in priority order: any non-empty managed configuration locks the UI first,
     * then a true sam_enabled locks it, and otherwise the app edits its own settings.
     */
    private void determineConfigurer() {
        Bundle restrictionBundle = RestrictionUtils.getApplicationRestrictions(this.context);
        if (restrictionBundle != null && !restrictionBundle.isEmpty()) {
            Log.d(TAG, className + ".determineConfigurer Disable UI: Managed Configurations will control configuration");
            preferences.putBoolean("uiEditable", false);
        } else if (preferences.getBoolean("sam_enabled", false)) {
            Log.d(TAG, className + ".determineConfigurer Disable UI: SAM will control configuration");
            preferences.putBoolean("uiEditable", false);
        } else {
            Log.d(TAG, className + ".determineConfigurer Enable UI: Application will control its own configuration");
            preferences.putBoolean("uiEditable", true);
        }

        // Clear the Bundle
        clearBundle(restrictionBundle);

        // Notify the UI of the editable state on API 33 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent updateIntent = new Intent(updateUiAction);
            updateIntent.setPackage(this.context.getPackageName());
            this.context.sendBroadcast(updateIntent);
        }
    }

    /**
     * Turns a "0x"-prefixed string into its decimal text, so "0x1F" becomes "31". Other input,
     * including null, is returned unchanged. A malformed or out-of-int-range hex value makes
     * Integer.decode throw NumberFormatException, which is not caught here.
     */
    private String convertHexValue(String input) {
        if (input != null && input.startsWith("0x")) {
            return String.valueOf(Integer.decode(input));
        }
        return input;
    }

    /**
     * A non-null value is always stored. With no value, the default is written only when the
     * stored read returns the default, so a different stored value is kept. This also makes the
     * key exist when nothing was stored yet.
     */
    private void initializeBoolean(String key, Boolean value, boolean defaultValue) {
        boolean storedValue = preferences.getBoolean(key, defaultValue);
        if (value != null) {
            logInitValue(key, value);
            preferences.putBoolean(key, value);
        } else {
            logInitDefaults(key, defaultValue, storedValue);
            if (defaultValue == storedValue) {
                preferences.putBoolean(key, defaultValue);
            }
        }
    }

    /**
     * Seeds each top-level schema entry once at start, taking the value from the managed bundle
     * when the key is present and from storage otherwise. Unlike updateContentProvider, it sends
     * no broadcast of changed keys.
     */
    private void initializeContentProvider() {
        List<RestrictionEntry> entryList = RestrictionUtils.getDefaultRestrictions(this.context);
        if (entryList != null) {
            Bundle restrictionBundle = RestrictionUtils.getApplicationRestrictions(this.context);
            if (isConfigurationValid(entryList, restrictionBundle)) {
                for (RestrictionEntry entry : entryList) {
                    initializeEntry(entry, restrictionBundle);
                }
            }
            clearBundle(restrictionBundle);
        } else {
            Log.e(TAG, className + ".initializeContentProvider: Could not get defaults!");
        }


    }

    /**
     * Same rule as initializeBoolean: an explicit value wins, and otherwise only a stored value
     * equal to the default is rewritten.
     */
    private void initializeInt(String key, Integer value, int defaultValue) {
        int storedValue = preferences.getInt(key, defaultValue);
        if (value != null) {
            logInitValue(key, value);
            preferences.putInt(key, value);
        } else {
            logInitDefaults(key, defaultValue, storedValue);
            if (defaultValue == storedValue) {
                preferences.putInt(key, defaultValue);
            }
        }
    }

    private void registerObserver() {
        Uri samUri = Uri.parse("content://" + this.context.getPackageName() + "/boolean/preferences/" + "sam_enabled");
        this.contentResolver = this.context.getContentResolver();
        // The no-argument Handler binds to the calling thread's Looper, so onChange runs on the
        // thread that called start().
        this.samObserver = new SamContentObserver(new Handler());
        contentResolver.registerContentObserver(samUri, true, samObserver);
    }

    /**
     * Non-null values are hex-converted before storing, so initialization and update store the
     * same form of a value.
     */
    private void initializeString(String key, String value, String defaultValue) {
        String storedValue = preferences.getString(key, defaultValue);
        if (value != null) {
            value = convertHexValue(value);
            logInitValue(key, value);
            preferences.putString(key, value);
        } else {
            logInitDefaults(key, defaultValue, storedValue);
            if (defaultValue.equals(storedValue)) {
                preferences.putString(key, defaultValue);
            }
        }
    }

    /**
     * Returns false when the match type is null.
     */
    private static boolean matchesKey(String entryKey, ValidationKey validationItem) {
        if (validationItem.getMatchType() == MatchType.CONTAINS) {
            return entryKey.contains(validationItem.getPattern());
        } else if (validationItem.getMatchType() == MatchType.STARTS_WITH) {
            return entryKey.startsWith(validationItem.getPattern());
        } else if (validationItem.getMatchType() == MatchType.ENDS_WITH) {
            return entryKey.endsWith(validationItem.getPattern());
        } else if (validationItem.getMatchType() == MatchType.EQUALS) {
            return entryKey.equals(validationItem.getPattern());
        }
        return false;
    }

    /**
     * For hidden keys, only the key name is logged and neither value appears.
     */
    private void logUpdate(String key, Object currentValue, Object updatedValue) {
        if (hiddenKeys.contains(key)) {
            Log.d(TAG, className + ".updateContentProvider not logging hidden Key: " + key);
        } else {
            Log.d(TAG, className + ".updateContentProvider Key:" + key + " , Current value:" + currentValue + " , Updated value:" + updatedValue);
        }
    }

    private void logInitValue(Object entryKey, Object entryValue) {
        if (hiddenKeys.contains(entryKey)) {
            Log.d(TAG, className + ".initializeContentProvider not logging value for hidden Key: " + entryKey);
        } else {
            Log.d(TAG, className + ".initializeContentProvider Key:" + entryKey + " , App Restriction value:" + entryValue);
        }
    }

    private void logInitDefaults(Object entryKey, Object defaultValue, Object currentValue) {
        if (hiddenKeys.contains(entryKey)) {
            Log.d(TAG, className + ".initializeContentProvider not logging value for hidden Key: " + entryKey);
        } else {
            Log.d(TAG, className + ".initializeContentProvider Key:" + entryKey + " , Default Value:" + defaultValue);
            Log.d(TAG, className + ".initializeContentProvider Key:" + entryKey + " , Current value:" + currentValue);
        }
    }

    private void logValidatedKey(String key, Object value) {
        if (hiddenKeys.contains(key)) {
            Log.d(TAG, className + ".logValidatedKey not logging hidden Key: " + key);
        } else {
            Log.d(TAG, className + ".logValidatedKey Key:" + key + " , Current value:" + value);
        }
    }

    /**
     * Initializes one entry, recursing into bundles. A bundle's children receive the nested
     * bundle, or null when none is configured, so unconfigured children fall back to their stored
     * values.
     */
    private void initializeEntry(RestrictionEntry entryItem, Bundle restrictionBundle) {
        String key = entryItem.getKey();
        // A null bundle counts as having no configuration, which is how recursive calls for
        // unconfigured bundles reach the stored values.
        boolean hasConfig = restrictionBundle != null && restrictionBundle.containsKey(key);

        switch (entryItem.getType()) {
            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_STRING:
                String stringValue = hasConfig ? restrictionBundle.getString(key) : preferences.getStoredString(key);
                initializeString(key, stringValue, entryItem.getSelectedString());
                break;
            case RestrictionEntry.TYPE_MULTI_SELECT:
                // Configured selections are joined with commas. A configured key whose array is
                // null keeps the empty string.
                String multiValue = "";
                if (hasConfig) {
                    String[] multiValues = restrictionBundle.getStringArray(key);
                    if (multiValues != null) {
                        multiValue = String.join(",", multiValues);
                    }
                } else {
                    multiValue = preferences.getStoredString(key);
                }
                String multiSelectDefault = "";
                String[] allSelectedStrings = entryItem.getAllSelectedStrings();
                // The default is the comma-joined list of all selected strings, or "" when the
                // schema selects nothing.
                if (allSelectedStrings != null && allSelectedStrings.length != 0) {
                    multiSelectDefault = String.join(",", allSelectedStrings);
                }
                initializeString(key, multiValue, multiSelectDefault);
                break;
            case RestrictionEntry.TYPE_INTEGER:
                // Both branches are boxed, so a key neither stored nor configured stays null and
                // initializeInt falls back to the schema default.
                Integer intValue = hasConfig ? (Integer) restrictionBundle.getInt(key) : preferences.getStoredInt(key);
                initializeInt(key, intValue, entryItem.getIntValue());
                break;
            case RestrictionEntry.TYPE_BOOLEAN:
                Boolean boolValue = hasConfig ? (Boolean) restrictionBundle.getBoolean(key) : preferences.getStoredBoolean(key);
                initializeBoolean(key, boolValue, entryItem.getSelectedState());
                break;
            case RestrictionEntry.TYPE_BUNDLE:
                Bundle entryBundle = null;
                if (hasConfig) {
                    entryBundle = restrictionBundle.getBundle(key);
                }
                for (RestrictionEntry subEntry : entryItem.getRestrictions()) {
                    initializeEntry(subEntry, entryBundle);
                }
                break;
            case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                // Only the array length is seeded here. It is cached so that later calls to
                // resizeArray know how many elements exist, and it is written as 0 when the array
                // is absent.
                int arrayLength = preferences.getInt(key + "_length", 0);
                arrayLengths.put(key + "_length", arrayLength);
                if (arrayLength == 0) {
                    preferences.putInt(key + "_length", arrayLength);
                }
                break;
        }
    }

    /**
     * Sends the changed keys as the "keys" string-array extra to this package only, then clears
     * the set so that each broadcast carries only new changes.
     */
    private void broadcastUpdatedKeys() {
        if (changedKeys != null && !changedKeys.isEmpty()) {
            Intent intent = new Intent("com.welviro.intent.action.UPDATED_DATA");
            intent.setPackage(this.context.getPackageName());
            String[] keys = changedKeys.toArray(new String[0]);
            intent.putExtra("keys", keys);
            this.context.sendBroadcast(intent);
            changedKeys.clear();
        }
    }

    /**
     * Brings the stored elements of a bundle array in line with its new length. With reset, the
     * new length is 0. Otherwise it is read from storage. An array with no cached length is left
     * alone, because there is no old size to compare against.
     */
    private void resizeArray(String arrayKey, boolean reset) {
        String lengthKey = arrayKey + "_length";
        int newLength = reset ? 0 : preferences.getStoredInt(lengthKey);
        int oldLength = -1;
        if (arrayLengths.containsKey(lengthKey)) {
            oldLength = arrayLengths.get(lengthKey);
        }

        if (oldLength < 0) {
            return;
        }
        // If size was decreased, delete the data
        if (oldLength - newLength > 0) {
            RestrictionEntry entryFromArray = RestrictionUtils.findRestriction(arrayKey, RestrictionUtils.getManifestRestrictions(context));
            if (entryFromArray != null) {
                for (int i = newLength; i < oldLength; i++) {
                    deleteEntry(arrayKey, entryFromArray, i);
                }
            } else {
                Log.d(TAG, arrayKey + ": This Bundle array does not exist in your apps restrictions.xml");
            }

        }

        // Only a zero length is written here. Non-zero lengths are stored by the caller before it
        // calls this method.
        if (newLength == 0) {
            preferences.putInt(lengthKey, newLength);
        }
        arrayLengths.put(lengthKey, newLength);
    }

    /**
     * Writes each array element by wrapping it in a fresh bundle under the child's key and
     * applying it under "<entryKey>+<i>+<childKey>", using the first child's schema. It then
     * stores the new length and lets resizeArray delete trailing elements, so two incoming
     * elements after three stored ones remove index 2.
     */
    private void writeBundleArray(String entryKey, Parcelable[] arrayValues, RestrictionEntry[] restrictionEntries) {
        for (int i = 0; i < arrayValues.length; i++) {
            for (RestrictionEntry entry : restrictionEntries) {
                String bundleKey = entryKey + "+" + i + "+" + entry.getKey();
                Bundle bundle = new Bundle();
                bundle.putBundle(entry.getKey(), (Bundle) arrayValues[i]);
                applyEntry(bundleKey, bundle, restrictionEntries[0]);

            }
        }
        // The length is written directly, so it is not added to changedKeys and is not broadcast.
        preferences.putInt(entryKey + "_length", arrayValues.length);
        resizeArray(entryKey, false);
    }

    /**
     * Writes when the key is absent, even if the value equals the default, so that the first
     * managed boolean is always stored and reported as changed. The log shows "Not exist" in that
     * case.
     */
    private void updateBoolean(String key, Boolean value, Boolean defaultValue) {
        boolean currentValue = preferences.getBoolean(key, defaultValue);
        boolean hasKey = preferences.contains(key);
        String currentValueLogOutput = "Not exist";
        if (hasKey) {
            currentValueLogOutput = String.valueOf(currentValue);
        }
        logUpdate(key, currentValueLogOutput, value);
        if (!hasKey || currentValue != value) {
            preferences.putBoolean(key, value);
            changedKeys.add(key);
        }
    }

    /**
     * Order matters: the receiver and the observer are registered before initialization, so
     * changes that arrive during startup are not missed, and determineConfigurer runs last to set
     * uiEditable from the final state.
     */
    public void start() {
        Log.d(TAG, className + ".initializeManagedConfiguration Initializing managed Configuration ");
        IntentFilter intentFilter = new IntentFilter(android.content.Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The values are updated before the UI lock is recomputed, so listeners of both
                // broadcasts see the new data.
                updateContentProvider();
                determineConfigurer();
            }
        };
        this.context.registerReceiver(restrictionsReceiver, intentFilter);
        registerObserver();
        initializeContentProvider();
        determineConfigurer();
    }

    /**
     * With no validation keys or no managed values, the configuration counts as valid. Otherwise
     * the first bundle-type entry that validates returns true. If bundle entries were checked and
     * none validated, the last false is returned, and with no bundle entries the result stays
     * true.
     */
    public boolean isConfigurationValid(List<RestrictionEntry> restrictionEntries, Bundle mcmValues) {
        if (validationKeys.isEmpty()) {
            Log.d(TAG, "isEMMConfigurationValid" + ": App don't configure validation keys, so do not validate app restriction data.");
            return true;
        }

        boolean configurationValid = true;

        if (mcmValues != null && !mcmValues.isEmpty()) {
            for (RestrictionEntry entry : restrictionEntries) {
                if (entry.getType() == RestrictionEntry.TYPE_BUNDLE) {
                    configurationValid = validateEntry(entry, mcmValues);
                    if (configurationValid) {
                        Log.d(TAG, "isEMMConfigurationValid" + ": returning true");
                        return true;
                    }
                }
            }
            Log.d(TAG, "isEMMConfigurationValid: " + configurationValid);
        } else {
            Log.d(TAG, "isEMMConfigurationValid" + ": App is not configured with EMM, so do not validate app restriction data.");
            configurationValid = true;
        }
        return configurationValid;
    }
}
