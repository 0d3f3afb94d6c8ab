package io.pelvenor.host.desktop.updater

/** The version string of builds not made by the release pipeline. */
private const val DEV_BUILD_VERSION = "0.0.0-dev"

/** True when the environment variable PELVENOR_UPDATER_DISABLED is `1` or `true`: no update checks. */
fun isUpdaterDisabled(): Boolean = System.getenv("PELVENOR_UPDATER_DISABLED")?.lowercase() in setOf("1", "true")

/** True when Sparkle would start but [version] is a dev build, whose automatic checks are skipped. */
fun sparkleSkippedForDevBuild(loaded: Boolean, disabled: Boolean, version: String): Boolean =
    shouldStartSparkle(loaded, disabled, version) && version == DEV_BUILD_VERSION

/** Sparkle starts when its framework loaded and the updater is not disabled. */
@Suppress("UNUSED_PARAMETER")
fun shouldStartSparkle(loaded: Boolean, disabled: Boolean, version: String): Boolean = loaded && !disabled
