package io.pelvenor.display.desktop

import com.jetbrains.cef.JCefAppConfig
import dev.datlag.kcef.KCEF
import io.pelvenor.host.DeviceUserAgent
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.WindowsPackage
import io.pelvenor.host.desktop.chromiumInstallDir
import io.pelvenor.host.desktop.compose.KcefInitState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.cef.CefApp
import org.cef.CefClient
import org.cef.CefSettings
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger =
    LoggerFactory.getLogger("io.pelvenor.display.desktop.KcefBootstrap")

/**
 * A missing os.name property is treated as not macOS.
 */
val isMacOs: Boolean = (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)

/**
 * Shuts the CEF runtime down: JCEF on macOS, KCEF elsewhere.
 */
fun cefDispose() {
    if (isMacOs) jcefDispose() else kcefDispose()
}

/** Chrome version reported in the user-agent product. */
private const val PELVENOR_CEF_USER_AGENT_PRODUCT = "Chrome/137.0.0.0"

/** Chromium release tag that KCEF downloads and installs. */
private const val KCEF_RELEASE_TAG = "jbr-release-25.0.3b329.124"

/**
 * The product string is the pinned Chrome token followed by the desktop token for the running
 * version ([displayVersion]), separated by a single space.
 */
private fun pelvenorDesktopUserAgentProduct(): String = "$PELVENOR_CEF_USER_AGENT_PRODUCT ${DeviceUserAgent.desktopToken(displayVersion)}"

/**
 * Creates a client from the JCEF app started by [jcefInit], or returns null
 * when no such app is running.
 */
fun newJbrCefClientOrNull(): CefClient? = cefAppRef.get()?.createClient()

/**
 * The [CefApp] created by [initCefAppOnEdt]. Null before startup and after
 * [jcefDispose].
 */
private val cefAppRef: AtomicReference<CefApp?> = AtomicReference(null)

/** The JCEF on Maven Central has no CefApp.isTerminated; the global app state tells the same. */
private val CefApp.isTerminated: Boolean
    get() = CefApp.getState() == CefApp.CefAppState.TERMINATED

/**
 * JCEF off-screen init for macOS (JetBrains Runtime).
 *
 * Reuses a live [CefApp] if one exists. Otherwise calls [CefApp.startup] and
 * creates the app on the EDT via [SwingUtilities].
 *
 * [onState] first receives [KcefInitState.Initializing], then
 * [KcefInitState.Ready] once the app reports INITIALIZED, or
 * [KcefInitState.Failed] if startup returns false, app creation throws, or the
 * app terminates or shuts down before initialization completes.
 */
suspend fun jcefInit(onState: (KcefInitState) -> Unit) {
    onState(KcefInitState.Initializing)
    // Runs before startup so the remote-mode flag is in place when CefApp starts.
    enableJcefRemoteMode()
    val existing = cefAppRef.get()
    // A terminated app in the reference is not reused; startup runs again and the reference is
    // replaced on the EDT.
    if (existing != null && !existing.isTerminated) {
        log.info("jcefInit: reusing existing CefApp instance")
        onState(KcefInitState.Ready)
        return
    }
    val appConfig = JCefAppConfig.getInstance()
    val cefSettings = appConfig.cefSettings
    // Keep JCEF's profile/cache under the app directory.
    val cacheDir = File(SharedDesktopPaths.getAppDir(), "display-kcef-cache")
    cacheDir.mkdirs()
    cefSettings.cache_path = cacheDir.absolutePath
    cefSettings.windowless_rendering_enabled = true
    cefSettings.user_agent_product = pelvenorDesktopUserAgentProduct()

    val appArgs = buildJcefAppArgs(appConfig.appArgs)
    log.info("jcefInit: OSR/remote mode; calling CefApp.startup with args={}", appArgs.toList())

    // The continuation resumes exactly once: notify is guarded by a compare-and-set, so a later
    // callback (for example a TERMINATED after INITIALIZED) neither reports a second state nor
    // resumes again.
    suspendCancellableCoroutine<Unit> { cont ->
        val notified = AtomicBoolean(false)

        fun notify(state: KcefInitState) {
            if (notified.compareAndSet(false, true)) {
                onState(state)
                if (cont.isActive) cont.resume(Unit)
            }
        }

        val startupOk = CefApp.startup(appArgs)
        if (!startupOk) {
            notify(KcefInitState.Failed("CefApp.startup() returned false"))
            return@suspendCancellableCoroutine
        }
        // CefApp must be created on the EDT; startup runs on the calling thread first, and a false
        // result fails without ever posting to the EDT.
        SwingUtilities.invokeLater { initCefAppOnEdt(cefSettings, ::notify) }
    }
}

/**
 * Turns on JCEF remote mode through reflection when `CefApp.setIsRemoteEnabled`
 * exists; if it doesn't, this only logs.
 */
private fun enableJcefRemoteMode() {
    try {
        val method = CefApp::class.java.getDeclaredMethod("setIsRemoteEnabled", Boolean::class.javaPrimitiveType)
        method.invoke(null, true)
    } catch (_: Throwable) {
        log.debug("jcefInit: setIsRemoteEnabled not available — relying on system property")
    }
}

/**
 * Appends the whitespace-separated extra flags from the PELVENOR_CEF_ARGS
 * environment variable to [baseArgs].
 */
private fun buildJcefAppArgs(baseArgs: Array<String>): Array<String> {
    val extra = System.getenv("PELVENOR_CEF_ARGS")?.trim().orEmpty()
    // Runs of whitespace count as a single separator; an unset or blank variable adds nothing, so
    // the base arguments pass through unchanged.
    val tokens = if (extra.isEmpty()) emptyList() else extra.split(Regex("\\s+")).filter { it.isNotEmpty() }
    return (baseArgs.toList() + tokens).toTypedArray()
}

private fun initCefAppOnEdt(
    cefSettings: CefSettings,
    notify: (KcefInitState) -> Unit,
) {
    try {
        val app = CefApp.getInstance(cefSettings)
        // The app is stored before its state is checked, so jcefDispose can release it even when
        // init reports Failed below.
        cefAppRef.set(app)
        val stateNow = CefApp.getState()
        log.info("jcefInit: CefApp.getInstance returned; state={}", stateNow)
        // The app may already be terminal; fail before registering the callback.
        if (stateNow == CefApp.CefAppState.TERMINATED || stateNow == CefApp.CefAppState.SHUTTING_DOWN) {
            notify(KcefInitState.Failed("CefApp is in terminal state $stateNow after getInstance"))
            return
        }
        // An app that is already initialized may never fire onInitialization again, so Ready is
        // reported directly instead of waiting for the callback.
        if (stateNow == CefApp.CefAppState.INITIALIZED) {
            notify(KcefInitState.Ready)
            return
        }
        app.onInitialization { initState ->
            log.info("jcefInit: CefAppState → {}", initState)
            when (initState) {
                CefApp.CefAppState.INITIALIZED -> notify(KcefInitState.Ready)
                // The app went down before finishing init; fail so the
                // caller is not left waiting.
                CefApp.CefAppState.TERMINATED,
                CefApp.CefAppState.SHUTTING_DOWN,
                -> notify(KcefInitState.Failed("CefApp terminated during init: $initState"))
                else -> { /* wait */ }
            }
        }
    } catch (t: Throwable) {
        log.error("jcefInit: exception on EDT", t)
        // Reporting here also resumes the suspended jcefInit; without it a throw on the EDT would
        // leave the caller waiting forever.
        notify(KcefInitState.Failed(t.message ?: "Unknown JCEF init error"))
    }
}

/**
 * Disposes the JCEF app started by [jcefInit], if any. Idempotent.
 */
fun jcefDispose() {
    // getAndSet clears the reference first, so repeated or concurrent calls dispose a given app at
    // most once.
    val app = cefAppRef.getAndSet(null) ?: return
    try {
        if (!app.isTerminated) app.dispose()
    } catch (t: Throwable) {
        log.warn("jcefDispose: dispose failed: ${t.message}")
    }
}

/**
 * KCEF init on the IO dispatcher: installs the pinned Chromium release (or
 * uses the packaged payload), forwards [cefArgs], applies the settings and
 * reports progress through [onState]. With [pinNativePaths] the helper and
 * resource paths are set explicitly.
 */
suspend fun kcefInit(
    cefArgs: List<String> = emptyList(),
    pinNativePaths: Boolean = false,
    onState: (KcefInitState) -> Unit,
) {
    withContext(Dispatchers.IO) {
            val installDir =
                try {
                    if (WindowsPackage.isPackaged) {
                        chromiumInstallDir(
                            KCEF_RELEASE_TAG,
                            "display",
                        )
                    } else {
                        // The directory name includes the release tag, so changing the tag
                        // installs into a fresh directory instead of mixing payloads.
                        File(SharedDesktopPaths.getAppDir(), "display-kcef-bundle-$KCEF_RELEASE_TAG")
                    }
                } catch (failure: Exception) {
                    log.error("Cannot prepare Chromium payload", failure)
                    onState(KcefInitState.Failed(failure.message ?: "Cannot prepare Chromium payload"))
                    // Returning here skips KCEF entirely; Failed is the only state reported.
                    return@withContext
                }
            val cacheDir =
                File(SharedDesktopPaths.getAppDir(), "display-kcef-cache")
            installDir.mkdirs()
            cacheDir.mkdirs()

            KCEF.initBlocking(
                builder = {
                    // 1. Install dir; download the pinned release tag.
                    installDir(installDir)
                    download {
                        github { release(KCEF_RELEASE_TAG) }
                    }

                    // 2. Forward extra CEF args.
                    if (cefArgs.isNotEmpty()) {
                        addArgs(*cefArgs.toTypedArray())
                    }

                    // 3. Progress sink — Downloading(pct), then Ready once the
                    //    legacy bundle has been cleared.
                    progress {
                        onDownloading { percent ->
                            onState(KcefInitState.Downloading(percent))
                        }
                        onInitialized {
                            try {
                                // The untagged directory name is the one used before the tagged
                                // name above; deleting it only reclaims disk space, so any failure
                                // is logged and Ready is still reported.
                                val legacy = File(SharedDesktopPaths.getAppDir(), "display-kcef-bundle")
                                if (legacy.exists() && !legacy.deleteRecursively()) {
                                    error("Cannot remove legacy Display Chromium bundle")
                                }
                            } catch (t: Throwable) {
                                log.warn("Cannot reclaim legacy Display Chromium bundle: ${t.message}")
                            }
                            onState(KcefInitState.Ready)
                        }
                    }

                    settings {
                        // Profile/application cache.
                        cachePath = cacheDir.absolutePath
                        userAgentProduct = pelvenorDesktopUserAgentProduct()
                        // Name the helper explicitly when pinned, packaged or
                        // on Windows; a packaged install must ship the helper.
                        val packaged = WindowsPackage.isPackaged
                        // With none of these conditions KCEF keeps its own default helper,
                        // resource and locale paths.
                        if (pinNativePaths || packaged || isWindows) {
                            val helper =
                                File(
                                    installDir,
                                    if (isWindows) "jcef_helper.exe" else "jcef_helper",
                                )
                            // A packaged install cannot download a helper later, so a missing file
                            // is an error here rather than a later launch failure.
                            if (packaged && !helper.isFile) {
                                error("Missing packaged Chromium subprocess $helper")
                            }
                            browserSubProcessPath =
                                helper.absolutePath
                            // Resolve resources and locales from the install dir.
                            resourcesDirPath = installDir.absolutePath
                            localesDirPath = File(installDir, "locales").absolutePath
                        }
                        locale = "en-US"
                    }
                },
                onError = { error ->
                    val msg = error?.message ?: "Unknown KCEF error"
                    log.error("KCEF init failed: $msg", error)
                    onState(KcefInitState.Failed(msg))
                },
                onRestartRequired = {
                    log.warn("KCEF restart required — re-initialising")
                    onState(KcefInitState.Initializing)
                },
            )
    }
}

/**
 * Disposes KCEF via [KCEF.disposeBlocking]; failures are logged and ignored.
 */
fun kcefDispose() {
    try {
        KCEF.disposeBlocking()
    } catch (e: Throwable) {
        log.warn("KCEF dispose failed: ${e.message}")
    }
}
