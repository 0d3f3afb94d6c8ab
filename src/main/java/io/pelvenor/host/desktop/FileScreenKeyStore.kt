package io.pelvenor.host.desktop

import java.io.File
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.FileScreenKeyStore")

/** Keeps the picked screen's [ScreenKey] in [file] as JSON. */
class FileScreenKeyStore(private val file: File) {
    /** The saved key, or `null` when none is saved or it can't be read. */
    fun load(): ScreenKey? {
        // A missing file is the plain no-choice case and logs nothing. A corrupt one logs and
        // yields null, so resolve falls back to the primary.
        if (!file.exists()) return null
        return runCatching { Json.decodeFromString<ScreenKey>(file.readText()) }
            .onFailure { log.warn("Failed to load screen key: ${it.message}") }
            .getOrNull()
    }

    /** Saves [key], or deletes the file when it is null. */
    fun save(key: ScreenKey?) {
        runCatching {
            if (key == null) {
                file.delete()
            } else {
                // Creates the parent folder; the file is written in place, not through
                // atomicWriteText.
                file.parentFile?.mkdirs()
                file.writeText(Json.encodeToString(key))
            }
        }.onFailure { log.warn("Failed to persist screen key: ${it.message}") }
    }
}
