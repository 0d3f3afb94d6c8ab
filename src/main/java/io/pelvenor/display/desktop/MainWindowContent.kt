/*
 * Builds the main display window and hands everything it needs to MainWindowBody; the class keeps
 * no logic beyond that hand-off. The constructor collects the window state, the services (updater,
 * shutdown, native bridge, outage probe, stores) and the State objects the caller owns, and invoke
 * passes each of them through unchanged. Because the MutableState fields are passed by reference,
 * MainWindowBody and the caller see each other's writes to overlay visibility, the selected
 * screen, KCEF init state and the backend override.
 */
package io.pelvenor.display.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.FileScreenKeyStore
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.ScreenKey
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.SparkleUiState
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Composable content for the main, undecorated display Window().
 * Closing the window from the window system is ignored; shutdown goes through [shutdown].
 */
class MainWindowContent(
    private val windowState: WindowState,
    private val showManagerOverlay: MutableState<Boolean>,
    private val selectedScreenKey: MutableState<ScreenKey?>,
    private val updater: Updater,
    private val shutdown: DesktopShutdown,
    private val bridge: PelvenorNativeBridge,
    private val displayUrl: String,
    private val outageProbe: OutageProbe,
    private val backendOverrideStore: BackendOverrideStore,
    private val screenStore: FileScreenKeyStore,
    private val sparkleUiState: State<SparkleUiState>,
    private val sparkleStarted: State<Boolean>,
    private val updaterState: State<UpdaterState?>,
    private val kcefState: MutableState<KcefInitState>,
    private val backendOverride: MutableState<String?>,
) {
    /**
     * Has to be called from inside a composition, which emits the Window and recomposes it.
     */
    @Composable
    fun invoke() {
        Window(
            onCloseRequest = {},
            state          = windowState,
            title          = "Pelvenor Display",
            undecorated    = true,
        ) {
            // Every constructor property is forwarded by name, so a new property has to be added
            // both to the constructor and to this call.
            MainWindowBody(
                windowState         = windowState,
                showManagerOverlay  = showManagerOverlay,
                selectedScreenKey   = selectedScreenKey,
                updater             = updater,
                shutdown            = shutdown,
                bridge              = bridge,
                displayUrl          = displayUrl,
                outageProbe         = outageProbe,
                backendOverrideStore = backendOverrideStore,
                screenStore         = screenStore,
                sparkleUiState      = sparkleUiState,
                sparkleStarted      = sparkleStarted,
                updaterState        = updaterState,
                kcefState           = kcefState,
                backendOverride     = backendOverride,
            )
        }
    }
}
