package io.pelvenor.display.desktop

import com.sun.jna.Native
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("io.pelvenor.display.desktop.StayAwake")

// Windows SetThreadExecutionState flag values.
private const val ES_SYSTEM_REQUIRED: Int = 0x00000001
private const val ES_DISPLAY_REQUIRED: Int = 0x00000002
/**
 * 0x80000000 does not fit in a positive Int literal, so the Long literal is narrowed with toInt(),
 * giving the same bit pattern as a negative Int.
 */
private const val ES_CONTINUOUS: Int = 0x80000000.toInt()

/**
 * Keeps the machine from sleeping or blanking the screen while the display
 * app runs.
 *
 * Per-OS strategy:
 *  - macOS:     spawn `caffeinate -disu -w <pid>`, which exits together with
 *               our JVM.
 *  - Windows:   call SetThreadExecutionState(ES_CONTINUOUS |
 *               ES_DISPLAY_REQUIRED | ES_SYSTEM_REQUIRED) on start, and again
 *               with ES_CONTINUOUS alone on stop to restore.
 *  - Linux:     spawn `systemd-inhibit` tethered to our pid, turn off X11
 *               blanking / DPMS via `xset`, and start [LinuxIdleInhibitor].
 */
object StayAwake {
    // Child process holding the inhibit on macOS / Linux.
    @Volatile private var process: Process? = null

    // Lazily loaded so we don't pay the JNA Kernel32 load cost on Mac / Linux.
    private val kernel32: Kernel32Library by lazy {
        Native.load("kernel32", Kernel32Library::class.java)
    }

    /**
     * Begin inhibiting sleep / screensaver. Safe to call more than once; the
     * child process is not spawned again while one is already held.
     */
    fun start() {
        when {
            isMacOs -> startCaffeinate()
            isWindows -> setExecutionState(
                ES_CONTINUOUS or ES_DISPLAY_REQUIRED or ES_SYSTEM_REQUIRED,
            )
            isLinux -> {
                startSystemdInhibit()
                LinuxIdleInhibitor.start()
            }
        }
    }

    /**
     * Release any acquired inhibit. The child processes already exit with our
     * JVM, so this is only needed to allow sleep without exiting.
     */
    fun stop() {
        when {
            isMacOs -> stopChildProcess()
            // ES_CONTINUOUS alone clears the display and system flags set by start(), so the
            // restored state no longer holds the machine awake.
            isWindows -> setExecutionState(ES_CONTINUOUS)
            isLinux -> {
                stopChildProcess()
                LinuxIdleInhibitor.stop()
            }
        }
        log.info("StayAwake: released")
    }

    private fun startCaffeinate() {
        // A held caffeinate is reused, so repeated start() calls never stack child processes.
        if (process != null) return
        runCatching {
            // -disu: prevent display, idle, system and user-idle sleep.
            // -w <pid>: exit when our JVM exits so we never leave a caffeinate
            // process behind.
            val ownPid = ProcessHandle.current().pid()
            process = ProcessBuilder("caffeinate", "-disu", "-w", ownPid.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            log.info("StayAwake: caffeinate started (pinned to pid $ownPid)")
        }.onFailure {
            log.warn("StayAwake: failed to start caffeinate: ${it.message}")
        }
    }

    private fun startSystemdInhibit() {
        // One process field serves both macOS and Linux, so a held inhibit on either path stops a
        // second spawn; on Linux the xset steps below are skipped too when this returns early.
        if (process != null) return
        runCatching {
            val ownPid = ProcessHandle.current().pid()
            // `tail --pid=<pid> -f /dev/null` exits when our JVM exits, which
            // ends the inhibit along with it.
            process = ProcessBuilder(
                "systemd-inhibit",
                "--what=idle:sleep:handle-lid-switch",
                "--who=Acme Display",
                "--why=Wall-mounted queue display",
                "--mode=block",
                "tail",
                "--pid=$ownPid",
                "-f",
                "/dev/null",
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            log.info("StayAwake: systemd-inhibit started (tethered to pid $ownPid)")
        }.onFailure {
            log.warn("StayAwake: failed to start systemd-inhibit: ${it.message}")
        }

        // Also disable X-server-level blanking and DPMS on X11 sessions.
        runCatching {
            runXset("s", "off")
        }.onFailure { log.debug("StayAwake: xset s off failed: ${it.message}") }
        runCatching {
            runXset("s", "noblank")
        }.onFailure { log.debug("StayAwake: xset s noblank failed: ${it.message}") }
        runCatching {
            runXset("-dpms")
        }.onFailure { log.debug("StayAwake: xset -dpms failed: ${it.message}") }
    }

    private fun runXset(vararg args: String) {
        // The xset process is started but not awaited, so its exit status never reaches the
        // runCatching callers.
        ProcessBuilder("xset", *args)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    private fun stopChildProcess() {
        process?.let {
            runCatching { it.destroy() }
                .onFailure { e ->
                    log.warn("StayAwake: failed to stop child process: ${e.message}")
                }
        }
        // Cleared even when destroy() throws, so a later start() spawns a fresh child instead of
        // returning early on a stale handle.
        process = null
    }

    private fun setExecutionState(flags: Int) {
        runCatching {
            val result = kernel32.SetThreadExecutionState(flags)
            // A zero return from SetThreadExecutionState means the call failed; a nonzero value is
            // the previous state and is ignored.
            if (result == 0) {
                log.warn(
                    "StayAwake: SetThreadExecutionState(0x${flags.toUInt().toString(16)}) " +
                        "failed",
                )
            }
        }.onFailure {
            // Also covers a failed kernel32 load, since the lazy Native.load runs on the first
            // call here.
            log.warn("StayAwake: SetThreadExecutionState call failed: ${it.message}")
        }
    }
}
