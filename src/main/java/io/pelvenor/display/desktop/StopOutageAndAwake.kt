package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.OutageProbe

/**
 * Stops the outage probe and sleep-prevention on shutdown.
 * The KCEF browser is disposed in every case, even if one of the stops throws.
 */
suspend fun stopOutageAndAwake(outageProbe: OutageProbe) {
    // stop() on the probe runs first; if it throws, StayAwake.stop() is skipped, but the finally
    // block still disposes CEF.
    try {
        outageProbe.stop()
        StayAwake.stop()
    } finally {
        cefDispose()
    }
}
