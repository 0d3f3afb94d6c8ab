/*
 * Returns a function reference bound to request on the given shutdown object.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown

fun hydratedShutdownRequest(shutdown: DesktopShutdown) = shutdown::request
