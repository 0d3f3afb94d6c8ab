package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.SharedDesktopPaths
import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.BackendOverrideStore")

/** Persists the backend URL override to [file], with the same contract as [DeviceTokenStore]. */
class BackendOverrideStore(private val file: File) {
    /** The stored override, or `null` when none is saved, it is blank, or it can't be read. */
    fun load(): String? {
        if (!file.exists()) return null
        // Trimmed, so a file holding only whitespace or a newline loads as no override.
        return runCatching { file.readText().trim().ifEmpty { null } }
            .onFailure { log.warn("Failed to load backend override: ${it.message}") }
            .getOrNull()
    }

    /** Saves the override atomically, or deletes the file when `value` is null or empty. */
    fun save(value: String?) {
        runCatching {
            SharedDesktopPaths.ensureAppDir()
            // A whitespace-only value isn't empty, so it is written, yet load reads it back as
            // null.
            if (value.isNullOrEmpty()) file.delete() else atomicWriteText(file, value)
        }.onFailure { log.warn("Failed to persist backend override: ${it.message}") }
    }
}
