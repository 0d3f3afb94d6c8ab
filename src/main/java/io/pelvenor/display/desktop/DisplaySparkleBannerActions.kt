package io.pelvenor.display.desktop

/**
 * The displayed-banner's button callbacks, gathered in one named bag instead of
 * seven positional lambdas.
 */
data class DisplaySparkleBannerActions(
  val onInstall: () -> Unit,
  val onDismissAvailable: () -> Unit,
  val onCancelDownload: () -> Unit,
  val onInstallAndRelaunch: () -> Unit,
  val onLater: () -> Unit,
  val onAcknowledgeError: () -> Unit,
  val onAcknowledgeUpToDate: () -> Unit,
)
