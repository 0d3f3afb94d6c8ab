/*
 * Downloads an update whose assets are already hydrated, handing the shared download step a
 * shutdown callback built by downloadShutdownRequest from the given DesktopShutdown.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

suspend fun downloadHydrated(
    updater: Updater,
    hydrated: UpdaterState.Available,
    shutdown: DesktopShutdown,
) {
    downloadHydratedAndMaybeExit(
        updater = updater,
        hydrated = hydrated,
        maybeShutdown = downloadShutdownRequest(shutdown),
    )
}
