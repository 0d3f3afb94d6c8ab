/*
 * Turns the updater's current state into at most one banner card on the desktop display and passes
 * button clicks back through callbacks supplied by the caller. The public entry point branches on
 * the state type and hands off to a private composable for each visible case. Every card is a
 * Column styled by bannerModifier, in either the green update palette or the red error palette.
 * Nothing is remembered between recompositions: each card reads only the state it receives and
 * calls the callbacks it was given.
 */
package io.pelvenor.display.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.pelvenor.host.desktop.updater.UpdaterState

// Updater banner for the desktop display. Renders nothing for the
// resting states (Idle / Checking / UpToDate); banner cards for
// Available / Downloading / DownloadFailed / VerifyFailed /
// LaunchFailed / NoInstallerForOs / CheckFailed.

// Banner palette.
val updateBannerBg = Color(0xFF1A2A18)
val updateBannerBorder = Color(0xFF2D5C2A)
val errorBannerBg = Color(0xFF2A0E12)
val actionColor = Color(0xFF4CAF50)
val actionText = Color(0xFFFFFFFF)
val textMuted = Color(0xFF9E9E9E)
/**
 * Used at full strength for error titles, and at 35% alpha as the border of the error and
 * check-failed cards.
 */
val dangerColor = Color(0xFFF44336)
val textColor = Color(0xFFE0E0E0)

/**
 * Renders the in-app-updater banner. State-specific surface:
 * - [UpdaterState.Available] → update CTA + skip.
 * - [UpdaterState.Downloading] → progress note + indeterminate progress bar.
 * - [UpdaterState.DownloadFailed] → error + retry CTA (via [onRetryDownload]),
 *   or a release-page link when no retry callback is given.
 * - [UpdaterState.VerifyFailed] → error + release-page link.
 * - [UpdaterState.LaunchFailed] → error without a CTA.
 * - [UpdaterState.NoInstallerForOs] → "no installer for your OS yet" notice.
 * - [UpdaterState.CheckFailed] → error + retry CTA (via [onCheckForUpdate]).
 * - Resting (Idle / Checking / UpToDate) → renders nothing.
 */
// onCheckForUpdate defaults to a no-op, so the CheckFailed Retry button
// does nothing unless a caller wires it up.
@Composable
fun DisplayUpdateBanner(
    state: UpdaterState,
    onDownload: (UpdaterState.Available) -> Unit,
    onSkip: (String) -> Unit,
    onOpenReleasePage: (String) -> Unit,
    onCheckForUpdate: () -> Unit = {},
    onRetryDownload: (() -> Unit)? = null,
) {
    // For DownloadFailed, the button label and its action come from the same null check on
    // onRetryDownload, so they always match: null gives "View release page" wired to
    // state.releaseUrl, and non-null gives "Try again" wired to the retry callback. The resting
    // branches yield Unit, so nothing is composed for them.
    when (state) {
        is UpdaterState.Available ->
            AvailableBanner(state, onDownload, onSkip)

        is UpdaterState.Downloading ->
            DownloadingBanner(state)

        is UpdaterState.DownloadFailed ->
            ErrorBanner(
                title = "Download failed",
                reason = state.reason,
                ctaLabel = onRetryDownload?.let { "Try again" } ?: "View release page",
                onCta = onRetryDownload ?: { onOpenReleasePage(state.releaseUrl) },
            )

        is UpdaterState.VerifyFailed ->
            ErrorBanner(
                title = "Update verification failed",
                reason = state.reason,
                ctaLabel = "View release page",
                onCta = { onOpenReleasePage(state.releaseUrl) },
            )

        is UpdaterState.LaunchFailed ->
            ErrorBanner(
                title = "Could not launch installer",
                reason = state.reason,
                ctaLabel = null,
                onCta = null,
            )

        is UpdaterState.NoInstallerForOs ->
            NoInstallerBanner(state, onOpenReleasePage)

        is UpdaterState.CheckFailed ->
            CheckFailedBanner(state, onCheckForUpdate)

        is UpdaterState.Idle,
        is UpdaterState.Checking,
        is UpdaterState.UpToDate,
        -> Unit
    }
}

/**
 * onDownload gets the whole Available state, while onSkip gets only latestVersion, so the caller
 * can record which version to skip.
 */
@Composable
private fun AvailableBanner(
    state: UpdaterState.Available,
    onDownload: (UpdaterState.Available) -> Unit,
    onSkip: (String) -> Unit,
) {
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update available — v${state.latestVersion}",
            color = actionColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight(1f), so they split the row width evenly no matter how long
            // their labels are.
            Button(onClick = { onDownload(state) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = actionColor)) {
                Text("Update now")
            }
            OutlinedButton(onClick = { onSkip(state.latestVersion) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.outlinedButtonColors(contentColor = textMuted)) {
                Text("Skip this version")
            }
        }
    }
}

/**
 * The bar is given no progress value, so it animates without showing a fraction. Only progressNote
 * tells the user how far the download has gone.
 */
@Composable
private fun DownloadingBanner(state: UpdaterState.Downloading) {
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = state.progressNote, color = textMuted, fontSize = 13.sp)
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = actionColor, trackColor = updateBannerBorder)
    }
}

/**
 * Shared by the DownloadFailed, VerifyFailed and LaunchFailed branches. The title and the reason
 * are always shown, and the action button is optional.
 */
@Composable
private fun ErrorBanner(
    title: String,
    reason: String,
    ctaLabel: String?,
    onCta: (() -> Unit)?,
) {
    Column(
        modifier = bannerModifier(errorBannerBg, dangerColor.copy(alpha = 0.35f)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, color = dangerColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(text = reason, color = textMuted, fontSize = 12.sp)
        // The button appears only when both the label and the callback are non-null. LaunchFailed
        // passes null for both, so it shows only text.
        if (ctaLabel != null && onCta != null) {
            OutlinedButton(onClick = onCta, colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor)) {
                Text(text = ctaLabel, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun NoInstallerBanner(
    state: UpdaterState.NoInstallerForOs,
    onOpenReleasePage: (String) -> Unit,
) {
    // System.getProperty returns null when the property is missing. orEmpty makes sure the message
    // below never prints the literal text "null".
    val osName = System.getProperty("os.name").orEmpty()
    Column(
        modifier = bannerModifier(updateBannerBg, updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Update available — no installer for your OS yet", color = actionColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(text = "Version ${state.latestVersion} is out, but a $osName build isn't published yet.", color = textMuted, fontSize = 12.sp)
        // Without a releaseNotesUrl the card shows only text and offers no action.
        state.releaseNotesUrl?.let { url ->
            OutlinedButton(onClick = { onOpenReleasePage(url) }, colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor)) {
                Text("View release notes")
            }
        }
    }
}

/**
 * Unlike ErrorBanner, this card always shows its Retry button, because onRetry is not nullable.
 */
@Composable
private fun CheckFailedBanner(
    state: UpdaterState.CheckFailed,
    onRetry: () -> Unit,
) {
    Column(
        modifier = bannerModifier(errorBannerBg, dangerColor.copy(alpha = 0.35f)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Update check failed", color = dangerColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(text = state.reason, color = textMuted, fontSize = 12.sp)
        // The click goes straight to the callback passed in as onCheckForUpdate, so retrying
        // depends entirely on what the caller wired up.
        OutlinedButton(onClick = onRetry, colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor)) {
            Text("Retry")
        }
    }
}

/**
 * Modifier order matters here. The clip comes before the background so the fill follows the shape;
 * with a 0 dp radius the corners stay square. The padding comes last, so the content sits 12 dp in
 * from the sides and 8 dp in from the top and bottom, inside the 1 dp border and not over it.
 */
fun bannerModifier(
    bg: Color,
    border: Color,
): Modifier =
    Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(0.dp))
        .background(bg)
        .border(1.dp, border)
        .padding(horizontal = 12.dp, vertical = 8.dp)
