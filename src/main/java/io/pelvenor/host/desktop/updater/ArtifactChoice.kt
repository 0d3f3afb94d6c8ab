package io.pelvenor.host.desktop.updater

import java.io.File

/** Which installer this machine takes from a release. */
sealed interface ArtifactChoice {
    /** Assets whose name ends with [suffix] (e.g. `_amd64.deb`, `.aarch64.rpm`). */
    data class Available(val suffix: String) : ArtifactChoice
    /** The polling updater has no installer for this OS or CPU. */
    data object Unsupported : ArtifactChoice
}

/**
 * On Linux, the Debian package for this CPU when dpkg is on the PATH, else the RPM when rpm is;
 * [ArtifactChoice.Unsupported] elsewhere (macOS and Windows update through Sparkle and WinSparkle).
 */
fun selectArtifactSuffix(): ArtifactChoice {
    if (!System.getProperty("os.name", "").lowercase().startsWith("linux")) return ArtifactChoice.Unsupported
    val arch = System.getProperty("os.arch", "")
    val path = System.getenv("PATH").orEmpty().split(File.pathSeparator)
    fun onPath(tool: String) = path.any { File(it, tool).canExecute() }
    val debArch = mapOf("amd64" to "amd64", "x86_64" to "amd64", "aarch64" to "arm64")[arch]
    val rpmArch = mapOf("amd64" to "x86_64", "x86_64" to "x86_64", "aarch64" to "aarch64")[arch]
    return when {
        debArch != null && onPath("dpkg") -> ArtifactChoice.Available("_$debArch.deb")
        rpmArch != null && onPath("rpm") -> ArtifactChoice.Available(".$rpmArch.rpm")
        else -> ArtifactChoice.Unsupported
    }
}

/** The first asset whose name ends with the chosen suffix, or null. */
fun selectReleaseAsset(assets: List<ReleaseAsset>, choice: ArtifactChoice.Available): ReleaseAsset? =
    assets.firstOrNull { it.name.endsWith(choice.suffix) }
