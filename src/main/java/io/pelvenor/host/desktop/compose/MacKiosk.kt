package io.pelvenor.host.desktop.compose

import io.pelvenor.host.desktop.AppShutdown
import java.awt.Desktop
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.compose.MacKiosk")

/** True on macOS; read by the kiosk helpers and verify mode. */
internal val isMac = System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

/**
 * Hides the macOS menu bar and dock for the kiosk; nothing on other systems.
 *
 * Stand-in on macOS: hiding both needs AppKit's presentation options on the main thread, which
 * no Java API reaches; this only logs that they stay.
 */
suspend fun hideMacMenuBarAndDockIfNeeded() {
    if (!isMac) return
    log.info("macOS menu bar and dock stay shown (no AppKit binding in this build)")
}

/**
 * On macOS, Cmd+Q counts as a deliberate shutdown ([AppShutdown]), so the shutdown guard and
 * crash relaunch see it, and is refused while an orderly shutdown is already running.
 * Nothing on other systems.
 */
suspend fun installMacQuitHandlerIfNeeded() {
    if (!isMac || !Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) return
    desktop.setQuitHandler { _, response ->
        if (AppShutdown.lifecycle.begin()) response.performQuit() else response.cancelQuit()
    }
}
