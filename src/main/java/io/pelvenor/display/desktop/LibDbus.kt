/*
 * Declares the libdbus-1 C functions that LibDbusSessionBus loads through JNA: opening and closing
 * a private connection, building a method-call message, appending its arguments, and a blocking
 * send that waits for the reply.
 */
package io.pelvenor.display.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * JNA binding to the libdbus-1 C API: only the connection, message-construction
 * and blocking-method-call functions the session bus wrapper needs.
 */
internal interface LibDbus : Library {
    fun dbus_threads_init_default(): Int
    fun dbus_error_init(error: Pointer)
    fun dbus_error_free(error: Pointer)
    /**
     * Returns null on failure, with the cause written into the error struct that dbus_error_init
     * prepared.
     */
    fun dbus_bus_get_private(type: Int, error: Pointer): Pointer?
    fun dbus_connection_set_exit_on_disconnect(connection: Pointer, exitOnDisconnect: Int)
    fun dbus_connection_close(connection: Pointer)
    fun dbus_connection_unref(connection: Pointer)
    fun dbus_message_new_method_call(
        destination: String,
        path: String,
        iface: String,
        method: String,
    ): Pointer?
    fun dbus_message_iter_init_append(message: Pointer, iter: Pointer)
    /**
     * Returns nonzero on success; value points at the basic value, so a string goes in as a
     * pointer to a char pointer.
     */
    fun dbus_message_iter_append_basic(iter: Pointer, type: Int, value: Pointer): Int
    fun dbus_connection_send_with_reply_and_block(
        connection: Pointer,
        message: Pointer,
        timeoutMs: Int,
        error: Pointer,
    ): Pointer?
    fun dbus_message_unref(message: Pointer)
}
