package io.pelvenor.display.desktop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer

import java.lang.ref.Reference

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger =
    LoggerFactory.getLogger("io.pelvenor.display.desktop.LinuxIdleInhibitor")

/**
 * [InhibitBus] backed by a private libdbus-1 session-bus connection, accessed
 * as raw C symbols through [LibDbus]. Each Inhibit call appends its arguments
 * and blocks for the reply.
 */
internal class LibDbusSessionBus(
    private val lib: LibDbus,
    private val connection: Pointer,
) : InhibitBus {

    override fun inhibit(call: InhibitCall): Boolean {
        val message = lib.dbus_message_new_method_call(
            call.service, call.path, call.iface, "Inhibit",
        ) ?: return false
        try {
            // The iterator is filled in by libdbus, so it only needs zeroed scratch space larger
            // than the C struct.
            val iter = Memory(DBUS_ITER_BYTES).apply { clear() }
            lib.dbus_message_iter_init_append(message, iter)
            // all stops at the first argument that fails to append, leaving a partly built message
            // that is then dropped unsent.
            if (!call.args.all { arg -> appendArg(iter, arg) }) return false

            // The error struct is freed after the block returns, so describe() must read it inside
            // the block.
            return withError(lib) { error ->
                val reply = lib.dbus_connection_send_with_reply_and_block(
                    connection, message, DBUS_TIMEOUT_USE_DEFAULT, error,
                )
                // The reply body is never read; a non-null reply counts as success and is released
                // at once.
                reply?.let { lib.dbus_message_unref(it) }
                if (reply == null) {
                    log.info("LinuxIdleInhibitor: ${call.service} unavailable: ${error.describe()}")
                }
                reply != null
            }
        } finally {
            // Released on every path, including early returns from a failed append.
            lib.dbus_message_unref(message)
        }
    }

    /** Appends one inhibit argument to [iter], choosing the wire type ([DBusArg]). */
    private fun appendArg(iter: Memory, arg: DBusArg): Boolean = when (arg) {
        is DBusArg.Str -> {
            // DBUS_TYPE_STRING is a `const char*`: append a pointer to it.
            val bytes = arg.value.toByteArray(Charsets.UTF_8)
            // Kotlin strings are not NUL-terminated; a string of 3 UTF-8 bytes needs a 4-byte
            // buffer.
            val str = Memory(bytes.size + 1L).apply {
                write(0, bytes, 0, bytes.size)
                setByte(bytes.size.toLong(), 0) // NUL terminator
            }
            // append_basic takes the address of the char*, so the pointer itself goes into another
            // buffer.
            val ptr = Memory(Native.POINTER_SIZE.toLong()).apply { setPointer(0, str) }
            (lib.dbus_message_iter_append_basic(iter, DBUS_TYPE_STRING, ptr) != 0)
                .also { Reference.reachabilityFence(str) }
        }
        is DBusArg.U32 -> {
            // DBUS_TYPE_UINT32: append a dbus_uint32_t* (basic values are passed by pointer).
            val v = Memory(4).apply { setInt(0, arg.value.toInt()) }
            // A value above Int.MAX_VALUE wraps to a negative Int, keeping the same 32 bits on the
            // wire.
            lib.dbus_message_iter_append_basic(iter, DBUS_TYPE_UINT32, v) != 0
        }
    }

    override fun close() {
        // A private connection must be closed before its final unref.
        lib.dbus_connection_close(connection)
        lib.dbus_connection_unref(connection)
    }

    companion object {
        /** Connects to the session bus. Throws if unavailable. */
        fun open(): LibDbusSessionBus {
            // Throws if libdbus-1 cannot be loaded; open() callers see that as the bus being
            // unavailable.
            val lib = Native.load("libdbus-1.so.3", LibDbus::class.java)
            lib.dbus_threads_init_default()
            // The error() call throws inside withError, so the DBusError is still freed.
            val connection = withError(lib) { error ->
                lib.dbus_bus_get_private(DBUS_BUS_SESSION, error)
                    ?: error("no session bus: ${error.describe()}")
            }
            // Don't exit the process when the bus connection drops.
            lib.dbus_connection_set_exit_on_disconnect(connection, 0)
            return LibDbusSessionBus(lib, connection)
        }

        /**
         * Pairs dbus_error_init with dbus_error_free so the error's strings are released even when
         * block throws.
         */
        private fun <T> withError(lib: LibDbus, block: (Memory) -> T): T {
            val error = Memory(DBUS_ERROR_BYTES).apply { clear() }
            lib.dbus_error_init(error)
            try {
                return block(error)
            } finally {
                lib.dbus_error_free(error)
            }
        }

        /** "name: message" from a DBusError (struct {const char* name; const char* message; ...}). */
        private fun Memory.describe(): String {
            // A null name means no error was set.
            val name = getPointer(0)?.getString(0) ?: return "unknown error"
            val msg = getPointer(Native.POINTER_SIZE.toLong())?.getString(0)
            return if (msg != null) "$name: $msg" else name
        }

        private const val DBUS_BUS_SESSION = 0
        private const val DBUS_TYPE_STRING = 's'.code   // 115
        private const val DBUS_TYPE_UINT32 = 'u'.code   // 117
        private const val DBUS_TIMEOUT_USE_DEFAULT = -1
        /**
         * Oversized on purpose so the C struct fits on both 32- and 64-bit platforms.
         */
        private const val DBUS_ERROR_BYTES = 64L        // > sizeof(DBusError)
        private const val DBUS_ITER_BYTES = 128L        // > sizeof(DBusMessageIter)
    }
}
