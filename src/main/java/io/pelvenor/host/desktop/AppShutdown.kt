package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides, atomically, that the process is ending: a deliberate shutdown or a crash relaunch,
 * never both.
 */
class ShutdownLifecycle(private val begun: AtomicBoolean = AtomicBoolean()) {
    /** Begins the shutdown; true only for the first caller. */
    fun begin(): Boolean = begun.compareAndSet(false, true)

    /** Runs [block] only while no shutdown has begun; the relaunch then counts as one. */
    fun relaunchIfRunning(block: () -> Unit) {
        // begin() sets the shared flag, so after a relaunch a shutdown request does nothing, and
        // the reverse.
        if (begin()) block()
    }
}

/** The process-wide shutdown state. */
object AppShutdown {
    /** Set once a shutdown (or crash relaunch) has begun. */
    val begun = AtomicBoolean(false)
    /**
     * Wraps the same flag, so the Skia guard sees what begin() sets.
     */
    val lifecycle = ShutdownLifecycle(begun)
}
