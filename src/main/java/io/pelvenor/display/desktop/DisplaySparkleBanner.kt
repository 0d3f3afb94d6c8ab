/*
 * Turns the current Sparkle update state into a single banner and routes its button taps to the
 * callbacks in a DisplaySparkleBannerActions. DisplaySparkleBanner reads the cycle id from
 * SparkleBridge, then dispatches on the state to one private composable per case, handing each
 * only the data and callbacks it needs. The two banners that can start an install keep an armed
 * flag remembered against that cycle id, so a tap disables their gated buttons until the bridge
 * reports a new cycle. Two plain helpers compute the download label and bar fill, and both treat a
 * non-positive total as unknown.
 */
package io.pelvenor.display.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.SparkleUiState

/**
 * Renders the Sparkle update banner for the given [state].
 *
 * Colours and the banner modifier come from the shared update-banner tokens.
 */
// Sparkle update lifecycle, one banner per state:
// Idle       -> renders nothing (no banner block)
// Available  -> "Update available — vX.Y.Z" [Install now] [Later]
// Downloading -> "Downloading A MB of B MB" + LinearProgressIndicator + [Cancel download]
// Extracting -> "Extracting update — vX.Y.Z…" + LinearProgressIndicator (no buttons)
// ReadyToInstall -> "Update ready — vX.Y.Z" [Install and relaunch] [Later]
// Installing -> "Installing update…" + indeterminate progress
// CheckFailed -> "Update check failed" + reason + [OK]
// UpToDate   -> "Pelvenor Display is up to date" + [OK]
@Composable
fun DisplaySparkleBanner(
    state: SparkleUiState,
    actions: DisplaySparkleBannerActions,
) {
    // cycleId is collected as Compose state, so a new value recomposes this function and, through
    // the remember keys in the two install banners, re-arms their one-tap guards; it is read even
    // while the state never uses it.
    val cycleId by SparkleBridge.cycleId.collectAsState()
    when (state) {
        SparkleUiState.Idle -> Unit // SparkleUiState.Idle -> renders nothing.
        is SparkleUiState.Available ->
            SparkleAvailableBanner(state, cycleId, actions.onInstall, actions.onDismissAvailable)
        is SparkleUiState.Downloading ->
            SparkleDownloadingBanner(state, actions.onCancelDownload)
        is SparkleUiState.Extracting -> SparkleExtractingBanner(state)
        is SparkleUiState.ReadyToInstall ->
            SparkleReadyToInstallBanner(state, cycleId, actions.onInstallAndRelaunch, actions.onLater)
        // Installing and UpToDate are matched by equality, without is, because they carry no data;
        // the data-carrying states use is and smart-cast state for their fields.
        SparkleUiState.Installing -> SparkleInstallingBanner()
        is SparkleUiState.CheckFailed -> SparkleErrorBanner(state.reason, actions.onAcknowledgeError)
        SparkleUiState.UpToDate -> SparkleUpToDateBanner(actions.onAcknowledgeUpToDate)
    }
}

/**
 * Shows the offered version with an install and a dismiss action splitting the row equally through
 * weight(1f).
 */
@Composable
private fun SparkleAvailableBanner(
    state: SparkleUiState.Available,
    cycleId: Long,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One-tap-only guard: a fast double-tap must invoke the host at most once per
    // cycle. Re-armed whenever cycleId changes; both buttons are gated by it.
    var armed by remember(cycleId) { mutableStateOf(true) }
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Update available — v${state.version}",
            color = actionColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // armed is cleared before onInstall runs, so the recomposition that follows draws both
            // buttons disabled even if the host leaves the state at Available; they come back only
            // when cycleId changes and remember drops the old flag.
            Button(
                onClick = {
                    armed = false
                    onInstall()
                },
                modifier = Modifier.weight(1f),
                enabled = armed,
                colors = ButtonDefaults.buttonColors(containerColor = actionColor),
            ) { Text("Install now") }
            // Later also clears armed, so after a dismiss neither button can fire again in the
            // same cycle, including Install now.
            OutlinedButton(
                onClick = {
                    armed = false
                    onDismiss()
                },
                modifier = Modifier.weight(1f),
                enabled = armed,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textMuted),
            ) { Text("Later") }
        }
    }
}

/**
 * Reports download progress; the cancel button has no guard, so each tap calls onCancel again.
 */
@Composable
private fun SparkleDownloadingBanner(
    state: SparkleUiState.Downloading,
    onCancel: () -> Unit,
) {
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Label and bar use the same received/total pair, so the label falls back to a plain
        // "Downloading…" exactly when the bar stays empty.
        Text(
            text = downloadProgressNote(state.received, state.total),
            color = textMuted,
            fontSize = 13.sp,
        )
        LinearProgressIndicator(
            // An unknown total (<=0) shows an empty bar rather than a full one.
            progress = { downloadFraction(state.received, state.total) },
            modifier = Modifier.fillMaxWidth(),
            color = actionColor,
            trackColor = updateBannerBorder,
        )
        OutlinedButton(
            onClick = onCancel,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = textMuted),
        ) { Text("Cancel download") }
    }
}

/**
 * Shows extraction progress with no actions, so the user cannot leave this state from the banner.
 */
@Composable
private fun SparkleExtractingBanner(state: SparkleUiState.Extracting) {
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Extracting update — v${state.version}…",
            color = textMuted,
            fontSize = 13.sp,
        )
        // The progress value is converted to Float and clamped, so an out-of-range value such as
        // 1.2 draws a full bar and -0.1 an empty one instead of overflowing the track.
        LinearProgressIndicator(
            progress = { state.progress.toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = actionColor,
            trackColor = updateBannerBorder,
        )
    }
}

/**
 * Offers install-and-relaunch for a downloaded update; only the install button shares the
 * cycle-keyed guard.
 */
@Composable
private fun SparkleReadyToInstallBanner(
    state: SparkleUiState.ReadyToInstall,
    cycleId: Long,
    onInstallAndRelaunch: () -> Unit,
    onLater: () -> Unit,
) {
    // cycleId-keyed one-shot install trigger: disabled after the first tap.
    // The Later button is not gated by it.
    var armed by remember(cycleId) { mutableStateOf(true) }
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Update ready — v${state.version}",
            color = actionColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    armed = false
                    onInstallAndRelaunch()
                },
                modifier = Modifier.weight(1f),
                enabled = armed,
                colors = ButtonDefaults.buttonColors(containerColor = actionColor),
            ) { Text("Install and relaunch") }
            // onLater is passed straight through, so Later stays usable after Install and relaunch
            // has been tapped and disabled.
            OutlinedButton(
                onClick = onLater,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textMuted),
            ) { Text("Later") }
        }
    }
}

@Composable
private fun SparkleInstallingBanner() {
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = "Installing update…", color = textMuted, fontSize = 13.sp)
        // With no progress lambda, this LinearProgressIndicator overload draws the indeterminate
        // animation, because installation reports no fraction.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = actionColor,
            trackColor = updateBannerBorder,
        )
    }
}

@Composable
private fun SparkleErrorBanner(reason: String, onAcknowledge: () -> Unit) {
    // Swaps the shared update colours for errorBannerBg and a dangerColor border at 35% alpha, so
    // failures stand apart from the other banners.
    Column(
        modifier = bannerModifier(errorBannerBg, dangerColor.copy(alpha = 0.35f)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Update check failed",
            color = dangerColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The reason string is shown as given, in smaller muted text under the heading.
        Text(text = reason, color = textMuted, fontSize = 12.sp)
        // Informational — the button only acknowledges the failure.
        OutlinedButton(
            onClick = onAcknowledge,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor),
        ) { Text("OK") }
    }
}

/**
 * Confirms a finished check found nothing newer; OK calls onAcknowledgeUpToDate with no guard.
 */
@Composable
private fun SparkleUpToDateBanner(onAcknowledge: () -> Unit) {
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Pelvenor Display is up to date",
            color = actionColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Informational — the button only acknowledges the result.
        OutlinedButton(
            onClick = onAcknowledge,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor),
        ) { Text("OK") }
    }
}

/** Fraction in 0f..1f for the download bar; 0f (not 1f) when the total is unknown (<=0). */
private fun downloadFraction(received: Long, total: Long): Float =
    if (total <= 0L) 0f else (received.toFloat() / total.toFloat()).coerceIn(0f, 1f)

/**
 * Builds the label from byte counts in binary megabytes; for example, received 5,242,880 and total
 * 20,971,520 give "Downloading 5.0 MB of 20.0 MB", while downloadFraction gives 0.25 for the same
 * pair.
 */
private fun downloadProgressNote(received: Long, total: Long): String {
    // Uses the same unknown-total test as downloadFraction, so zero or negative totals never reach
    // the division below.
    if (total <= 0L) return "Downloading…"
    val mb = 1024.0 * 1024.0
    // received is not clamped here, so a count above total is printed as it is, such as "21.0 MB
    // of 20.0 MB", while the bar stays capped at full.
    val rxMb = received / mb
    val totalMb = total / mb
    // format uses the default locale, so values are rounded to one decimal and the separator
    // follows that locale, for example a comma instead of a point.
    return "Downloading %.1f MB of %.1f MB".format(rxMb, totalMb)
}
