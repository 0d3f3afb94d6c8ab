package io.pelvenor.display.desktop

/**
 * The slice of a session-bus connection the idle inhibitor needs, kept behind an interface so it
 * can be replaced.
 */
interface InhibitBus : AutoCloseable {
  /** Issues the inhibit call described by [call]. */
  fun inhibit(call: InhibitCall): Boolean
}
