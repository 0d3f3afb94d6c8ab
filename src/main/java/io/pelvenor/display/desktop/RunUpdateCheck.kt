/*
 * Starts the updater's update check, passing true as its only argument.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.updater.Updater

suspend fun runUpdateCheck(updater: Updater) {
    updater.checkForUpdate(true)
}
