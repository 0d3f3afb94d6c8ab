package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.SharedDesktopPaths
import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.DeviceTokenStore")

/**
 * Persists the device token to [file]. Saving makes sure the shared app directory exists and
 * writes the file atomically.
 */
class DeviceTokenStore(private val file: File) {
  /** The stored token, or `null` when none is saved or it can't be read. */
  fun load(): String? {
    if (!file.exists()) return null
    // Whitespace-only content counts as no token, and a read error is logged and reported as null
    // rather than thrown.
    return runCatching { file.readText().trim().ifEmpty { null } }
      .onFailure { log.warn("Failed to load device token: ${it.message}") }
      .getOrNull()
  }

  /** Saves the new token, or deletes the file when `token` is null or empty. */
  fun save(token: String?) {
    runCatching {
      // The directory is created before either branch, so even a delete needs it to exist;
      // failures are logged, never thrown.
      SharedDesktopPaths.ensureAppDir()
      if (token.isNullOrEmpty()) {
        file.delete()
      } else {
        atomicWriteText(file, token)
      }
    }.onFailure { log.warn("Failed to persist device token: ${it.message}") }
  }
}
