// STAND-IN for Chromium (JCEF) with no JavaScript engine. Built only with -Dchromium.stand-in, in
// place of the KCEF dependency, so the display's own code runs past Chromium's start here.
package org.cef.browser

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Panel
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefMessageRouterHandler
import org.cef.handler.CefRenderHandlerAdapter
import org.cef.handler.CefRequestHandler
import org.cef.network.CefRequest
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("org.cef.browser.CefBrowser")

/**
 * A browser with no page: once created it navigates to [target] off the caller's thread, asking
 * [requestHandlers] first and then telling [loadHandlers] that the load started. It runs no script.
 */
class CefBrowser internal constructor(
    target: String,
    private val requestHandlers: List<CefRequestHandler>,
    private val loadHandlers: List<CefLoadHandler>,
) {
    private val mainFrame = CefFrame(this)
    private val label = JLabel("Chromium stand-in", SwingConstants.CENTER).apply { font = font.deriveFont(24f); isOpaque = true }

    /** The URL the browser is at; null until a navigation goes through. */
    @Volatile
    var url: String? = null
        private set

    /**
     * A plain panel naming the stand-in and its URL; no frames are painted. It is a native (AWT)
     * panel, as Chromium's own surface is, so it shows over the window's Compose content at once;
     * the label is opaque, so a repaint, such as after the manager overlay closes, fills it all.
     */
    val uiComponent: Component = Panel(BorderLayout()).apply { add(label, BorderLayout.CENTER) }

    init {
        thread(isDaemon = true, name = "chromium-stand-in") { navigate(target) }
    }

    private fun navigate(target: String) {
        val request = CefRequest(target)
        if (requestHandlers.any { it.onBeforeBrowse(this, mainFrame, request, false, false) }) {
            log.info("Chromium stand-in: navigation to {} cancelled", target)
            return
        }
        url = target
        SwingUtilities.invokeLater { label.text = "Chromium stand-in: $target" }
        loadHandlers.forEach { it.onLoadStart(this, mainFrame, CefRequest.TransitionType.TT_EXPLICIT) }
    }

    /** Runs nothing: logs [url] and the first 80 characters of [code]. */
    fun executeJavaScript(code: String, url: String?, line: Int) {
        log.info("Chromium stand-in: script at {}: {}", url, code.take(80).replace(Regex("\\R"), " "))
    }

    fun createImmediately() = Unit

    fun setWindowVisibility(visible: Boolean) = Unit

    fun wasResized(width: Int, height: Int) = Unit

    fun close(force: Boolean) {
        log.info("Chromium stand-in: browser at {} closed", url)
    }
}

/** The main frame of [browser]: it is at the browser's URL. */
class CefFrame internal constructor(private val browser: CefBrowser) {
    val isMain = true
    val url: String? get() = browser.url
}

/** A message router: it keeps its handlers, and with no page no query reaches them. */
class CefMessageRouter private constructor(val config: CefMessageRouterConfig) {
    private val handlers = mutableListOf<CefMessageRouterHandler>()

    class CefMessageRouterConfig(val jsQueryFunction: String, val jsCancelFunction: String)

    fun addHandler(handler: CefMessageRouterHandler, first: Boolean) {
        handlers.add(if (first) 0 else handlers.size, handler)
    }

    companion object {
        fun create(config: CefMessageRouterConfig) = CefMessageRouter(config)
    }
}

/** How a browser is shown: [DEFAULT] in its own component, or off-screen through a render handler. */
open class CefRendering {
    class CefRenderingWithHandler(val handler: CefRenderHandlerAdapter, val component: Component?) : CefRendering()

    companion object {
        val DEFAULT = CefRendering()
    }
}
