/*
 * Picks a download path from the assetsHydrated flag of an available update: an unhydrated state
 * goes through the updater's refresh-and-download callback, and a hydrated one is downloaded
 * directly.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

suspend fun refreshOrDownloadAvailable(
    updater: Updater,
    available: UpdaterState.Available,
    shutdown: DesktopShutdown,
) {
    // Without hydrated assets the update info is refreshed first, then downloaded.
    if (!available.assetsHydrated) {
        updater.refreshAndDownload { hydrated ->
            downloadHydratedFromAvailable(
                updater = updater,
                hydrated = hydrated,
                shutdown = shutdown,
            )
        }
        // Returning here stops an unhydrated state from also reaching the direct download below.
        return
    }
    downloadAvailableAndMaybeExit(
        updater = updater,
        available = available,
        maybeShutdown = availableShutdownRequest(shutdown),
    )
}
