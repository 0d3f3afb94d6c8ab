/*
 * Draws the display window from state owned by DisplayApplication. It reads the updater, Sparkle
 * and KCEF states to decide what to show. The manager overlay's actions write back through the
 * MutableStates and the file stores. A change to selectedScreenKey relaunches DisplayApplication's
 * screen effect, and a new backendOverride reaches DisplayBrowserScreen on the next recomposition.
 * Banner and Retry clicks launch their suspend work in a scope tied to this composable.
 */
package io.pelvenor.display.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState
import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.FileScreenKeyStore
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.ScreenKey
import io.pelvenor.host.desktop.ScreenPlacement
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.SparkleUiState
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState
import kotlinx.coroutines.launch

/**
 * The display window's content: the update or Sparkle banner above the Chromium screen (loading,
 * error or browser by [kcefState]), and the manager overlay over all of it while
 * [showManagerOverlay] is true. Five taps in the top-left corner of the window open the overlay.
 * [windowState] is moved by DisplayApplication's screen effect, not here.
 */
@Composable
fun FrameWindowScope.MainWindowBody(
    windowState: WindowState,
    showManagerOverlay: MutableState<Boolean>,
    selectedScreenKey: MutableState<ScreenKey?>,
    updater: Updater,
    shutdown: DesktopShutdown,
    bridge: PelvenorNativeBridge,
    displayUrl: String,
    outageProbe: OutageProbe,
    backendOverrideStore: BackendOverrideStore,
    screenStore: FileScreenKeyStore,
    sparkleUiState: State<SparkleUiState>,
    sparkleStarted: State<Boolean>,
    updaterState: State<UpdaterState?>,
    kcefState: MutableState<KcefInitState>,
    backendOverride: MutableState<String?>,
) {
    // Coroutines launched from banner buttons and Retry run here and are cancelled if the body
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the gesture and its tap count survive recomposition. The same instance is
    // handed to DisplayBrowserScreen as well as installed on the window.
    val gesture = remember { ManagerGesture(onFiveTap = { showManagerOverlay.value = true }) }
    // The window forwards its mouse listeners to the Compose content, so the taps count over the
    // loading and error screens too.
    LaunchedEffect(window) { gesture.install(window) }
    // Built once, since it only holds SparkleBridge function references. Both install actions call
    // installUpdate, and the four dismiss-style actions all call dismiss.
    val sparkleActions = remember {
        DisplaySparkleBannerActions(
            onInstall = SparkleBridge::installUpdate,
            onDismissAvailable = SparkleBridge::dismiss,
            onCancelDownload = SparkleBridge::cancelDownload,
            onInstallAndRelaunch = SparkleBridge::installUpdate,
            onLater = SparkleBridge::dismiss,
            onAcknowledgeError = SparkleBridge::dismiss,
            onAcknowledgeUpToDate = SparkleBridge::dismiss,
        )
    }
    MaterialTheme(colorScheme = darkColorScheme()) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Read into a local so the null check in the else branch smart-casts it for
                // DisplayUpdateBanner.
                val state = updaterState.value
                // The Sparkle banner wins: once Sparkle has started, the updater's banner is
                // hidden even when its state is not null.
                if (sparkleStarted.value) {
                    DisplaySparkleBanner(sparkleUiState.value, sparkleActions)
                } else if (state != null) {
                    // Each callback that does network or install work launches a coroutine, so the
                    // click handler returns at once.
                    DisplayUpdateBanner(
                        state = state,
                        onDownload = { scope.launch { refreshOrDownloadAvailable(updater, it, shutdown) } },
                        onSkip = { updater.skip(it) },
                        onOpenReleasePage = ::openInBrowser,
                        onCheckForUpdate = { scope.launch { runUpdateCheck(updater) } },
                        onRetryDownload = { scope.launch { refreshAndDownloadHydrated(updater, shutdown) } },
                    )
                }
                // weight(1f) gives the Chromium area all the height the banner leaves.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    when (val kcef = kcefState.value) {
                        // Downloading's percent is cut by toInt, so 42.7 shows as 42%. Failed's
                        // Retry reruns kcefEffect, which first resets the state to Initializing.
                        KcefInitState.Initializing -> LoadingScreen("Starting Chromium…")
                        is KcefInitState.Downloading -> LoadingScreen("Downloading Chromium… ${kcef.percent.toInt()}%")
                        is KcefInitState.Failed -> ErrorScreen(kcef.message) { scope.launch { kcefEffect(kcefState) } }
                        // The browser is composed only on Ready, the same value that makes
                        // kcefInitEffect start the outage probe.
                        KcefInitState.Ready ->
                            DisplayBrowserScreen(bridge, displayUrl, outageProbe, backendOverride.value, gesture)
                    }
                }
            }
            // While this is true the dialog stays open; onDismiss and the dialog's close request
            // both set it back to false.
            if (showManagerOverlay.value) {
                // Remembered inside the if, so each opening starts from the saved override and
                // lists the screens attached now.
                val overrideText = remember { mutableStateOf(backendOverride.value.orEmpty()) }
                val showScreenMenu = remember { mutableStateOf(false) }
                val screens = remember { mutableStateOf(ScreenPlacement.choices()) }
                // Rebuilt on each recomposition; the lambdas only close over states and stores.
                // onSetBackendOverride saves before updating state, while onMoveToScreen updates
                // state first, which relaunches the screen effect, and then saves.
                val actions = ManagerOverlayActions(
                    onRepair = { bridge.clearPairedDeviceToken() },
                    onSetBackendOverride = { value ->
                        backendOverrideStore.save(value)
                        backendOverride.value = value
                    },
                    onMoveToScreen = { key ->
                        selectedScreenKey.value = key
                        screenStore.save(key)
                    },
                    onDismiss = { showManagerOverlay.value = false },
                    onQuit = { shutdown.request() },
                )
                // A dialog window of its own at the window's bounds, so the overlay shows above the
                // browser's surface too, which Swing draws over the window's Compose content.
                DialogWindow(
                    onCloseRequest = actions.onDismiss,
                    state = rememberDialogState(windowState.position, windowState.size),
                    title = "Manager Access",
                    undecorated = true,
                ) {
                    // ManagerOverlayDialogContent returns a composable function that is invoked
                    // right away inside the dialog.
                    ManagerOverlayDialogContent(actions, overrideText, showScreenMenu, screens)()
                }
            }
        }
    }
}
