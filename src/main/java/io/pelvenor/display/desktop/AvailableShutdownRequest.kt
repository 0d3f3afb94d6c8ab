/*
 * Returns a function reference bound to request on this specific shutdown object.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown

fun availableShutdownRequest(shutdown: DesktopShutdown) = shutdown::request
