/*
 * Sets up the display app's long-lived objects and effects, then shows the main window. It
 * remembers one shutdown handler, the KCEF state, the overlay flag, the saved screen key and
 * backend override, and a single Updater. It collects the Updater and Sparkle flows into State. It
 * launches the MainEffects bodies: the update flow, macOS menu bar hiding, screen placement, the
 * quit handler, Chromium start and outage-probe start. The window's first bounds come from the
 * saved screen, and windows below get an exception handler that drops benign Skia shutdown
 * throwables. Everything is then handed to MainWindowContent as State objects and plain
 * references.
 */
package io.pelvenor.display.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import io.pelvenor.host.desktop.DesktopShutdown
import io.pelvenor.host.desktop.FileScreenKeyStore
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.ScreenPlacement
import io.pelvenor.host.desktop.isBenignSkiaShutdown
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.Updater

/**
 * Body of main's `application { … }` block.
 *
 * Owns `shutdown`/`displayUpdaterConfig`/`updater`, built in this
 * composable's scope, and hands them to the window content.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DisplayApplication(
    application: ApplicationScope,
    outageProbe: OutageProbe,
    screenStore: FileScreenKeyStore,
    backendOverrideStore: BackendOverrideStore,
    bridge: PelvenorNativeBridge,
    displayUrl: String,
) {
    // This scope is cancelled when DisplayApplication leaves composition, so any coroutine
    // DesktopShutdown launches in it ends with the composition.
    val scope = rememberCoroutineScope()
    val shutdown = remember {
        // Remembered so recomposition never builds a second instance; the two lambdas run the
        // outage-probe and stay-awake stop and the application exit.
        DesktopShutdown(scope, { stopOutageAndAwake(outageProbe) }, { application.exitApplication() })
    }

    /** KCEF (Kotlin CEF) init lifecycle, starting at [KcefInitState.Initializing]. */
    val kcefState = remember { mutableStateOf<KcefInitState>(KcefInitState.Initializing) }

    /** Manager-overlay visibility. */
    val showManagerOverlay = remember { mutableStateOf(false) }

    /** Picked [io.pelvenor.host.desktop.ScreenKey], loaded from [FileScreenKeyStore]. */
    val selectedScreenKey = remember { mutableStateOf(screenStore.load()) }

    /** Backend override, loaded from [BackendOverrideStore]. */
    val backendOverride = remember { mutableStateOf(backendOverrideStore.load()) }

    // Display updater config, built once.
    val displayUpdaterConfig = remember { buildDisplayUpdaterConfig() }
    // One Updater shared by the update effect and the window content.
    // `remember` so a recomposition does NOT rebuild it.
    val updater = remember {
        // The Updater is built from the config remembered just above, so it uses the same
        // UpdaterConfig instance that updaterEffect receives.
        Updater(displayUpdaterConfig).apply {
            // The Updater compares releases against the running build's version.
            setRunningVersionFn { displayVersion }
        }
    }
    // Observe the Updater's state; passed to the window content.
    val updaterState = updater.state.collectAsState()

    // Sparkle UI state and start flag, observed for the window content.
    val sparkleUiState = SparkleBridge.uiState.collectAsState()
    // Both flows are collected here, above the window content, so the content reads State objects
    // instead of collecting the flows itself.
    val sparkleStarted = SparkleBridge.started.collectAsState()

    // Update flow, started once.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the update flow runs once for this composition and is cancelled only
        // when it leaves.
        updaterEffect(updater, displayUpdaterConfig, shutdown)
    }

    // Resolve the saved screen and seed the window's bounds from it.
    // `WindowPlacement.Floating` keeps the window in windowed mode so the
    // absolute `position` applies.
    val initialScreen = remember { ScreenPlacement.resolve(selectedScreenKey.value) }
    // initialScreen is remembered, so these seed bounds reflect only the key loaded at first
    // composition; every later move goes through screenKeyEffect instead.
    val targetBounds = initialScreen.config.bounds
    // Bounds values are used directly as dp, so a bounds of 1920 by 1080 becomes a 1920.dp by
    // 1080.dp window.
    val windowState = rememberWindowState(
        placement = WindowPlacement.Floating,
        position = WindowPosition.Absolute(targetBounds.x.dp, targetBounds.y.dp),
        size = DpSize(targetBounds.width.dp, targetBounds.height.dp),
    )
    // Keyed on Unit, so the macOS menu bar and dock are hidden once per composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        startupEffect(windowState)
    }
    // Keyed on the selected key: picking another screen cancels the running effect and starts a
    // new one with the new key.
    LaunchedEffect(selectedScreenKey.value) {
        // It also runs on the first composition, applying the same bounds that already seeded
        // windowState, so the window position and size are set twice at start.
        screenKeyEffect(windowState, selectedScreenKey)
    }
    LaunchedEffect(Unit) {
        // Runs once, like startupEffect, so the macOS quit handler is installed a single time.
        startupTaskEffect()
    }

    // Kick off KCEF once; the effect updates [kcefState].
    LaunchedEffect(Unit) {
        // Only this launch is tied to Unit; the Retry button on the error screen runs kcefEffect
        // again in its own scope.
        kcefEffect(kcefState)
    }

    // Keyed on the state value, so this effect is cancelled and relaunched on every KCEF state
    // transition, including any transition it makes itself.
    LaunchedEffect(kcefState.value) {
        // kcefInitEffect does not suspend, so each relaunch only checks the current state once;
        // only Ready starts the probe.
        kcefInitEffect(kcefState, outageProbe)
    }

    // Window exception policy: a benign Skia shutdown throwable is
    // suppressed; anything else goes to the default Compose handler.
    val windowExceptionHandlerFactory = remember {
        // Built inside remember so every window shares one factory instance across recompositions;
        // the per-window handler is still created for each window passed in.
        WindowExceptionHandlerFactory { window ->
            WindowExceptionHandler { throwable ->
                if (!isBenignSkiaShutdown(throwable)) {
                    // Non-benign throwables are delegated to a freshly obtained default handler
                    // for this window rather than swallowed.
                    DefaultWindowExceptionHandlerFactory.exceptionHandler(window).onException(throwable)
                }
            }
        }
    }

    // Installed above MainWindowContent so windows created inside it pick up the suppressing handler.
    CompositionLocalProvider(
        LocalWindowExceptionHandlerFactory provides windowExceptionHandlerFactory,
    ) {
        // MainWindowContent's result is invoked here, inside the provider's content, so the
        // windows it creates read the factory provided above.
        MainWindowContent(
            windowState = windowState,
            showManagerOverlay = showManagerOverlay,
            selectedScreenKey = selectedScreenKey,
            updater = updater,
            shutdown = shutdown,
            bridge = bridge,
            displayUrl = displayUrl,
            outageProbe = outageProbe,
            backendOverrideStore = backendOverrideStore,
            screenStore = screenStore,
            sparkleUiState = sparkleUiState,
            sparkleStarted = sparkleStarted,
            updaterState = updaterState,
            kcefState = kcefState,
            backendOverride = backendOverride,
        ).invoke()
    }
}
