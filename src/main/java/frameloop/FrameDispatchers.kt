package frameloop

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@Volatile
private var choreographer: Choreographer? = null

/**
 * Dispatcher for the Android main thread, or null if it can't be constructed.
 */
@JvmField
public val dispatcher: FrameDispatcher? = runCatching {
    // Any failure, such as a missing createAsync method, leaves dispatcher null instead of
    // throwing.
    HandlerFrameDispatcher(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

public fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
        // Handler.createAsync is looked up by reflection
        val createAsyncMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        // createAsync is static, so the receiver is null.
        return createAsyncMethod.invoke(null, looper) as Handler
    }
    return Handler(looper)
}
