package io.pelvenor.display.desktop

/** One typed D-Bus method argument of an [InhibitCall]. */
sealed interface DBusArg {
    /** A D-Bus `s` (string). */
    data class Str(val value: String) : DBusArg

    /** A D-Bus `u` (uint32). */
    data class U32(val value: UInt) : DBusArg
}
