package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.WindowsPackage
import java.io.File

/** Start-at-login for the installed Display launcher; one implementation per OS. */
interface AutoStart {
    /** True when the login entry is in place. */
    fun isInstalled(): Boolean

    /** True when there is an installed launcher (or package) to start at login. */
    fun isInstallable(): Boolean

    /** Writes the login entry; true on success. */
    fun install(): Boolean

    /** Removes the login entry; true when none is left. */
    fun uninstall(): Boolean
}

/** This OS's [AutoStart]; [NoOpAutoStart] on any other OS. */
fun currentPlatformAutoStart(): AutoStart = when {
    // The packaged check must come first, or every Windows install would take the plain Windows
    // branch.
    isWindows && WindowsPackage.isPackaged -> PackagedWindowsAutoStart()
    isWindows -> WindowsAutoStart()
    isMacOs -> MacAutoStart()
    isLinux -> LinuxAutoStart()
    else -> NoOpAutoStart
}

/**
 * The installed launcher that started this process, named by the `jpackage.app-path` system
 * property that a jpackage app image sets; null when unset or missing (a run from source).
 */
fun installedExecutable(): File? =
    System.getProperty("jpackage.app-path")?.let(::File)?.takeIf { it.exists() }

/** The Run-key value: the path in double quotes, so a path with spaces names one executable. */
fun quoteWindowsRunValue(path: String): String = "\"$path\""

/**
 * A systemd user unit that starts [exePath] in the graphical session and restarts it after a
 * failure. The path is quoted per systemd's rules (backslash and quote escaped, `%` doubled).
 */
fun systemdUnitContent(exePath: String): String {
    // Backslashes are escaped first, so those added before quotes aren't doubled again. Example:
    // `/opt/my "app"/run%1` becomes `/opt/my \"app\"/run%%1`. Doubling `%` keeps systemd from
    // reading `%h`-style specifiers.
    val quoted = exePath.replace("\\", "\\\\").replace("\"", "\\\"").replace("%", "%%")
    return """
        |[Unit]
        |Description=Pelvenor Display
        |After=graphical-session.target
        |PartOf=graphical-session.target
        |
        |[Service]
        |ExecStart="$quoted"
        |Restart=on-failure
        |RestartSec=5
        |
        |[Install]
        |WantedBy=graphical-session.target
        |""".trimMargin()
}

/** A LaunchAgent plist that runs [exePath] at load under MacAutoStart's label. */
fun plistContent(exePath: String): String {
    // `&` goes first, so the `&` of the `&lt;` and `&gt;` added after it isn't escaped a second
    // time. Quotes need no escaping in element text.
    val escaped = exePath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return """
        |<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        |<plist version="1.0">
        |<dict>
        |    <key>Label</key>
        |    <string>io.pelvenor.display.desktop</string>
        |    <key>ProgramArguments</key>
        |    <array>
        |        <string>$escaped</string>
        |    </array>
        |    <key>RunAtLoad</key>
        |    <true/>
        |</dict>
        |</plist>
        |""".trimMargin()
}
