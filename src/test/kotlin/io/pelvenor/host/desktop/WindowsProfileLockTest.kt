/*
 * Tests the profile lock across two real processes, each a child JVM running main below. Both
 * children are pointed at the same temporary XDG_DATA_HOME, so they compete for one lock. The
 * first child prints "held" and keeps the lock until its stdin closes; the second must be refused
 * and exit with 1.
 */
package io.pelvenor.host.desktop

import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals

/** Child process: takes the "display" lock and holds it until stdin closes; exits 1 when refused. */
fun main() {
    // readLine blocks until stdin is closed, so the lock is held for exactly that long; the
    // process then exits with 0.
    if (!WindowsProfileLock.acquire("display")) exitProcess(1)
    println("held")
    readLine()
}

class WindowsProfileLockTest {
    private val dataHome = Files.createTempDirectory("pelvenor-lock").toFile()

    private fun child(): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "io.pelvenor.host.desktop.WindowsProfileLockTestKt")
        // Both children share this temporary directory, so they contend for the same lock and not
        // for one under the user's real data home.
        pb.environment()["XDG_DATA_HOME"] = dataHome.path
        // stderr goes to the test's own output; stdout stays piped so the parent can read "held".
        return pb.redirectError(ProcessBuilder.Redirect.INHERIT).start()
    }

    @Test
    fun `a second process is refused the lock the first holds`() {
        val first = child()
        assertEquals("held", first.inputReader().readLine())
        // The second child runs while the first still holds the lock, so it is refused and exits
        // with 1 at once.
        assertEquals(1, child().waitFor())
        // Closing stdin ends the first child's readLine, and it exits with 0.
        first.outputStream.close()
        assertEquals(0, first.waitFor())
    }
}
