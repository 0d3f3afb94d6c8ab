package io.pelvenor.display.desktop

import java.awt.event.MouseEvent
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals

class ManagerGestureTest {
    private var fired = 0
    private val panel = JPanel()
    /**
     * Installed here already. The first test installs it again and still expects one fire, so a
     * second install must not add a listener.
     */
    private val gesture = ManagerGesture(onFiveTap = { fired++ }, tapIntervalMs = 300).also { it.install(panel) }

    private fun tap(x: Int = 10, y: Int = 10, times: Int = 1) = repeat(times) {
        panel.dispatchEvent(MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false))
    }

    @Test
    fun fiveQuickTapsInTheCornerFireOnce() {
        gesture.install(panel)
        // The sixth tap must not fire a second time.
        tap(times = 6)
        assertEquals(1, fired)
    }

    @Test
    fun aTapOutsideTheCornerStartsOver() {
        tap(times = 4)
        tap(x = 200)
        tap(times = 4)
        assertEquals(0, fired)
        tap()
        assertEquals(1, fired)
    }

    @Test
    fun aTapAfterTheIntervalStartsOver() {
        tap(times = 4)
        // 400 ms exceeds tapIntervalMs (300), so the count starts over.
        Thread.sleep(400)
        tap()
        assertEquals(0, fired)
        tap(times = 4)
        assertEquals(1, fired)
    }
}
