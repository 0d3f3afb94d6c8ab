/*
 * Works like downloadHydrated and passes the same updater and hydrated state to the same download
 * step, but builds its shutdown callback through hydratedShutdownRequest.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

suspend fun downloadHydratedFromAvailable(
    updater: Updater,
    hydrated: UpdaterState.Available,
    shutdown: DesktopShutdown,
) {
    downloadHydratedAndMaybeExit(
        updater = updater,
        hydrated = hydrated,
        maybeShutdown = hydratedShutdownRequest(shutdown),
    )
}
