/*
 * Reports autostart as absent and not installable; install fails, while uninstall always succeeds.
 */
package io.pelvenor.display.desktop

internal object NoOpAutoStart : AutoStart {
    override fun isInstalled(): Boolean = false
    override fun isInstallable(): Boolean = false
    override fun install(): Boolean = false
    override fun uninstall(): Boolean = true
}
