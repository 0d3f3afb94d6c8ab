package io.pelvenor.host.desktop.updater

/** What the polling [Updater] is doing or has found; DisplayUpdateBanner renders it. */
sealed interface UpdaterState {
    /**
     * Idle is also what a check leaves when the latest release is a skipped version (see
     * UpdaterTest).
     */
    data object Idle : UpdaterState
    data object Checking : UpdaterState
    data object UpToDate : UpdaterState

    /**
     * A newer release. [assetsHydrated] is false while some asset still lacks its download url
     * (see [Updater.refreshAndDownload]).
     */
    data class Available(
        val latestVersion: String,
        val releaseUrl: String,
        val assets: List<ReleaseAsset>,
        val assetsHydrated: Boolean,
    ) : UpdaterState

    data class Downloading(val progressNote: String) : UpdaterState
    data class DownloadFailed(val reason: String, val releaseUrl: String) : UpdaterState
    data class VerifyFailed(val reason: String, val releaseUrl: String) : UpdaterState
    data class LaunchFailed(val reason: String) : UpdaterState
    data class NoInstallerForOs(val latestVersion: String, val releaseNotesUrl: String?) : UpdaterState
    /**
     * The manifest could not be fetched, for example when its server is unreachable.
     */
    data class CheckFailed(val reason: String) : UpdaterState
}
