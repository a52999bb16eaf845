/*
 * Serves preference reads and writes from either the hosting PreferencesActivity's values or
 * PreferenceHelper, chosen by useHost. With useHost set, a read prefers the host's value and falls
 * back to the helper or default, then writes the result into the host so that later reads find it
 * there. Each write is also pushed to the host's fragment, and string sets are kept as one
 * comma-joined string.
 */
package preferenceui

import android.content.Context
import androidx.preference.PreferenceDataStore
import ui.PreferencesActivity

class HybridPreferenceStore(context: Context, private val useHost: Boolean) : PreferenceDataStore() {

    private val helper: PreferenceHelper = PreferenceHelper.getInstance(context.applicationContext)
    /**
     * Null when the context is not a PreferencesActivity; then all host calls are skipped, and
     * with useHost set, reads fall through to the helper while writes are dropped.
     */
    private val host: PreferencesActivity? = context as? PreferencesActivity

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        // A host value of another type fails the cast and falls back to the helper, e.g. a stored
        // String "true" yields helper.getBoolean(key, defValue).
        return if (useHost) {
            (host?.getValue(key) as? Boolean ?: helper.getBoolean(key, defValue))
                .also { value -> host?.storeValue(key, value) }
        } else {
            helper.getBoolean(key, defValue)
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        return if (useHost) {
            (host?.getValue(key) as? Int ?: helper.getInt(key, defValue))
                .also { value -> host?.storeValue(key, value) }
        } else {
            helper.getInt(key, defValue)
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        return if (useHost) {
            (host?.getValue(key)?.toString() ?: helper.getString(key, defValue ?: ""))
                .also { value -> host?.storeValue(key, value) }
        } else {
            helper.getString(key, defValue ?: "")
        }
    }

    // Stored as a comma-separated String.
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? {
        // A stored "a,b" returns {"a", "b"}; when neither host nor helper has a value, defValues
        // is returned and its joined form is stored in the host.
        return if (useHost) {
            (host?.getValue(key)?.toString()
                ?: helper.getStringOrNull(key))
                ?.let { stored ->
                    host?.storeValue(key, stored)
                    stored.split(",").toSet()
                }
                ?: defValues?.also { values -> host?.storeValue(key, values.joinToString(",")) }
        } else {
            helper.getStringOrNull(key)?.split(",")?.toSet() ?: defValues
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        if (useHost) {
            host?.storeValue(key, value)
        } else {
            helper.putBoolean(key, value)
        }
        // Runs after either branch, so the fragment sees the new value whichever backend took it.
        host?.pushValueToFragment(key, value)
    }

    override fun putInt(key: String, value: Int) {
        if (useHost) {
            host?.storeValue(key, value)
        } else {
            helper.putInt(key, value)
        }
        host?.pushValueToFragment(key, value)
    }

    override fun putString(key: String, value: String?) {
        if (useHost) {
            host?.storeValue(key, value)
        } else {
            helper.putString(key, value)
        }
        host?.pushValueToFragment(key, value)
    }

    // Stored as a comma-separated String -- mirrors getStringSet above.
    override fun putStringSet(key: String, values: Set<String>?) {
        // An element that itself contains a comma comes back split into separate elements on read.
        val joined = values?.joinToString(",")
        if (useHost) {
            host?.storeValue(key, joined)
        } else {
            helper.putString(key, joined)
        }
        host?.pushValueToFragment(key, joined)
    }
}
