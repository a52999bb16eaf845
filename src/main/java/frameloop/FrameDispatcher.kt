package frameloop

import dispatch.MainDispatcher

/**
 * Dispatcher for the Android main thread, backed by a Handler.
 */
public sealed class FrameDispatcher : MainDispatcher()
