package io.pelvenor.host.desktop

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.WindowsProfileLock")

/**
 * Single-instance lock: an OS file lock on `<name>.lock` in the app dir, held for the life of the
 * process. Despite the name it works on every OS.
 */
object WindowsProfileLock {
    /** Locks kept referenced so they stay held until the process ends. */
    private val held = mutableListOf<FileLock>()

    /** True when this process now holds the lock for [name]; false, logged, when another holds it. */
    @Synchronized
    fun acquire(name: String): Boolean {
        val file = File(SharedDesktopPaths.ensureAppDir(), "$name.lock")
        // The channel is not closed on refusal: on POSIX, closing any descriptor of the file would
        // drop a lock this process already holds on it.
        val channel = FileChannel.open(file.toPath(), CREATE, WRITE)
        val lock = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            log.warn("Another instance holds the profile lock {}; exiting", file)
            return false
        }
        held += lock
        return true
    }
}
