/*
 * Implements FrameDispatcher by queueing each block on the handler's looper, where blocks run one
 * at a time in posting order.
 */
package frameloop

import android.os.Handler

/**
 * Posts each block to [handler], so blocks run in order on the handler's thread.
 */
internal class HandlerFrameDispatcher(private val handler: Handler) : FrameDispatcher() {
    override fun dispatch(block: Runnable) {
        handler.post(block)
    }
}
