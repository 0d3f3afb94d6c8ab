package io.pelvenor.display.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Surefire unsets XDG_CONFIG_HOME (pom.xml), so LinuxAutoStart writes under user.home/.config. */
class AutoStartTest {
    /**
     * Saved so tearDown restores them; a property that was unset is cleared, not set to null.
     */
    private val saved = listOf("jpackage.app-path", "user.home").associateWith { System.getProperty(it) }
    private val tmp = Files.createTempDirectory("autostart").toFile()
    /**
     * The space in "My App" checks that the launcher path is quoted in the unit and plist.
     */
    private val launcher = File(tmp, "My App/bin/pelvenor-display")

    @BeforeTest
    fun setUp() {
        launcher.parentFile.mkdirs()
        launcher.writeText("")
        System.setProperty("jpackage.app-path", launcher.path)
        // user.home points into the temp dir, so the unit and plist land there and are deleted
        // with it.
        System.setProperty("user.home", File(tmp, "home").path)
    }

    @AfterTest
    fun tearDown() {
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        tmp.deleteRecursively()
    }

    private fun installAndRemove(autoStart: AutoStart, file: File, expected: String) {
        assertTrue(autoStart.isInstallable())
        autoStart.install() // systemctl may be missing: the file is what counts
        assertTrue(autoStart.isInstalled())
        assertTrue(expected in file.readText(), file.readText())
        // uninstall must report success, delete the file and make isInstalled false again.
        assertTrue(autoStart.uninstall())
        assertFalse(file.exists())
        assertFalse(autoStart.isInstalled())
    }

    @Test
    fun linuxWritesAndRemovesTheUnit() = installAndRemove(
        LinuxAutoStart(),
        File(tmp, "home/.config/systemd/user/pelvenor-display.service"),
        "ExecStart=\"${launcher.absolutePath}\"",
    )

    @Test
    fun macWritesAndRemovesThePlist() = installAndRemove(
        MacAutoStart(),
        File(tmp, "home/Library/LaunchAgents/io.pelvenor.display.desktop.plist"),
        "<string>${launcher.absolutePath}</string>",
    )
}
