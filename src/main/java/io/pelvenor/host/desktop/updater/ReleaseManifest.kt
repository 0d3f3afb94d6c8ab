package io.pelvenor.host.desktop.updater

import kotlinx.serialization.Serializable

/**
 * The release manifest at [UpdaterConfig.manifestUrl], e.g.
 * `{"releases":[{"tag":"desktop-display-v1.8.0","releaseUrl":"https://…/v1.8.0/",
 * "assets":[{"name":"pelvenor-display_1.8.0_amd64.deb"}]}]}`.
 * An asset's detached OpenPGP signature is at its url + ".sig".
 */
@Serializable
data class ReleaseManifest(val releases: List<ManifestRelease> = emptyList())

/** One release; [tag] is [UpdaterConfig.tagPrefix] followed by the version. */
@Serializable
data class ManifestRelease(val tag: String, val releaseUrl: String, val assets: List<ReleaseAsset> = emptyList())

/** An installer file of a release; [url] is null until hydrated when the manifest gives none. */
@Serializable
data class ReleaseAsset(val name: String, val url: String? = null)
