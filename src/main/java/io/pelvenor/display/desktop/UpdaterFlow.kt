/*
 * Drives the display's self-update. buildDisplayUpdaterConfig fixes where releases come from.
 * initUpdaterBackends starts WinSparkle or Sparkle when they are present and then always runs the
 * Updater's poll loop. The two download helpers pick the release asset that fits this OS and call
 * the shutdown callback only after downloadAndInstall returns true. They differ when no asset
 * fits: the hydrated path returns silently, while the Available path tells the Updater there is no
 * installer.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.updater.ArtifactChoice
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig
import io.pelvenor.host.desktop.updater.UpdaterState
import io.pelvenor.host.desktop.updater.WinSparkleBridge
import io.pelvenor.host.desktop.updater.selectArtifactSuffix
import io.pelvenor.host.desktop.updater.selectReleaseAsset
import io.pelvenor.host.desktop.updater.sparkleSkippedForDevBuild
import io.pelvenor.host.desktop.updater.shouldStartSparkle
import io.pelvenor.host.desktop.updater.isUpdaterDisabled
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger carries the UpdaterFlow name, so Sparkle messages from initUpdaterBackends are logged
 * under it.
 */
private val log: Logger = LoggerFactory.getLogger("io.pelvenor.display.desktop.UpdaterFlow")

/**
 * Download a hydrated update and invoke [maybeShutdown] once
 * [Updater.downloadAndInstall] reports that the installer was launched.
 */
internal suspend fun downloadHydratedAndMaybeExit(
    updater: Updater,
    hydrated: UpdaterState.Available,
    maybeShutdown: () -> Unit,
) {
    // An Unsupported OS, or no matching asset, no-ops.
    val selectedAsset = when (val choice = selectArtifactSuffix()) {
        is ArtifactChoice.Available -> selectReleaseAsset(hydrated.assets, choice)
        is ArtifactChoice.Unsupported -> null
    } ?: return
    // maybeShutdown runs only when downloadAndInstall returns true; a false result leaves the
    // app running.
    if (updater.downloadAndInstall(hydrated.latestVersion, hydrated.releaseUrl, selectedAsset)) {
        // By this point the asset was non-null and the installer was reported as launched.
        maybeShutdown()
    }
}

/**
 * Same download flow but from the Available state directly. Tells the updater
 * when there is no installer for this OS.
 */
internal suspend fun downloadAvailableAndMaybeExit(
    updater: Updater,
    available: UpdaterState.Available,
    maybeShutdown: () -> Unit,
) {
    // null covers both an Unsupported OS and an Available OS with no matching
    // asset.
    val selectedAsset = when (val choice = selectArtifactSuffix()) {
        is ArtifactChoice.Available -> selectReleaseAsset(available.assets, choice)
        is ArtifactChoice.Unsupported -> null
    }
    // This path reports the missing installer to the updater before returning, so the user learns
    // why no download started.
    if (selectedAsset == null) {
        // The version and release URL are passed on, so the Updater can point the user to the
        // release when nothing fits this OS.
        updater.notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
        return
    }
    // As above, the app exits only after the installer was reported as launched.
    if (updater.downloadAndInstall(available.latestVersion, available.releaseUrl, selectedAsset)) {
        maybeShutdown()
    }
}

/** The release server; the environment variable PELVENOR_UPDATE_BASE_URL points it elsewhere. */
private fun updateBaseUrl(): String = System.getenv("PELVENOR_UPDATE_BASE_URL") ?: "https://downloads.acme.example/display"

/**
 * updateBaseUrl is read for each field, so every download URL follows the same base. With a base
 * X, the manifest is X/latest/manifest.json and both deb and rpm downloads use X/v. changelogUrl
 * does not follow the override, and userAgent carries displayVersion.
 */
internal fun buildDisplayUpdaterConfig(): UpdaterConfig = UpdaterConfig(
    manifestUrl = "${updateBaseUrl()}/latest/manifest.json",
    tagPrefix = "desktop-display-v",
    downloadBaseUrlDeb = "${updateBaseUrl()}/v",
    downloadBaseUrlRpm = "${updateBaseUrl()}/v",
    changelogUrl = "https://code.acme.example/releases?q=desktop-display",
    userAgent = "acme-display/$displayVersion",
    pubKeyResourceName = "PUBLIC_GPG.asc",
    pubKeyFingerprint = "C2EF70E978210056C5C82F42E588CB268697F7C3",
    linuxDebSourcesPath = "/etc/apt/sources.list.d/acme-display.list",
    linuxRpmReposPath = "/etc/yum.repos.d/acme-display.repo",
    windowsAppcastUrl = "${updateBaseUrl()}/windows/appcast.xml",
    displayDataDir = SharedDesktopPaths.getAppDir(),
    updateTmpPrefix = "acme-display-update-",
    installerTmpPrefix = "acme-display-",
)

/**
 * Initialize the updater backends — WinSparkle on Windows, Sparkle on macOS —
 * then run the polling loop. A backend that fails to load or start leaves the
 * polling fallback in charge.
 */
internal suspend fun initUpdaterBackends(
    updater: Updater,
    displayUpdaterConfig: UpdaterConfig,
    onShutdown: () -> Unit,
) {
    // On Windows WinSparkle is tried first; whether or not it loads, control still reaches
    // runPollLoop below.
    if (isWindows) {
        // The flag is passed so ensureLoaded can skip loading; loaded stays false when the library
        // is missing and init is never called.
        WinSparkleBridge.ensureLoaded(isWindows = isWindows)
        // init is called only when the library loaded, so a missing library leaves polling as the
        // only update path.
        if (WinSparkleBridge.loaded) {
            // WinSparkle gets the same onShutdown callback as the download helpers, so its
            // installs end the app the same way.
            WinSparkleBridge.init(
                config = displayUpdaterConfig,
                winSparkleEdPubKey = "H/4E6Fihw7XLy4qHYe38+yJU0NdC00frVxOWncnz0cY=",
                appVersion = displayVersion,
                companyName = "Acme",
                appName = "Acme Display",
                shutdownCallback = onShutdown,
            )
        }
    }
    if (isMacOs) {
        // Loading happens before both checks, because each one reads SparkleBridge.loaded.
        SparkleBridge.ensureLoaded(isMacOs)
        // Dev builds only skip Sparkle's automatic check schedule.
        if (sparkleSkippedForDevBuild(SparkleBridge.loaded, isUpdaterDisabled(), displayVersion)) {
            // This only logs; it does not return, so shouldStartSparkle below still decides
            // whether Sparkle starts.
            log.info("Dev build (0.0.0-dev) — Sparkle's automatic check schedule skipped.")
        }
        // Both checks take the same inputs, so the version string here must match the one given to
        // WinSparkle and to sparkleSkippedForDevBuild.
        if (shouldStartSparkle(SparkleBridge.loaded, isUpdaterDisabled(), displayVersion)) {
            // Throwable is caught, not just Exception, so a native or linkage Error from
            // startUpdater cannot end the effect before runPollLoop.
            try {
                SparkleBridge.startUpdater()
            } catch (t: Throwable) {
                // Logged at error level with the throwable, then execution falls through to the
                // poll loop.
                log.error(
                    "SparkleBridge.startUpdater() failed to invoke; polling fallback stays active (SparkleBridge.started was never flipped)",
                    t,
                )
            }
        }
    }
    // Reached on every OS, including when no backend loaded, which is what keeps polling as the
    // fallback.
    updater.runPollLoop()
}
