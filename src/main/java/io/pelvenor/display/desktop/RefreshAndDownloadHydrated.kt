/*
 * Asks the updater to refresh and download, and passes the hydrated state it gives the callback to
 * downloadHydrated with the same shutdown.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.updater.Updater

suspend fun refreshAndDownloadHydrated(
    updater: Updater,
    shutdown: DesktopShutdown,
) {
    updater.refreshAndDownload { hydrated ->
        downloadHydrated(
            updater = updater,
            hydrated = hydrated,
            shutdown = shutdown,
        )
    }
}
