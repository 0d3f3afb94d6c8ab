/*
 * Entry point for the desktop display app. It installs the shutdown guard, creates the app
 * directory and takes the single-instance profile lock, in that order, before it chooses a mode.
 * Verify mode hands `runRenderVerify` a bridge factory and the CEF init and dispose hooks, then
 * returns. Otherwise it builds the bridge, the key and override stores, the native runtime and the
 * outage probe, and starts the wake lock and auto-start. It then blocks inside the Compose
 * `application`.
 */
package io.pelvenor.display.desktop

import androidx.compose.ui.window.application

import io.pelvenor.host.desktop.FileScreenKeyStore
import io.pelvenor.host.desktop.NativeDesktopState
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.WindowsProfileLock
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.compose.RenderVerifyBridgeHandlers
import io.pelvenor.host.desktop.compose.runRenderVerify
import io.pelvenor.host.desktop.desktopNativeRuntime
import io.pelvenor.host.desktop.installShutdownExceptionGuard

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.slf4j.LoggerFactory

/**
 * Both flags match `os.name` as a case-insensitive substring; if the property is missing, the
 * default "" makes both false.
 */
val isWindows = System.getProperty("os.name", "").contains("windows", ignoreCase = true)
val isLinux = System.getProperty("os.name", "").contains("linux", ignoreCase = true)

/**
 * The running build's version: `jpackage.app-version`, which a jpackage app image sets, else 1.7.0
 * (a run from source).
 */
val displayVersion: String = System.getProperty("jpackage.app-version") ?: "1.7.0"

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.Main")

/** Opens a URL in the system default browser via java.awt.Desktop. */
internal fun openInBrowser(url: String) {
    // Where `Desktop` is unsupported the call does nothing and logs nothing.
    if (Desktop.isDesktopSupported()) {
        try {
            // A malformed URL makes the `URI` constructor throw, and that exception is caught and
            // logged below along with any browse failure.
            Desktop.getDesktop().browse(URI(url))
        } catch (e: Exception) {
            // Failures are logged as warnings and never rethrown, so a browser problem cannot
            // reach the caller.
            log.warn("Failed to open browser for {}: {}", url, e.message)
        }
    }
}

fun main(args: Array<String>) {
    // Installed before anything else runs. See installShutdownExceptionGuard.
    installShutdownExceptionGuard()

    // Ensure the shared app directory exists. Must run before both the
    // verify-mode and desktop UI branches.
    SharedDesktopPaths.ensureAppDir()

    // Only one display instance may hold the profile lock.
    if (!WindowsProfileLock.acquire("display")) return

    // Both the verify and UI branches use this API origin.
    val apiOrigin = "https://api.signage.example"

    // Any one of these sources turns verify mode on: the `--verify` argument, the system property
    // equal to exactly "true", or the environment variable set to "1" or "true" in any case; an
    // unset variable gives null, which is not in the set.
    val verifyMode = "--verify" in args || System.getProperty("pelvenor.verify") == "true" ||
        System.getenv("PELVENOR_VERIFY")?.lowercase() in setOf("1", "true")

    if (verifyMode) {
        // A new bridge is built for each origin that `makeHandlers` receives, and the router, load
        // and request handlers are created only when their lambdas are invoked.
        runRenderVerify(
            makeHandlers = { origin ->
                val bridge = PelvenorNativeBridge(cloudBackendConfig(apiOrigin), origin)
                RenderVerifyBridgeHandlers(
                    makeRouter = { bridge.createMessageRouter() },
                    makeLoad = { bridge.createLoadHandler() },
                    makeRequest = { bridge.createRequestHandler() },
                )
            },
            jcefInit = ::jcefInit,
            kcefInit = { args, onState -> kcefInit(args, pinNativePaths = true, onState = onState) },
            kcefDispose = ::cefDispose,
            jbrCefClientOrNull = ::newJbrCefClientOrNull,
        )
        // Returning here skips the stores, the wake lock, auto-start and the UI.
        return
    }

    val productionUrl = "https://display.signage.example"
    val initialOrigin = extractOrigin(productionUrl)
    val cloudConfig = cloudBackendConfig(apiOrigin = apiOrigin)

    val bridge = PelvenorNativeBridge(cloudConfig, allowedOrigin = initialOrigin)

    val screenStore = FileScreenKeyStore(screenKeyFile)
    val backendOverrideStore = BackendOverrideStore(backendOverrideFile)

    // Native-desktop state and runtime used by the outage probe.
    val nativeState = NativeDesktopState("display")
    // `tokenProvider` reads the bridge's token on every call, so a token that changes later still
    // reaches the runtime.
    val nativeRuntime = desktopNativeRuntime(
        appOrigin = apiOrigin,
        displayOrigin = initialOrigin,
        state = nativeState,
        tokenProvider = { bridge.currentDeviceToken() },
        otaVersion = displayVersion,
    )
    val outageProbe = OutageProbe(
        scope = CoroutineScope(Dispatchers.IO),
        runtime = nativeRuntime,
    )

    // Wake lock and auto-start on the supported desktop platforms.
    if (isMacOs || isWindows || isLinux) {
        StayAwake.start()

        // Auto-start is installed only when the platform reports it as installable.
        val autoStart = currentPlatformAutoStart()
        if (autoStart.isInstallable()) autoStart.install()
    }

    // Windows only: install the crash relaunch handler.
    if (isWindows) installWindowsCrashRelaunchHandler()

    application {
        DisplayApplication(
            application = this,
            outageProbe = outageProbe,
            screenStore = screenStore,
            backendOverrideStore = backendOverrideStore,
            bridge = bridge,
            displayUrl = productionUrl,
        )
    }
}

fun extractOrigin(url: String): String {
    val idx = url.indexOf("://")
    if (idx < 0) return url
    val rest = url.substring(idx + 3)
    val slash = rest.indexOf('/')
    val hostPort = if (slash > 0) rest.substring(0, slash) else rest
    return url.substring(0, idx + 3) + hostPort
}
