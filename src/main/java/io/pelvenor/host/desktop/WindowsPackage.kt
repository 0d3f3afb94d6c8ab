// Stand-in for the Windows MSIX package APIs (package identity, WinRT StartupTask, relaunch):
// the WinRT host is not reachable from the JVM here, so only the package-identity check is real.
package io.pelvenor.host.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.WindowsPackage")

/** kernel32's GetCurrentPackageFullName, which tells whether the process has a package identity. */
private interface PackageKernel32 : Library {
    fun GetCurrentPackageFullName(length: IntByReference, name: Pointer?): Int
}

/** Windows 15700: the process has no package identity. */
private const val APPMODEL_ERROR_NO_PACKAGE = 15700

/** Stand-in for the MSIX package host. */
object WindowsPackage {
    /** True when running from an MSIX package (the process has a package identity); false off Windows. */
    val isPackaged: Boolean by lazy {
        // The OS check comes first, so kernel32 is never loaded off Windows; lazy, so the check
        // runs once.
        System.getProperty("os.name", "").contains("windows", ignoreCase = true) && runCatching {
            // Zero length and no buffer: only the return code matters. Any code but "no package",
            // including buffer too small, counts as packaged. A load failure counts as not
            // packaged.
            Native.load("kernel32", PackageKernel32::class.java)
                .GetCurrentPackageFullName(IntByReference(0), null) != APPMODEL_ERROR_NO_PACKAGE
        }.onFailure { log.warn("WindowsPackage: package identity check failed: ${it.message}") }
            .getOrDefault(false)
    }

    /**
     * Stand-in for the WinRT StartupTask: [action] is "state", "enable" or "disable"; the real task
     * answers with a StartupTaskState code (0 Disabled, 1 DisabledByUser, 2 Enabled,
     * 3 DisabledByPolicy, 4 EnabledByPolicy). Without the host this always answers 0 (Disabled).
     */
    fun startup(action: String): Int {
        log.warn("WindowsPackage: StartupTask '$action' needs the MSIX host; stand-in reports Disabled")
        // Always 0, so every caller reads the startup task as Disabled, whatever the action.
        return 0
    }

    /** Stand-in for relaunching the package; throws, so the caller logs it and does not halt. */
    fun scheduleRelaunch() {
        // Always throws; callers must catch it.
        throw UnsupportedOperationException("package relaunch needs the MSIX host (stand-in)")
    }
}

/**
 * The Chromium payload that a packaged install ships for [app]: the `chromium/<tag>` folder beside
 * the launcher named by `jpackage.app-path`. Throws when there is none.
 */
fun chromiumInstallDir(tag: String, app: String): File {
    val launcher = System.getProperty("jpackage.app-path")
        ?: error("No installed launcher for $app (jpackage.app-path is unset)")
    // Relative to the launcher's folder. Example: launcher `/opt/pelvenor/bin/Display` and tag
    // `v1` give `/opt/pelvenor/bin/chromium/v1`.
    val dir = File(File(launcher).absoluteFile.parentFile, "chromium/$tag")
    // A plain file at that path also fails; only a directory counts.
    if (!dir.isDirectory) error("No packaged Chromium payload for $app at $dir")
    return dir
}
