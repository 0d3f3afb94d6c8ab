package io.pelvenor.host.desktop.updater

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.WinSparkleBridge")

/** JNA binding of the parts of WinSparkle's C API (WinSparkle.dll) the display uses. */
@Suppress("FunctionName")
internal interface WinSparkleLibrary : Library {
    fun win_sparkle_set_appcast_url(url: String)
    /** Returns 1 when the key was accepted. */
    fun win_sparkle_set_eddsa_public_key(pubkey: String): Int
    fun win_sparkle_set_app_details(companyName: WString, appName: WString, appVersion: WString)
    fun win_sparkle_set_shutdown_request_callback(callback: ShutdownRequestCallback)
    fun win_sparkle_init()
}

/** WinSparkle's `void (*)(void)` shutdown request: the installer is about to run. */
internal fun interface ShutdownRequestCallback : Callback {
    fun invoke()
}

/** WinSparkle, the native updater on Windows, driven through [WinSparkleLibrary]. */
object WinSparkleBridge {
    private var lib: WinSparkleLibrary? = null
    /** Held so the native callback is not garbage-collected. */
    private var shutdownRequest: ShutdownRequestCallback? = null

    /** True once WinSparkle.dll is loaded. */
    val loaded: Boolean get() = lib != null

    /** True once [init] started WinSparkle; polling stops then. */
    @Volatile
    var started: Boolean = false
        private set

    /** Loads WinSparkle.dll on Windows; loads nothing elsewhere. */
    fun ensureLoaded(isWindows: Boolean) {
        // A successful load is kept; a failed one leaves lib null, so a later call tries again.
        if (!isWindows || lib != null) return
        // Any load failure is logged and leaves [loaded] false instead of throwing.
        lib = runCatching { Native.load("WinSparkle", WinSparkleLibrary::class.java) }
            .onFailure { log.warn("WinSparkle.dll not loaded; polling updater stays in charge", it) }
            .getOrNull()
    }

    /** Configures WinSparkle with the appcast, its EdDSA key and app details, then starts it. */
    fun init(
        config: UpdaterConfig,
        winSparkleEdPubKey: String,
        appVersion: String,
        companyName: String,
        appName: String,
        shutdownCallback: () -> Unit,
    ) {
        // Without the DLL nothing is configured and [started] stays false, so polling stays in
        // charge.
        val l = lib ?: return
        l.win_sparkle_set_appcast_url(config.windowsAppcastUrl)
        // A rejected key is only logged; startup goes on.
        if (l.win_sparkle_set_eddsa_public_key(winSparkleEdPubKey) != 1) log.warn("WinSparkle rejected the EdDSA public key")
        l.win_sparkle_set_app_details(WString(companyName), WString(appName), WString(appVersion))
        // Kept in a field so the native function pointer stays valid for as long as WinSparkle may
        // call it.
        shutdownRequest = ShutdownRequestCallback { shutdownCallback() }.also(l::win_sparkle_set_shutdown_request_callback)
        // WinSparkle reads its settings at init, so every set call above must come first.
        l.win_sparkle_init()
        // Set only after init returned without throwing.
        started = true
    }
}
