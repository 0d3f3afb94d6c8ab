/*
 * Drives the manager overlay dialog with the Compose UI test runner, clicking each control in
 * turn. Every action appends to one shared list, so the single assertion at the end checks both
 * which callbacks fired and the order in which they fired.
 */
package io.pelvenor.display.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import io.pelvenor.host.desktop.ScreenChoice
import io.pelvenor.host.desktop.ScreenKey
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ManagerOverlayTest {
    @Test
    fun buttonsReachTheirActions() = runComposeUiTest {
        val calls = mutableListOf<Any?>()
        // The key is handed back unchanged by onMoveToScreen, so the assertion compares it by
        // equality with this instance.
        val key = ScreenKey(":0.1", 1280, 0, 1024, 768)
        val actions = ManagerOverlayActions(
            onRepair = { calls += "repair" },
            onSetBackendOverride = { calls += "override=$it" },
            onMoveToScreen = { calls += it },
            onDismiss = { calls += "resume" },
            onQuit = { calls += "quit" },
        )
        setContent {
            ManagerOverlayDialogContent(
                actions, mutableStateOf(""), mutableStateOf(false), mutableStateOf(listOf(ScreenChoice(key, "Screen 2"))),
            )()
        }
        onNodeWithText("Re-pair device").performClick()
        onNode(hasSetTextAction()).performTextInput("  http://venue.local:8080  ")
        onNodeWithText("Save").performClick()
        // Clear reaches the same callback with null, which the list records as "override=null".
        onNodeWithText("Clear").performClick()
        // The screen list opens first; picking "Screen 2" then passes that choice's key to
        // onMoveToScreen.
        onNodeWithText("Choose screen").performClick()
        onNodeWithText("Screen 2").performClick()
        onNodeWithText("Quit").performClick()
        // Resume is wired to onDismiss, and because it is clicked after Quit, "resume" is the last
        // entry.
        onNodeWithText("Resume").performClick()
        assertEquals(
            listOf<Any?>("repair", "override=http://venue.local:8080", "override=null", key, "quit", "resume"),
            calls,
        )
    }
}
