/*
 * Decides once, from the device's board name, whether the device is supported. When it is not, it
 * logs an error, opens a separate screen in a fresh task and tells the caller through the callback
 * to finish its activity.
 */
package devicevalidation

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import com.welviro.preferenceui.devicevalidation.InvalidDeviceActivity
import java.lang.invoke.MethodHandles

object DeviceValidator {

    private val TAG: String = MethodHandles.lookup().lookupClass().simpleName

    fun getBoardSupported() = boardSupported

    /**
     * Evaluated once, when this object is first used, and reused by every later call.
     */
    private val boardSupported: Boolean = BoardType.BoardLookup.containsBoard(Build.BOARD)

    fun logError(logMessage: String){
        Log.e("ExamplePreferencesUI", "$TAG $logMessage")

    }

    fun enforceSupportedDevice(activity: Activity, logMessage: String, callback: (finish: Boolean) -> Unit) {

        if (!boardSupported) {

            logError(logMessage)
            // Start the invalid device activity if we're not already finishing
            if (!activity.isFinishing) {
                // CLEAR_TASK together with NEW_TASK empties the existing task, so back navigation
                // cannot return to the calling activity.
                val intent = Intent(activity, InvalidDeviceActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }

            // Signal the caller to finish the current activity
            callback(true)
        }
        else {
            callback(false)
        }
    }


}
