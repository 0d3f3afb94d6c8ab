package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.AppShutdown
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.ShutdownLifecycle
import io.pelvenor.host.desktop.WindowsPackage
import java.io.File
import java.io.StringReader
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.display.desktop.WindowsCrashRelaunch")

/**
 * Path of the persistent crash counter, stored as properties: `windowStart`
 * (epoch ms, start of the current crash-rate window) and `count` (crashes
 * within that window). Survives process restarts; that's the point of the
 * crash-loop guard.
 */
internal val crashCountFile: File = File(SharedDesktopPaths.getAppDir(), "display-crash-count")

/**
 * If the process crashes too quickly after launch (< this many ms of uptime),
 * we do NOT relaunch — the crash is likely a crash-loop triggered by the
 * startup path itself, and re-launching would just spin.
 */
internal const val MIN_UPTIME_BEFORE_RELAUNCH_MS: Long = 60_000L // 1 minute

/**
 * Window (ms) used by the crash-loop guard. We permit at most
 * [MAX_CRASHES_PER_WINDOW] crashes inside this window before refusing to
 * relaunch (leaving recovery to autostart or a manual restart).
 */
internal const val CRASH_WINDOW_MS: Long = 10L * 60L * 1000L // 10 minutes

/**
 * Maximum crashes we'll relaunch after within [CRASH_WINDOW_MS]; the next
 * crash inside the same window stops relaunching.
 */
internal const val MAX_CRASHES_PER_WINDOW: Int = 5

/** Singleton guard so the handler is only installed once per JVM. */
private val handlerInstalled = AtomicBoolean(false)

/** Single-shot: at most one relaunch per JVM lifetime. */
private val relaunchAttempted = AtomicBoolean(false)

/**
 * Epoch ms captured when this file's state is initialized; the reference
 * value for the crash-loop uptime check.
 */
private val processStartMillis: Long = System.currentTimeMillis()

/**
 * Install the crash-relaunch handler. Idempotent.
 *
 * Windows-only. No-ops on other platforms.
 */
fun installWindowsCrashRelaunchHandler() {
    if (!isWindows) return
    // Skip source runs that have neither an installed exe nor a package to
    // relaunch.
    val exe = installedExecutable()
    // A non-packaged run with no installed exe has nothing to relaunch, so no handler is
    // installed.
    if (exe == null && !WindowsPackage.isPackaged) return
    // Only the first caller installs the handler; later calls return without wrapping it again.
    if (!handlerInstalled.compareAndSet(false, true)) return

    // Wrap any handler already in place; we chain to it at the end.
    val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    // The previous handler is always chained after the relaunch attempt, so if no relaunch halts
    // the JVM, its behaviour is kept.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        // Logged first, as a relaunch halts the JVM before the previous handler runs; during a
        // deliberate shutdown only when there is no previous handler to report it.
        if (previousHandler == null || !AppShutdown.begun.get()) {
            log.error("crash-relaunch: uncaught exception in thread \"${thread.name}\"", throwable)
        }
        // Don't relaunch once a deliberate shutdown has begun.
        if (!AppShutdown.begun.get()) {
            try {
                maybeRelaunchAndHalt(exe)
            } catch (t: Throwable) {
                log.error("crash-relaunch: failed to evaluate/spawn relaunch", t)
            }
        }
        previousHandler?.uncaughtException(thread, throwable)
    }

    log.info("WindowsCrashRelaunch: uncaught-exception relaunch handler installed for ${exe?.absolutePath ?: "current package"}")
}

/**
 * Pure decision: given (a) the persisted crash-count state (or null for "first
 * crash since install"), (b) now in epoch ms, return the state to persist AND
 * whether to relaunch:
 *
 * 1. First crash with no persisted state seeds the window and relaunches.
 * 2. Up to MAX_CRASHES_PER_WINDOW crashes inside CRASH_WINDOW_MS relaunch.
 * 3. The (MAX+1)th crash inside the same window refuses to relaunch.
 * 4. A crash AFTER the window expires resets the counter and relaunches.
 * 5. Clock skew backwards (now < windowStart) resets the window.
 */
internal fun nextCrashCountState(
    previous: CrashCountState?,
    now: Long,
): CrashCountDecision {
    // Example with a 600000 ms window: state windowStart=1000, count=3 at now=400000 gives count=4
    // and relaunch; at now=700000 the window has elapsed, so it resets to windowStart=700000,
    // count=1.
    val windowExpired = previous == null
        || now < previous.windowStartMs                        // clock skew backwards
        || (now - previous.windowStartMs) > CRASH_WINDOW_MS    // window elapsed
    val newState = if (windowExpired) {
        CrashCountState(windowStartMs = now, count = 1)
    } else {
        CrashCountState(windowStartMs = previous.windowStartMs, count = previous.count + 1)
    }
    return CrashCountDecision(
        state = newState,
        shouldRelaunch = newState.count <= MAX_CRASHES_PER_WINDOW,
    )
}

internal fun formatCrashCountState(state: CrashCountState): String =
    "windowStart=${state.windowStartMs}\ncount=${state.count}\n"

/**
 * Strict parser: requires both fields, both must be long/int.
 * Anything else returns null (treated as "first crash since install" by the
 * caller, per `nextCrashCountState`).
 */
internal fun parseCrashCountState(text: String?): CrashCountState? {
    if (text.isNullOrBlank()) return null
    return runCatching {
        // Properties parsing accepts the exact text written by formatCrashCountState; any
        // exception becomes null.
        val props = Properties().apply { load(StringReader(text)) }
        val start = props.getProperty("windowStart")?.toLongOrNull()
        val count = props.getProperty("count")?.toIntOrNull()
        if (start != null && count != null) CrashCountState(start, count) else null
    }.getOrNull()
}

private fun readCrashCountState(file: File): CrashCountState? {
    // A missing file and a malformed or unreadable file both read as null,
    // which produces first-crash behaviour: start a new window, count=1,
    // and relaunch.
    return runCatching {
        // A missing file reads as null, the same as a malformed one.
        if (!file.exists()) return@runCatching null
        parseCrashCountState(file.readText())
    }.getOrNull()
}

private fun writeCrashCountState(file: File, state: CrashCountState) {
    // Best-effort: failures here don't affect *whether* we relaunch (the
    // decision was already made); they are only logged.
    runCatching { atomicWriteText(file, formatCrashCountState(state)) }
        .onFailure { log.warn("crash-relaunch: failed to persist crash-count state: ${it.message}") }
}

/**
 * Top-level decision & action. Called from the uncaught-exception handler.
 * Decides whether to relaunch and whether to proceed with the process halt.
 */
private fun maybeRelaunchAndHalt(exe: File?) {
    // Uptime is measured from when this file's state was initialised, not from JVM start.
    val uptimeMs = System.currentTimeMillis() - processStartMillis
    if (uptimeMs < MIN_UPTIME_BEFORE_RELAUNCH_MS) {
        log.warn("crash-relaunch: skipping — crashed ${uptimeMs}ms after process start " +
            "(min ${MIN_UPTIME_BEFORE_RELAUNCH_MS}ms); likely a crash loop")
        // Returning early leaves the persisted counter untouched, so fast startup crashes are not
        // counted against the window.
        return
    }

    val now = System.currentTimeMillis()
    val previous = readCrashCountState(crashCountFile)
    val decision = nextCrashCountState(previous, now)
    // The state is written before any relaunch so the successor process sees this crash when it
    // crashes in turn.
    writeCrashCountState(crashCountFile, decision.state)

    if (!decision.shouldRelaunch) {
        log.warn("crash-relaunch: giving up — ${decision.state.count} crashes within " +
            "${CRASH_WINDOW_MS}ms window; not rescheduling (relying on autostart/manual restart)")
        return
    }

    // Only the first crashing thread in this JVM goes on to spawn; concurrent crashes on other
    // threads return here.
    if (!relaunchAttempted.compareAndSet(false, true)) return

    relaunchAndHalt(
        lifecycle = AppShutdown.lifecycle,
        spawn = {
            runCatching {
                if (WindowsPackage.isPackaged) {
                    WindowsPackage.scheduleRelaunch()
                } else {
                    // exe is non-null here, since installation required either an exe or a
                    // packaged run.
                    ProcessBuilder(checkNotNull(exe).absolutePath)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start()
                }
                log.info("crash-relaunch: spawned ${exe?.absolutePath ?: "current package"} " +
                    "(crash ${decision.state.count} in window)")
                // Returning true is what allows the halt; if the spawn fails the JVM is not
                // halted.
                true
            }.onFailure {
                log.warn("crash-relaunch: failed to spawn relaunch process: ${it.message}")
            }.getOrDefault(false)
        },
        halt = {
            log.warn("crash-relaunch: halting crashed JVM after spawning successor")
            Runtime.getRuntime().halt(1)
        },
    )
}

internal fun relaunchAndHalt(
    lifecycle: ShutdownLifecycle,
    spawn: () -> Boolean,
    halt: () -> Unit,
) {
    // Spawn and halt happen only inside the lifecycle callback; whether that callback runs is
    // decided by ShutdownLifecycle.
    lifecycle.relaunchIfRunning {
        if (spawn()) halt()
    }
}
