package io.pelvenor.display.desktop

import com.sun.jna.Library

/** JNA binding for kernel32's SetThreadExecutionState. */
internal interface Kernel32Library : Library {
    /**
     * The flags go in as a bitmask; the result is the previous state, or 0 on failure.
     */
    fun SetThreadExecutionState(esFlags: Int): Int
}
