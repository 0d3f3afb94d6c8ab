// STAND-IN for Chromium (JCEF) with no JavaScript engine. Built only with -Dchromium.stand-in, in
// place of the KCEF dependency, so the display's own code runs past Chromium's start here.
package org.cef.handler

import java.awt.Point
import java.awt.Rectangle
import java.nio.ByteBuffer
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.network.CefRequest

/** Told when a frame starts loading. */
interface CefLoadHandler {
    fun onLoadStart(browser: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) {}
}

abstract class CefLoadHandlerAdapter : CefLoadHandler

/** Asked before a navigation; true cancels it. */
interface CefRequestHandler {
    fun onBeforeBrowse(
        browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, user_gesture: Boolean, is_redirect: Boolean,
    ): Boolean = false
}

abstract class CefRequestHandlerAdapter : CefRequestHandler

/** Told when the page title changes; with no page it never is. */
abstract class CefDisplayHandlerAdapter {
    open fun onTitleChange(browser: CefBrowser?, newTitle: String?) {}
}

/** Off-screen rendering; the stand-in paints no frames, so only [getViewRect] must be given. */
abstract class CefRenderHandlerAdapter {
    abstract fun getViewRect(browser: CefBrowser?): Rectangle

    open fun getScreenPoint(browser: CefBrowser?, viewPoint: Point): Point = viewPoint

    open fun onPaint(
        browser: CefBrowser?,
        popup: Boolean,
        dirtyRects: Array<Rectangle>?,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
    ) {}
}

/** Answers the page's queries through a message router. */
interface CefMessageRouterHandler {
    fun setNativeRef(identifer: String, nativeRef: Long)

    fun getNativeRef(identifer: String): Long

    fun onQuery(
        browser: CefBrowser?,
        frame: CefFrame?,
        queryId: Long,
        request: String,
        persistent: Boolean,
        callback: CefQueryCallback?,
    ): Boolean

    fun onQueryCanceled(browser: CefBrowser?, frame: CefFrame?, queryId: Long)
}
