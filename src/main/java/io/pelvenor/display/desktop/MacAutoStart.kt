/*
 * Sets up macOS autostart by writing a launchd plist into the user's LaunchAgents folder, and
 * undoes it by deleting that file. Whether autostart is installed depends only on whether the file
 * exists.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.hardenFilePermissions

import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.MacAutoStart")

/** macOS launchd: `~/Library/LaunchAgents/io.pelvenor.display.desktop.plist`. */
class MacAutoStart : AutoStart {
    private val plistFile = File(
        System.getProperty("user.home"),
        "Library/LaunchAgents/io.pelvenor.display.desktop.plist",
    )

    override fun isInstalled(): Boolean = plistFile.exists()

    /** See [AutoStart.isInstallable]. */
    override fun isInstallable(): Boolean = installedExecutable() != null

    override fun install(): Boolean {
        val exe = installedExecutable()
        if (exe == null) {
            log.warn("Autostart install skipped: cannot detect installed PelvenorDisplay binary.")
            return false
        }
        // Creates LaunchAgents and any missing parents; writeText then replaces an existing plist
        // entirely.
        plistFile.parentFile.mkdirs()
        plistFile.writeText(plistContent(exe.absolutePath))
        // Restrict the plist's permissions after writing it.
        hardenFilePermissions(plistFile)
        return true
    }

    // Returns true when no file exists, so uninstalling twice still reports success.
    override fun uninstall(): Boolean = !plistFile.exists() || plistFile.delete()
}
