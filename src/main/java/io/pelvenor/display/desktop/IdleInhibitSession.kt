package io.pelvenor.display.desktop

import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.LinuxIdleInhibitor")

/**
 * Holds the desktop idle inhibitors for the running Display.
 *
 * [start] opens the bus and acquires the inhibitors on its own daemon thread, retrying after each
 * of [retryDelaysMs] while nothing is granted. [stop] releases them by closing the bus. Failures
 * are logged and never reach the caller.
 *
 * [open], [launch] and [sleep] are injectable so the lifecycle can be driven with a fake bus and
 * an inline launcher.
 */
class IdleInhibitSession(
  private val open: () -> InhibitBus,
  private val launch: (Runnable) -> Unit = {
    thread(isDaemon = true, name = "linux-idle-inhibitor") { it.run() }
  },
  private val retryDelaysMs: List<Long> = idleInhibitRetryDelaysMs,
  private val sleep: (Long) -> Unit = Thread::sleep,
) {
  private val lock = Any()
  private var started = false
  private var stopped = false
  private var bus: InhibitBus? = null

  /** Opens the bus and acquires the inhibitors off-thread. Idempotent; never throws. */
  fun start() {
    synchronized(lock) {
      // The flag is set under the lock before launching, so two racing callers start at most one
      // acquire thread, and a failed launch is never retried.
      if (started) return
      started = true
    }
    runCatching { launch(Runnable { acquire() }) }
      .onFailure { log.warn("LinuxIdleInhibitor: cannot start the acquire thread: ${it.message}") }
  }

  /** Releases the inhibitors by closing the bus; idempotent. Never throws. */
  fun stop() {
    val held = synchronized(lock) {
      stopped = true
      // The bus is cleared as it is taken, so a second stop finds null and closes nothing twice.
      bus.also { bus = null }
    }
    // The bus is closed outside the lock.
    held?.closeQuietly()
  }

  private fun acquire() {
    val opened = runCatching { open() }
      .onFailure { log.warn("LinuxIdleInhibitor: cannot open the session bus: ${it.message}") }
      .getOrNull() ?: return

    var granted = acquireIdleInhibitors(opened)
    // Retry after each delay until something is granted or the session is stopped.
    for (delayMs in retryDelaysMs) {
      // Stop is rechecked before every sleep, so a stop during the retries ends the wait at the
      // next delay instead of running the whole schedule.
      if (granted.isNotEmpty() || synchronized(lock) { stopped }) break
      log.info("LinuxIdleInhibitor: no idle inhibitor granted; retrying in $delayMs ms")
      sleep(delayMs)
      granted = acquireIdleInhibitors(opened)
    }

    if (granted.isNotEmpty()) {
      // Check-and-publish is one critical section: a concurrent `stop()` either runs before it
      // (we see `stopped` and close the bus here) or after it (it takes the published bus).
      val published = synchronized(lock) {
        // A stop that ran during acquisition found no bus to close, so publishing here would leak
        // an open bus that nothing releases.
        if (stopped) {
          false
        } else {
          bus = opened
          log.info("LinuxIdleInhibitor: idle inhibitors held via ${granted.joinToString()}")
          true
        }
      }
      if (published) {
        return
      }
      // `stop()` already ran, so release what we hold.
    }
    // Reached both when nothing was granted and when stop won the race; only the first case warns.
    if (granted.isEmpty()) log.warn(
      "LinuxIdleInhibitor: no desktop granted an idle inhibitor; screen blanking is not blocked",
    )
    opened.closeQuietly()
  }

  private fun InhibitBus.closeQuietly() {
    runCatching { close() }.onFailure { log.warn("LinuxIdleInhibitor: close failed: ${it.message}") }
  }
}
