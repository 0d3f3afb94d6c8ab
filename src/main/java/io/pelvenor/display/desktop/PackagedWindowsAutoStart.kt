/*
 * Maps autostart queries onto WindowsPackage.startup result codes, for reading the state, enabling
 * it and disabling it.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.WindowsPackage

internal class PackagedWindowsAutoStart : AutoStart {
    override fun isInstalled(): Boolean = WindowsPackage.startup("state") in setOf(2, 4)

    override fun isInstallable(): Boolean = true

    override fun install(): Boolean = WindowsPackage.startup("enable") in setOf(2, 4)

    /**
     * Uninstall counts a different set of codes as success than install does: 0, 1 or 3.
     */
    override fun uninstall(): Boolean = WindowsPackage.startup("disable") in setOf(0, 1, 3)
}
