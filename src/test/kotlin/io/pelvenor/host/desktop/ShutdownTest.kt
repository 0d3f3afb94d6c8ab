/*
 * Checks two things. The first is the shutdown sequence, which runs its step at most once and
 * still exits when that step throws. The second is the default uncaught-exception guard, which
 * drops a throwable thrown from Skia only after the global AppShutdown.begun flag is set.
 */
package io.pelvenor.host.desktop

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShutdownTest {
    /**
     * AppShutdown.begun is global, so it is reset after each test to keep later tests starting
     * from false.
     */
    @AfterTest
    fun reset() = AppShutdown.begun.set(false)

    @Test
    fun `the shutdown runs once and exits even when its step throws`() {
        AppShutdown.begun.set(false)
        var steps = 0
        var exits = 0
        runBlocking {
            coroutineScope {
                // coroutineScope waits for any work the shutdown launches in this scope before the
                // counts are read.
                val shutdown = DesktopShutdown(this, { steps++; error("probe stop failed") }, { exits++ })
                shutdown.request()
                // The second request must do nothing, so both counts stay at 1.
                shutdown.request()
            }
        }
        assertEquals(1, steps)
        assertEquals(1, exits)
        assertTrue(AppShutdown.begun.get())
    }

    @Test
    fun `the guard drops a Skia throwable only after shutdown began`() {
        // The JVM-wide default handler is swapped for a recording one and restored in finally, so
        // other tests keep the original.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passed = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, t -> passed += t }
        try {
            // The guard wraps the current default handler, here the recording one, and becomes the
            // new default.
            installShutdownExceptionGuard()
            val guard = Thread.getDefaultUncaughtExceptionHandler()
            val skia = IllegalStateException("surface closed").apply {
                // A top stack frame in org.jetbrains.skia is what marks this throwable as coming
                // from Skia.
                stackTrace = arrayOf(StackTraceElement("org.jetbrains.skia.Surface", "close", null, -1))
            }
            val other = IllegalStateException("app fault")
            AppShutdown.begun.set(false)
            // Before shutdown the Skia throwable passes through. After shutdown it is dropped
            // while the other one still passes, which gives [skia, other].
            guard.uncaughtException(Thread.currentThread(), skia)
            AppShutdown.begun.set(true)
            guard.uncaughtException(Thread.currentThread(), skia)
            guard.uncaughtException(Thread.currentThread(), other)
            assertEquals(listOf<Throwable>(skia, other), passed)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
