package io.pelvenor.display.desktop

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Collections
import java.util.WeakHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Declared once at file level, private to this file like the other loggers in this package.
 */
private val log: Logger = LoggerFactory.getLogger("io.pelvenor.display.desktop.ManagerGesture")

/**
 * Five-tap corner gesture.
 *
 * Shared interaction logic for the manager-overlay corner trigger.
 * [createCornerMouseListener] returns the AWT MouseListener that counts
 * clicks within the top-left [CORNER_SIZE_PX]px region.
 *
 * The core fires [onFiveTap] when [TAP_COUNT] taps are counted within
 * [tapIntervalMs] ms of each other. Taps exceeding the interval reset the counter.
 *
 * [install] attaches the AWT MouseListener to a heavyweight Component and guards
 * against double-registration with a weak set.
 */
class ManagerGesture(
    private val onFiveTap: () -> Unit,
    private val tapIntervalMs: Long = 1500L,
) {
    /**
     * Mutable counters with no synchronization; they are only touched from the listener's AWT
     * event callbacks.
     */
    private var tapCount  = 0
    private var lastTapMs = 0L

    // Weak set so components the listener was installed on can still be garbage-collected.
    private val installedOn: MutableSet<Component> = Collections.newSetFromMap(WeakHashMap())

    companion object {
        /** How many rapid taps fire the manager overlay. */
        const val TAP_COUNT = 5
        /** Top-left corner region in pixels that counts as the trigger area. */
        const val CORNER_SIZE_PX = 80
    }

    /**
     * Returns an AWT [MouseAdapter] listener that fires [onFiveTap] after [TAP_COUNT]
     * clicks clustered within [tapIntervalMs] ms of each other in the top-left corner.
     *
     * Suitable for use with [Component.addMouseListener] / [Component.removeMouseListener].
     */
    fun createCornerMouseListener(): MouseAdapter = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            // The bounds are inclusive, so with CORNER_SIZE_PX 80 a click at (80, 80) still
            // counts, giving an 81 by 81 px area.
            if (e.x <= CORNER_SIZE_PX && e.y <= CORNER_SIZE_PX) {
                val now = System.currentTimeMillis()
                // A gap of exactly tapIntervalMs still counts as continuous; only a strictly
                // longer gap resets the count.
                if (now - lastTapMs > tapIntervalMs) {
                    tapCount = 0
                }
                tapCount++
                lastTapMs = now
                // Resetting before the callback means a sixth quick tap starts a new count at 1
                // instead of firing again.
                if (tapCount >= TAP_COUNT) {
                    tapCount = 0
                    log.debug("5-tap corner gesture — opening manager overlay")
                    onFiveTap()
                }
            } else {
                // A click anywhere outside the corner cancels a sequence in progress.
                tapCount = 0
            }
        }
    }

    /**
     * Attaches [createCornerMouseListener] to [component] exactly once.
     * A second call with the same [component] is a no-op.
     */
    fun install(component: Component) {
        // The set's add() returns false on a repeat, which blocks adding a second listener that
        // would count each click twice.
        if (!installedOn.add(component)) return
        component.addMouseListener(createCornerMouseListener())
    }
}
