// STAND-IN for Chromium (KCEF) with no JavaScript engine. Built only with -Dchromium.stand-in, in
// place of the KCEF dependency, so the display's own code runs past Chromium's start here.
package dev.datlag.kcef

import java.io.File
import org.cef.CefClient
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("dev.datlag.kcef.KCEF")

/** KCEF's entry points: init downloads nothing and reports initialised at once. */
object KCEF {
    @Volatile
    private var initialized = false
    private val clients = mutableListOf<CefClient>()

    /**
     * Runs [builder], then reports through its progress `onInitialized`. Nothing fails, so
     * [onError] and [onRestartRequired] are never called.
     */
    fun initBlocking(builder: KCEFBuilder.() -> Unit, onError: (Throwable?) -> Unit, onRestartRequired: () -> Unit) {
        val built = KCEFBuilder().apply(builder)
        initialized = true
        log.info("KCEF stand-in: initialised without Chromium")
        built.progress.initialized()
    }

    /** A new client once initialised, else null. */
    fun newClientOrNull(): CefClient? = if (initialized) CefClient().also(clients::add) else null

    /** The same as [newClientOrNull]. */
    fun newClientOrNullBlocking(): CefClient? = newClientOrNull()

    /** Closes every client handed out. */
    fun disposeBlocking() {
        initialized = false
        clients.forEach(CefClient::dispose)
        clients.clear()
    }
}

/** Init options; only the settings and the progress sink are used. */
class KCEFBuilder {
    internal val progress = Progress()

    /**
     * The directory is ignored here, unlike KCEF, which installs Chromium into it.
     */
    fun installDir(dir: File) = Unit

    /** Nothing is downloaded, so [block] does not run. */
    fun download(block: Download.() -> Unit) = Unit

    /**
     * Arguments are dropped here, whereas KCEF passes them on to Chromium.
     */
    fun addArgs(vararg args: String) = Unit

    fun progress(block: Progress.() -> Unit) = progress.block()

    fun settings(block: Settings.() -> Unit) = Settings().block()

    class Download {
        fun github(block: GitHub.() -> Unit) = Unit
    }

    class GitHub {
        fun release(tag: String) = Unit
    }

    class Progress {
        internal var initialized: () -> Unit = {}

        /** Never called: nothing is downloaded. */
        fun onDownloading(callback: (Float) -> Unit) = Unit

        fun onInitialized(callback: () -> Unit) {
            initialized = callback
        }
    }

    class Settings {
        var cachePath: String? = null
        var userAgentProduct: String? = null
        var browserSubProcessPath: String? = null
        var resourcesDirPath: String? = null
        var localesDirPath: String? = null
        var locale: String? = null
    }
}
