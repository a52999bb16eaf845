package dispatch

/**
 * Runs blocks on the main thread.
 */
public abstract class MainDispatcher {
    /**
     * Runs [block] on the main thread, after the blocks dispatched before it.
     */
    public abstract fun dispatch(block: Runnable)
}
