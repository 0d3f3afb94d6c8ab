/*
 * Each effect takes only the window state or Compose State it reads or writes. DisplayApplication
 * decides when an effect runs, and these functions decide what it does. kcefEffect writes
 * kcefState, and every value it writes relaunches kcefInitEffect, which starts the outage probe on
 * Ready. screenKeyEffect reads the selected key and applies that screen's bounds.
 */
package io.pelvenor.display.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.ScreenKey
import io.pelvenor.host.desktop.ScreenPlacement
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig

// The bodies of DisplayApplication's LaunchedEffects.

/** Hides the macOS menu bar and dock, so the window in [windowState] covers its whole screen. */
suspend fun startupEffect(windowState: WindowState) {
    hideMacMenuBarAndDock()
}

/** Moves and sizes the window to the screen [selectedScreenKey] names, else the primary. */
fun screenKeyEffect(windowState: WindowState, selectedScreenKey: State<ScreenKey?>) {
    // Bounds are used as dp here, just as in DisplayApplication's seeding, so the first placement
    // and every later one agree.
    val bounds = ScreenPlacement.resolve(selectedScreenKey.value).config.bounds
    windowState.position = WindowPosition.Absolute(bounds.x.dp, bounds.y.dp)
    windowState.size = DpSize(bounds.width.dp, bounds.height.dp)
}

/** Lets Cmd+Q on macOS go through the shutdown. */
suspend fun startupTaskEffect() {
    installMacQuitHandler()
}

/**
 * Starts Chromium (JBR's JCEF on macOS, KCEF elsewhere), writing each state to [kcefState]. KCEF
 * asks for a restart (reported as Initializing) after a failed install; the failure stays shown
 * until Retry.
 */
suspend fun kcefEffect(kcefState: MutableState<KcefInitState>) {
    // This write is made directly, skipping onState's guard, so a Retry from Failed always clears
    // the error and shows the loading screen.
    kcefState.value = KcefInitState.Initializing
    // The guard drops only Initializing while Failed is shown. Example: from Failed, Initializing
    // is ignored, but Downloading or Ready replaces it.
    val onState = { state: KcefInitState ->
        if (kcefState.value !is KcefInitState.Failed || state != KcefInitState.Initializing) kcefState.value = state
    }
    // Both backends report through the same guarded onState, so the rule above holds on every OS.
    if (isMacOs) jcefInit(onState) else kcefInit(onState = onState)
}

/** Starts the outage probe once Chromium is ready. */
fun kcefInitEffect(kcefState: State<KcefInitState>, outageProbe: OutageProbe) {
    // Initializing, Downloading and Failed leave the probe alone; only a Ready value starts it.
    if (kcefState.value == KcefInitState.Ready) outageProbe.start()
}

/** Starts the updater backends and the polling loop. */
suspend fun updaterEffect(updater: Updater, config: UpdaterConfig, shutdown: DesktopShutdown) {
    // shutdownRequest adapts the DesktopShutdown into the no-argument callback that the update
    // backends call.
    initUpdaterBackends(updater, config, shutdownRequest(shutdown))
}
