package io.pelvenor.host.desktop.updater

import java.io.File

/**
 * Where the polling [Updater] looks for releases and how it checks them. Built by the display's
 * buildDisplayUpdaterConfig; [windowsAppcastUrl] goes to WinSparkle. [changelogUrl],
 * [linuxDebSourcesPath], [linuxRpmReposPath] and [updateTmpPrefix] are carried but read by no job.
 */
data class UpdaterConfig(
    /** The release manifest (see [ReleaseManifest]). */
    val manifestUrl: String,
    /** Only manifest releases whose tag starts with this are this program's; the rest is the version. */
    val tagPrefix: String,
    /** A `.deb` asset without its own url is at `downloadBaseUrlDeb + version + "/" + name`. */
    val downloadBaseUrlDeb: String,
    /** A `.rpm` asset without its own url is at `downloadBaseUrlRpm + version + "/" + name`. */
    val downloadBaseUrlRpm: String,
    val changelogUrl: String,
    /** Sent as User-Agent with every request. */
    val userAgent: String,
    /** Classpath resource holding the armored OpenPGP public key that signs installers. */
    val pubKeyResourceName: String,
    /** Fingerprint (hex) the key in [pubKeyResourceName] must have. */
    val pubKeyFingerprint: String,
    val linuxDebSourcesPath: String,
    val linuxRpmReposPath: String,
    val windowsAppcastUrl: String,
    /** Holds the skipped-version file. */
    val displayDataDir: File,
    val updateTmpPrefix: String,
    /** Prefix of the temp file an installer is downloaded to. */
    val installerTmpPrefix: String,
)
