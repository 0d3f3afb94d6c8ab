/*
 * Renders a manager panel as a full-screen, scrollable column of controls and passes most button
 * presses to callbacks in ManagerOverlayActions instead of acting itself. The override text, the
 * menu's open flag and the screen list are MutableState objects supplied by the caller. Reading
 * them here recomposes the panel when they change. Typed text reaches the backend-override
 * callback only through Save or Clear, and a picked screen's key goes to the move callback.
 */
package io.pelvenor.display.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.pelvenor.host.desktop.ScreenChoice
import io.pelvenor.host.desktop.compose.theme.PelvenorColors

/**
 * Holds only references to callbacks and caller-owned state, so the caller can read or reset the
 * field text, menu flag and screen list from outside.
 */
internal data class ManagerOverlayDialogContent(
    private val actions: ManagerOverlayActions,
    private val overrideText: MutableState<String>,
    private val showScreenMenu: MutableState<Boolean>,
    private val screens: MutableState<List<ScreenChoice>>,
) {
    /**
     * As an operator, an instance is called like a composable function, for example content(),
     * from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize().background(PelvenorColors.bg)) {
            // verticalScroll lets the column scroll when the controls are taller than the window.
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Manager Access", color = PelvenorColors.text, style = MaterialTheme.typography.titleLarge)
                Text(
                    "Re-pairing clears this device's session; the display will show the pairing screen again.",
                    color = PelvenorColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(onClick = actions.onRepair) { Text("Re-pair device") }
                Text(
                    "Venue Host URL override. Leave blank to use the cloud default.",
                    color = PelvenorColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each keystroke is written back to overrideText. Nothing reaches the backend
                // until Save is pressed.
                OutlinedTextField(
                    value = overrideText.value,
                    onValueChange = { overrideText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Venue Host URL") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = PelvenorColors.surface,
                        unfocusedContainerColor = PelvenorColors.surface,
                        focusedBorderColor = PelvenorColors.focus,
                        unfocusedBorderColor = PelvenorColors.actionSecondaryBorder,
                    ),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // For example, "  " trims to "" and becomes null, while other input is sent
                    // with its outer spaces removed.
                    Button(onClick = {
                        // Blank input falls back to the cloud default.
                        actions.onSetBackendOverride(overrideText.value.trim().ifEmpty { null })
                    }) { Text("Save") }
                    // The field is emptied before sending null, so the visible text matches the
                    // cleared override.
                    OutlinedButton(onClick = {
                        overrideText.value = ""
                        actions.onSetBackendOverride(null)
                    }) { Text("Clear") }
                }
                // This button only opens the menu. The DropdownMenu below stays expanded while the
                // flag is true, and its dismiss request resets it.
                Button(
                    onClick = { showScreenMenu.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Choose screen") }
                DropdownMenu(
                    expanded = showScreenMenu.value,
                    onDismissRequest = { showScreenMenu.value = false },
                ) {
                    // One item is built per entry in the current list, labelled with its toString.
                    // An empty list gives an empty menu. A click closes the menu first, then moves
                    // the display using the screen's key.
                    screens.value.forEach { screen ->
                        DropdownMenuItem(
                            text = { Text(screen.toString()) },
                            onClick = {
                                showScreenMenu.value = false
                                actions.onMoveToScreen(screen.key)
                            },
                        )
                    }
                }
                // The spacer widens the gap before the Quit and Resume buttons beyond the column's
                // usual 12dp spacing.
                Spacer(modifier = Modifier.height(8.dp))
                // Quit and Resume hand their callbacks straight to the buttons, with no local
                // state change.
                Button(onClick = actions.onQuit) { Text("Quit") }
                OutlinedButton(onClick = actions.onDismiss) { Text("Resume") }
            }
        }
    }
}
