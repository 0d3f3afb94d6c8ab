package io.pelvenor.display.desktop

import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.WindowsAutoStart")

/**
 * Windows autostart via `HKCU\Software\Microsoft\Windows\CurrentVersion\Run`.
 *
 * HKCU run entries are per-user and start automatically at user logon.
 * Install / uninstall / query are each a single `reg.exe` subprocess call.
 *
 * Command path: the installed exe detected at runtime via
 * [installedExecutable], quoted per Windows Run-key convention (unquoted
 * paths with spaces break the value).
 */
class WindowsAutoStart : AutoStart {
    private val keyPath = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private val valueName = "PelvenorDisplay"

    /**
     * reg.exe query exits non-zero when the value is absent, so a missing entry, a timeout or a
     * failed launch all report false.
     */
    override fun isInstalled(): Boolean =
        runReg("query", keyPath, "/v", valueName).success

    override fun isInstallable(): Boolean = installedExecutable() != null

    override fun install(): Boolean {
        // Without a detected executable there is nothing to point the Run value at, so install
        // reports failure instead of writing an empty command.
        val exe = installedExecutable() ?: run {
            log.warn("Autostart install skipped: cannot detect installed PelvenorDisplay.exe.")
            return false
        }
        // /d is the value data; quote the path so a path containing spaces
        // is parsed as a single executable.
        return runReg(
            "add", keyPath,
            "/v", valueName,
            "/t", "REG_SZ",
            "/d", quoteWindowsRunValue(exe.absolutePath),
            "/f",
        ).success
    }

    override fun uninstall(): Boolean {
        // Deleting a value that does not exist makes reg.exe fail, so an absent entry
        // short-circuits to success.
        if (!isInstalled()) return true // idempotent
        return runReg("delete", keyPath, "/v", valueName, "/f").success
    }

    /** Outcome of a single `reg.exe` invocation. */
    private data class RegResult(val success: Boolean)

    /**
     * Run `reg.exe` with the given arguments and capture (success). Wraps
     * ProcessBuilder + waitFor with a 5-second timeout and consistent
     * logging on failure.
     */
    private fun runReg(vararg args: String): RegResult {
        val cmd = listOf("reg.exe") + args
        return try {
            val proc = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()
            // Stderr is merged into stdout and never read; a bounded wait keeps a hung reg.exe
            // from blocking the caller.
            val finished = proc.waitFor(5, TimeUnit.SECONDS)
            if (!finished) {
                proc.destroyForcibly()
                log.warn("reg.exe ${args.first()} timed out after 5s")
                return RegResult(false)
            }
            RegResult(proc.exitValue() == 0)
        } catch (ex: Exception) {
            // firstOrNull covers the case where no arguments were passed.
            log.warn("reg.exe ${args.firstOrNull() ?: "?"} failed: ${ex.message}")
            RegResult(false)
        }
    }
}
