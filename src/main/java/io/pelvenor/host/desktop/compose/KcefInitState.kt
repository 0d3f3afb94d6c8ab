package io.pelvenor.host.desktop.compose

/**
 * Lifecycle of the embedded Chromium runtime, as reported by kcefInit and jcefInit.
 */
sealed interface KcefInitState {
    /** Chromium is starting, or restarting after KCEF asked for it. */
    data object Initializing : KcefInitState

    /** KCEF is downloading its Chromium bundle; [percent] runs from 0 to 100. */
    data class Downloading(val percent: Float) : KcefInitState

    /** Chromium is up and a browser can be created. */
    data object Ready : KcefInitState

    /** Chromium could not start; [message] says why. */
    data class Failed(val message: String) : KcefInitState
}
