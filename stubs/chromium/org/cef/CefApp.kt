// STAND-IN for Chromium (JCEF) with no JavaScript engine. Built only with -Dchromium.stand-in, in
// place of the KCEF dependency, so the display's own code runs past Chromium's start here.
package org.cef

import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler

/** The JCEF app (the macOS path): startup succeeds and the app is initialised once created. */
class CefApp private constructor() {
    private val clients = mutableListOf<CefClient>()

    enum class CefAppState { NONE, INITIALIZED, SHUTTING_DOWN, TERMINATED }

    /** Reports the current state to [callback] at once. */
    fun onInitialization(callback: (CefAppState) -> Unit) = callback(state)

    fun createClient(): CefClient = CefClient().also(clients::add)

    /** Closes this app's clients and ends the app. */
    fun dispose() {
        clients.forEach(CefClient::dispose)
        clients.clear()
        state = CefAppState.TERMINATED
    }

    companion object {
        @Volatile
        private var state = CefAppState.NONE

        /**
         * Always true here, even with no native libraries; JCEF's startup can return false when
         * they fail to load.
         */
        fun startup(args: Array<String>): Boolean = true

        fun getState(): CefAppState = state

        /**
         * Every call makes a new app and marks it initialised at once, unlike JCEF, which keeps
         * one app.
         */
        fun getInstance(settings: CefSettings): CefApp = CefApp().also { state = CefAppState.INITIALIZED }
    }
}

/** Chromium settings; the stand-in reads none of them. */
class CefSettings {
    var cache_path: String? = null
    var windowless_rendering_enabled = false
    var user_agent_product: String? = null
}

/** A client: keeps the routers and handlers added to it, and its browsers navigate through them. */
class CefClient {
    private val messageRouters = mutableListOf<CefMessageRouter>()
    private val loadHandlers = mutableListOf<CefLoadHandler>()
    private val requestHandlers = mutableListOf<CefRequestHandler>()
    private val displayHandlers = mutableListOf<CefDisplayHandlerAdapter>()
    private val browsers = mutableListOf<CefBrowser>()

    fun addMessageRouter(router: CefMessageRouter) {
        messageRouters += router
    }

    fun addLoadHandler(handler: CefLoadHandler) {
        loadHandlers += handler
    }

    fun addRequestHandler(handler: CefRequestHandler) {
        requestHandlers += handler
    }

    fun addDisplayHandler(handler: CefDisplayHandlerAdapter) {
        displayHandlers += handler
    }

    /** A browser that starts navigating to [url]; [rendering] and [transparent] change nothing. */
    fun createBrowser(url: String, rendering: CefRendering, transparent: Boolean): CefBrowser =
        CefBrowser(url, requestHandlers, loadHandlers).also(browsers::add)

    /** Closes this client's browsers. */
    internal fun dispose() {
        browsers.forEach { it.close(true) }
        browsers.clear()
    }
}
