package io.pelvenor.display.desktop

/** Persisted crash-loop counter: the window's start (epoch ms) and the crashes inside it. */
internal data class CrashCountState(val windowStartMs: Long, val count: Int)

/** The state to persist after a crash and whether to relaunch. */
internal data class CrashCountDecision(val state: CrashCountState, val shouldRelaunch: Boolean)
