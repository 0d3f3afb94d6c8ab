/*
 * Describes one inhibit request for InhibitBus.inhibit: service, object path, interface and
 * arguments.
 */
package io.pelvenor.display.desktop

data class InhibitCall(
  val service: String,
  val path: String,
  val iface: String,
  val args: List<DBusArg>,
)
