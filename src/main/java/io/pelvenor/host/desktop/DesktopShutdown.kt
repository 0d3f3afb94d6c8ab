package io.pelvenor.host.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.DesktopShutdown")

/** Orderly shutdown: [onShutdown] runs in [scope], then [exit], once per process. */
class DesktopShutdown(
    private val scope: CoroutineScope,
    private val onShutdown: suspend () -> Unit,
    private val exit: () -> Unit,
) {
    /** The first request begins the shutdown; [exit] runs even when [onShutdown] throws. Later calls do nothing. */
    fun request() {
        // Shares the once-per-process flag with crash relaunch, so a request after a relaunch has
        // begun is ignored.
        if (!AppShutdown.lifecycle.begin()) return
        log.info("Shutdown requested")
        scope.launch {
            try {
                onShutdown()
            } catch (e: Throwable) {
                log.warn("Shutdown step failed: ${e.message}")
            } finally {
                // In finally, so exit still runs when a step throws.
                exit()
            }
        }
    }
}
