package io.pelvenor.host.desktop

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.ShutdownExceptionGuard")

/**
 * The trailing dots keep other packages whose names merely begin with the same text from matching.
 */
private val skiaPackages = listOf("org.jetbrains.skia.", "org.jetbrains.skiko.")

/**
 * True when a shutdown has begun and [t] (or a cause) was raised by Skia/Skiko, judged by its
 * class or stack frames. Nothing is benign before a shutdown has begun.
 */
fun isBenignSkiaShutdown(t: Throwable): Boolean =
    AppShutdown.begun.get() && generateSequence(t) { it.cause }.any { c ->
        skiaPackages.any { p -> c.javaClass.name.startsWith(p) || c.stackTrace.any { it.className.startsWith(p) } }
    }

/** Wraps the default uncaught-exception handler so Skia teardown noise after shutdown is dropped. */
fun installShutdownExceptionGuard() {
    // Captured before the swap, so the earlier handler still gets everything not dropped.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, t ->
        when {
            // Walking the causes also catches a Skia throwable wrapped in another exception.
            isBenignSkiaShutdown(t) -> log.debug("Dropped Skia throwable during shutdown: {}", t.toString())
            previous != null -> previous.uncaughtException(thread, t)
            else -> {
                // What the JVM prints when no handler is set.
                System.err.print("Exception in thread \"${thread.name}\" ")
                t.printStackTrace()
            }
        }
    }
}
