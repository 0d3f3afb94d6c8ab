/*
 * Suspending wrapper that calls hideMacMenuBarAndDockIfNeeded and adds no logic of its own.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.compose.hideMacMenuBarAndDockIfNeeded

suspend fun hideMacMenuBarAndDock() {
    hideMacMenuBarAndDockIfNeeded()
}
