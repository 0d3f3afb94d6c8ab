package io.pelvenor.display.desktop

import io.pelvenor.host.hardenFilePermissions

import java.io.File
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.LinuxAutoStart")

/**
 * Linux autostart via systemd-user. Writes a unit file at
 * `$XDG_CONFIG_HOME/systemd/user/pelvenor-display.service` (falling back to
 * `~/.config`) and enables it with `systemctl --user`.
 *
 * [install] resolves the path via [installedExecutable].
 */
class LinuxAutoStart : AutoStart {
    /**
     * A blank XDG_CONFIG_HOME is treated as unset, falling back to ~/.config.
     */
    private val xdgConfigHome: File = System.getenv("XDG_CONFIG_HOME")
        ?.takeIf { it.isNotBlank() }
        ?.let(::File)
        ?: File(System.getProperty("user.home"), ".config")

    private val unitFile = File(xdgConfigHome, "systemd/user/pelvenor-display.service")

    /**
     * Only checks the file; it does not check whether systemd has the unit enabled.
     */
    override fun isInstalled(): Boolean = unitFile.exists()

    /** See [AutoStart.isInstallable]. */
    override fun isInstallable(): Boolean = installedExecutable() != null

    override fun install(): Boolean {
        val exe = installedExecutable()
        if (exe == null) {
            log.warn("Autostart install skipped: cannot detect installed pelvenor-display binary.")
            return false
        }
        // Writing atomically means a crash mid-write never leaves a partial unit that systemd
        // would read.
        atomicWriteText(unitFile, systemdUnitContent(exe.absolutePath))
        // Restrict the unit file's permissions after writing it.
        hardenFilePermissions(unitFile)
        // systemd must reload before it can enable a newly written unit; a failed reload is
        // ignored and enable decides the result.
        runSystemctl("daemon-reload")
        return runSystemctl("enable", "pelvenor-display.service")
    }

    override fun uninstall(): Boolean {
        // Nothing to remove counts as success.
        if (!unitFile.exists()) return true
        // Disabling first removes the enable symlinks while the unit still exists; a failed
        // disable does not stop the delete.
        runSystemctl("disable", "pelvenor-display.service")
        val deleted = unitFile.delete()
        runSystemctl("daemon-reload")
        // Only the file deletion decides the result.
        return deleted
    }

    private fun runSystemctl(vararg args: String): Boolean {
        val cmd = mutableListOf("systemctl", "--user").apply { addAll(args) }
        return try {
            // Merging stderr into stdout leaves one stream; it is not drained, so very large
            // output could stall until the timeout.
            val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // Cap the wait and force-kill so a hung systemd-user instance
            // can't block the calling thread.
            val finished = process.waitFor(5, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                log.warn("systemctl --user ${args.firstOrNull() ?: "?"} timed out after 5s")
                return false
            }
            // exitValue is only valid here because the process has finished.
            val ok = process.exitValue() == 0
            if (!ok) log.warn("systemctl --user ${args.joinToString(" ")} exited ${process.exitValue()}")
            ok
        } catch (ex: Exception) {
            log.warn("systemctl --user ${args.firstOrNull() ?: "?"} failed: ${ex.message}")
            false
        }
    }
}
