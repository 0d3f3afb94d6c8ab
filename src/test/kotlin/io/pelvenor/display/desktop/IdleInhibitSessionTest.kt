package io.pelvenor.display.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

class IdleInhibitSessionTest {
    private class FakeBus(val answer: (InhibitCall) -> Boolean) : InhibitBus {
        var closes = 0
        override fun inhibit(call: InhibitCall) = answer(call)
        override fun close() { closes++ }
    }

    private val sleeps = mutableListOf<Long>()
    /**
     * The executor runs the task on the calling thread, so start() returns once retries end.
     * Sleeps (1, 2, 3) are recorded, not waited.
     */
    private fun session(bus: FakeBus, onSleep: () -> Unit = {}) =
        IdleInhibitSession({ bus }, { it.run() }, listOf(1, 2, 3), { sleeps += it; onSleep() })

    @Test
    fun retriesUntilGrantedThenStopReleases() {
        var round = 0
        // Granted only on the third round, so sleeps 1 and 2 come first.
        val bus = FakeBus { it.service == "org.freedesktop.ScreenSaver" && ++round == 3 }
        val s = session(bus)
        s.start()
        assertEquals(listOf(1L, 2L), sleeps)
        assertEquals(0, bus.closes)
        s.stop()
        // A second stop must not close the bus again.
        s.stop()
        assertEquals(1, bus.closes)
    }

    @Test
    fun stopDuringRetriesEndsTheScheduleAndCloses() {
        val bus = FakeBus { false }
        lateinit var s: IdleInhibitSession
        // Stopping during the first sleep ends the retries after that one delay.
        s = session(bus) { s.stop() }
        s.start()
        assertEquals(listOf(1L), sleeps)
        assertEquals(1, bus.closes)
    }

    @Test
    fun stopRacingThePublishClosesTheGrantedBus() {
        lateinit var s: IdleInhibitSession
        // stop() runs inside the granting call, before start() has finished with the bus; that bus
        // must still be closed exactly once.
        val bus = FakeBus { s.stop(); true }
        s = session(bus)
        s.start()
        s.stop()
        assertEquals(emptyList(), sleeps)
        assertEquals(1, bus.closes)
    }

    @Test
    fun aThrowingCallCountsAsNotGranted() {
        val bus = FakeBus { if (it.service == "org.gnome.SessionManager") error("boom") else true }
        assertEquals(listOf("org.freedesktop.ScreenSaver"), acquireIdleInhibitors(bus))
    }
}
