/*
 * Returns the given shutdown object's request method as a bound function reference.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown

fun shutdownRequest(shutdown: DesktopShutdown) = shutdown::request
