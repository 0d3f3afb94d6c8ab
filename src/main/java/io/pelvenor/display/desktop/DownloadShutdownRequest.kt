/*
 * Returns the given shutdown object's request as a bound function reference.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.DesktopShutdown

fun downloadShutdownRequest(shutdown: DesktopShutdown) = shutdown::request
