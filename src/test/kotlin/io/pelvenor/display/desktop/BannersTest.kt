package io.pelvenor.display.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import io.pelvenor.host.desktop.updater.SparkleUiState
import io.pelvenor.host.desktop.updater.UpdaterState
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class BannersTest {
    @Test
    fun updateBannerShowsItsStates() = runComposeUiTest {
        // A Compose state, so each assignment below recomposes the same banner instead of setting
        // new content.
        val state = mutableStateOf<UpdaterState>(UpdaterState.Available("2.0.0", "https://r", emptyList(), true))
        setContent { DisplayUpdateBanner(state.value, onDownload = {}, onSkip = {}, onOpenReleasePage = {}) }
        onNodeWithText("Update available — v2.0.0").assertExists()
        onNodeWithText("Skip this version").assertExists()
        // VerifyFailed shows a heading and also the reason text.
        state.value = UpdaterState.VerifyFailed("bad signature", "https://r")
        onNodeWithText("Update verification failed").assertExists()
        onNodeWithText("bad signature").assertExists()
        // CheckFailed offers Retry.
        state.value = UpdaterState.CheckFailed("unreachable")
        onNodeWithText("Update check failed").assertExists()
        onNodeWithText("Retry").assertExists()
    }

    @Test
    fun sparkleBannerShowsItsStates() = runComposeUiTest {
        val state = mutableStateOf<SparkleUiState>(SparkleUiState.ReadyToInstall("2.0.0"))
        // Seven no-op actions: this test checks only the text, not what the buttons do.
        val actions = DisplaySparkleBannerActions({}, {}, {}, {}, {}, {}, {})
        setContent { DisplaySparkleBanner(state.value, actions) }
        onNodeWithText("Update ready — v2.0.0").assertExists()
        onNodeWithText("Install and relaunch").assertExists()
        state.value = SparkleUiState.UpToDate
        onNodeWithText("Pelvenor Display is up to date").assertExists()
    }
}
