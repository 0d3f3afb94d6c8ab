/*
 * Describes the session-bus Inhibit calls that keep a Linux desktop from going idle, and tries
 * them. idleInhibitCalls holds a GNOME SessionManager call that passes only the idle flag and a
 * freedesktop ScreenSaver call. acquireIdleInhibitors sends each call through an InhibitBus. It
 * keeps the service names of calls that returned true, so a call that returns false is dropped
 * just like one that throws. The result is empty when no daemon accepts, and it lists both names
 * when both do. idleInhibitRetryDelaysMs gives the waits before each new attempt.
 */
package io.pelvenor.display.desktop

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger is named for LinuxIdleInhibitor, not for this file, which matches the
 * "LinuxIdleInhibitor:" prefix on its warnings.
 */
private val log: Logger =
    LoggerFactory.getLogger("io.pelvenor.display.desktop.LinuxIdleInhibitor")

/**
 * Sent as the application id in both Inhibit calls.
 */
private const val APP_NAME = "Pelvenor Display"
// The reason passed to the session along with the inhibit request.
private const val REASON = "Wall-mounted queue display"
/**
 * GNOME inhibit flag bit for idle; other bits would inhibit logout, switching or suspend.
 */
const val GNOME_INHIBIT_IDLE = 8u

/**
 * The session bus Inhibit methods to call: GNOME's SessionManager (flags =
 * idle) and the generic freedesktop ScreenSaver. Each entry's `service`,
 * `path`, `iface` and `args` mirror that daemon's Inhibit signature.
 */
val idleInhibitCalls: List<InhibitCall> = listOf(
    InhibitCall(
        service = "org.gnome.SessionManager",
        path = "/org/gnome/SessionManager",
        iface = "org.gnome.SessionManager",
        args = listOf(
            DBusArg.Str(APP_NAME),
            DBusArg.U32(0u),
            DBusArg.Str(REASON),
            DBusArg.U32(GNOME_INHIBIT_IDLE),
        ),
    ),
    InhibitCall(
        service = "org.freedesktop.ScreenSaver",
        path = "/org/freedesktop/ScreenSaver",
        iface = "org.freedesktop.ScreenSaver",
        args = listOf(
            DBusArg.Str(APP_NAME),
            DBusArg.Str(REASON),
        ),
    ),
)

/**
 * Delays before re-attempting [acquireIdleInhibitors], one retry per entry —
 * see [IdleInhibitSession].
 */
val idleInhibitRetryDelaysMs: List<Long> = listOf(5_000, 15_000, 40_000)

/**
 * Tries each [idleInhibitCalls] entry in order and returns the service names
 * that accepted an Inhibit call. A call that throws is logged and counted as
 * not accepted.
 */
fun acquireIdleInhibitors(bus: InhibitBus): List<String> =
    idleInhibitCalls.filter { call ->
        runCatching { bus.inhibit(call) }
            .onFailure { log.warn("LinuxIdleInhibitor: ${call.service} Inhibit threw: ${it.message}") }
            .getOrDefault(false)
    }.map { it.service }
