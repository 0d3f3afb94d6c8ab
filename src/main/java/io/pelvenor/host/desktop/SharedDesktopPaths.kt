package io.pelvenor.host.desktop

import java.io.File

/** The per-user data folder that the Pelvenor desktop programs share. */
object SharedDesktopPaths {
    /**
     * Windows `%LOCALAPPDATA%`, macOS `~/Library/Application Support`, elsewhere `$XDG_DATA_HOME`
     * or `~/.local/share`, each with a `Pelvenor` folder inside. Computed on each call.
     */
    fun getAppDir(): File {
        // An empty default sends an unknown OS to the XDG branch.
        val os = System.getProperty("os.name", "").lowercase()
        val home = System.getProperty("user.home")
        // An unset LOCALAPPDATA falls back under home; an empty XDG_DATA_HOME counts as unset.
        val base = when {
            "windows" in os -> System.getenv("LOCALAPPDATA")?.let(::File) ?: File(home, "AppData/Local")
            "mac" in os -> File(home, "Library/Application Support")
            else -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() }?.let(::File)
                ?: File(home, ".local/share")
        }
        return File(base, "Pelvenor")
    }

    /** [getAppDir], created if it does not exist yet. */
    fun ensureAppDir(): File = getAppDir().apply { mkdirs() }
}
