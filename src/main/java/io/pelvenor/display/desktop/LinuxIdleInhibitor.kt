package io.pelvenor.display.desktop

/**
 * Holds a session idle-inhibit lock on Linux so the screen doesn't blank on a
 * wall-mounted display. [start] acquires it and [stop] releases it.
 *
 * The inhibit is requested over the session D-Bus from GNOME's
 * `org.gnome.SessionManager` (flags = idle) and the generic
 * `org.freedesktop.ScreenSaver`; each is best-effort. The bus is reached
 * through raw libdbus-1 C symbols via JNA.
 *
 * Failure is graceful: if the session bus isn't reachable or a call fails, it
 * is logged and the app continues without the inhibitor.
 */
@Suppress("ObjectPropertyNaming")
object LinuxIdleInhibitor {
    /** The shared start/stop state machine — see [IdleInhibitSession]. */
    private val session = IdleInhibitSession(LibDbusSessionBus::open)

    /**
     * Both calls go to the single shared session, so repeated start and stop go through its state
     * machine.
     */
    fun start() = session.start()
    fun stop() = session.stop()
}
