package io.pelvenor.host

/** Product tokens that identify Pelvenor devices in user agents. */
object DeviceUserAgent {
    /** The desktop display's token, e.g. `PelvenorDisplay/1.7.0`. */
    fun desktopToken(version: String): String = "PelvenorDisplay/$version"
}
