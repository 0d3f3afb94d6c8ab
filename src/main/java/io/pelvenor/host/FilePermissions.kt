/*
 * Sets a file to owner-only read and write on file systems with POSIX permissions, does nothing on
 * other file systems, and logs a warning instead of throwing if the change fails.
 */
package io.pelvenor.host

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.FilePermissions")

/** Makes [file] owner-only read/write where the file system has POSIX permissions; best-effort. */
fun hardenFilePermissions(file: File) {
    val path = file.toPath()
    // Returning here keeps setPosixFilePermissions from throwing UnsupportedOperationException on
    // a file system without a POSIX attribute view.
    if ("posix" !in path.fileSystem.supportedFileAttributeViews()) return
    runCatching { Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------")) }
        .onFailure { log.warn("Failed to restrict permissions of {}: {}", file, it.message) }
}
