package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.ScreenKey

/**
 * Action callbacks the manager overlay dispatches on a user gesture.
 *
 * @param onRepair             Requests a repair.
 * @param onSetBackendOverride Sets the backend URI override (or null to clear).
 * @param onMoveToScreen       Moves the display to the given screen (or null to clear).
 * @param onDismiss            Hides the overlay without taking any action.
 * @param onQuit               Quits the application.
 */
data class ManagerOverlayActions(
    val onRepair: () -> Unit,
    val onSetBackendOverride: (String?) -> Unit,
    val onMoveToScreen: (ScreenKey?) -> Unit,
    val onDismiss: () -> Unit,
    val onQuit: () -> Unit,
)
