package io.pelvenor.host.desktop.updater

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.SparkleBridge")

/** Sparkle's update lifecycle as DisplaySparkleBanner shows it. */
sealed interface SparkleUiState {
    data object Idle : SparkleUiState
    data class Available(val version: String) : SparkleUiState
    data class Downloading(val received: Long, val total: Long) : SparkleUiState
    data class Extracting(val version: String, val progress: Double) : SparkleUiState
    data class ReadyToInstall(val version: String) : SparkleUiState
    data object Installing : SparkleUiState
    data class CheckFailed(val reason: String) : SparkleUiState
    data object UpToDate : SparkleUiState
}

/**
 * STAND-IN for the bridge to macOS's Sparkle framework, which this build does not bundle:
 * [ensureLoaded] loads nothing (on any OS), so [loaded] and [started] stay false and the polling
 * [Updater] stays in charge. The flows and actions keep the shape DisplaySparkleBanner uses.
 */
object SparkleBridge {
    /** True once the Sparkle framework is loaded; never, in this stand-in. */
    @Volatile
    var loaded: Boolean = false
        private set

    private val _uiState = MutableStateFlow<SparkleUiState>(SparkleUiState.Idle)
    val uiState: StateFlow<SparkleUiState> = _uiState.asStateFlow()

    private val _started = MutableStateFlow(false)
    /** True once Sparkle's updater runs; polling stops then. */
    val started: StateFlow<Boolean> = _started.asStateFlow()

    private val _cycleId = MutableStateFlow(0L)
    /** Bumped when an update cycle ends, re-arming the banner's one-shot buttons. */
    val cycleId: StateFlow<Long> = _cycleId.asStateFlow()

    /** On macOS this would load Sparkle.framework; the stand-in only logs that it is absent. */
    fun ensureLoaded(isMac: Boolean) {
        if (isMac && !loaded) log.info("Sparkle framework not bundled in this build; polling updater stays in charge.")
    }

    /** Starts Sparkle's updater when it is loaded. */
    fun startUpdater() {
        _started.value = loaded
    }

    /** Install now / Install and relaunch. */
    fun installUpdate() {
        _uiState.value = SparkleUiState.Installing
    }

    /** Later / OK: ends this cycle. */
    fun dismiss() {
        _uiState.value = SparkleUiState.Idle
        _cycleId.value++
    }

    /** Cancel download: ends this cycle. */
    fun cancelDownload() {
        dismiss()
    }
}
