package io.pelvenor.display.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/**
 * Writes [text] to a temp file beside [file] and moves it over [file] atomically, so readers see
 * the old or the new content, never a part. Creates the parent folder.
 */
internal fun atomicWriteText(file: File, text: String) {
    val dir = file.absoluteFile.parentFile.apply { mkdirs() }
    // Same folder as the target, so the atomic move stays on one file system.
    val tmp = File.createTempFile(".${file.name}", ".tmp", dir)
    try {
        tmp.writeText(text)
        Files.move(tmp.toPath(), file.toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
    } finally {
        // Does nothing after a successful move; after a failure it removes the leftover temp file.
        tmp.delete()
    }
}
