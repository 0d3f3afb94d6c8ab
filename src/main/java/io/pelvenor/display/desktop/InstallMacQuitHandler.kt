/*
 * Suspending wrapper that calls installMacQuitHandlerIfNeeded and adds no logic of its own.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.compose.installMacQuitHandlerIfNeeded

suspend fun installMacQuitHandler() {
    installMacQuitHandlerIfNeeded()
}
