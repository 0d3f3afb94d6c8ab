package io.pelvenor.display.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WindowsCrashRelaunchTest {
    private fun next(prev: CrashCountState?, now: Long) = nextCrashCountState(prev, now)

    @Test
    fun crashCountRules() {
        // First crash seeds the window.
        assertEquals(CrashCountDecision(CrashCountState(1_000, 1), true), next(null, 1_000))
        // Inside the window (its last ms included) the count grows and still relaunches.
        assertEquals(
            CrashCountDecision(CrashCountState(1_000, 4), true),
            next(CrashCountState(1_000, 3), 1_000 + CRASH_WINDOW_MS),
        )
        // The (MAX+1)th crash inside the window gives up.
        assertEquals(
            CrashCountDecision(CrashCountState(1_000, MAX_CRASHES_PER_WINDOW + 1), false),
            next(CrashCountState(1_000, MAX_CRASHES_PER_WINDOW), 2_000),
        )
        // After the window, and on a clock that went backwards, the window restarts.
        val late = 1_001 + CRASH_WINDOW_MS
        // late is 1 ms past the window's last ms (1_000 + CRASH_WINDOW_MS). The old count is
        // dropped even though it is above the limit.
        assertEquals(
            CrashCountDecision(CrashCountState(late, 1), true),
            next(CrashCountState(1_000, MAX_CRASHES_PER_WINDOW + 3), late),
        )
        // A now earlier than windowStart restarts the window at now.
        assertEquals(
            CrashCountDecision(CrashCountState(500, 1), true),
            next(CrashCountState(1_000, MAX_CRASHES_PER_WINDOW), 500),
        )
    }

    @Test
    fun parserRoundTripsAndRejectsMalformed() {
        // An epoch-millisecond start checks that a Long survives the round trip.
        val state = CrashCountState(1_700_000_000_000, 3)
        assertEquals(state, parseCrashCountState(formatCrashCountState(state)))
        // Null, blank, a missing windowStart and a non-numeric count all give null.
        for (bad in listOf(null, " ", "count=2\n", "windowStart=1\ncount=x\n")) {
            assertNull(parseCrashCountState(bad), "$bad")
        }
    }
}
