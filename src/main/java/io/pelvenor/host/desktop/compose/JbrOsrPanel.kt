package io.pelvenor.host.desktop.compose

import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering
import org.cef.handler.CefRenderHandlerAdapter

/**
 * Swing panel that shows the frames of an off-screen (windowless) browser, as JBR's JCEF renders
 * them on macOS. Each frame's BGRA buffer is copied into an image that the panel paints.
 */
class JbrOsrPanel : JPanel() {
    @Volatile private var frame: BufferedImage? = null
    private var browser: CefBrowser? = null

    private val renderHandler = object : CefRenderHandlerAdapter() {
        override fun getViewRect(browser: CefBrowser?): Rectangle =
            Rectangle(0, 0, maxOf(width, 1), maxOf(height, 1))

        override fun getScreenPoint(browser: CefBrowser?, viewPoint: Point): Point =
            Point(viewPoint).also { if (isShowing) SwingUtilities.convertPointToScreen(it, this@JbrOsrPanel) }

        override fun onPaint(
            browser: CefBrowser?, popup: Boolean, dirtyRects: Array<Rectangle>?, buffer: ByteBuffer, width: Int, height: Int,
        ) {
            if (popup) return
            // BGRA bytes read as little-endian ints are ARGB pixels.
            val image = frame?.takeIf { it.width == width && it.height == height }
                ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE)
            val pixels = (image.raster.dataBuffer as DataBufferInt).data
            buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels, 0, width * height)
            frame = image
            repaint()
        }
    }

    init {
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                browser?.wasResized(width, height)
            }
        })
    }

    /** The rendering to create the browser with, painting into this panel. */
    fun asRendering(): CefRendering.CefRenderingWithHandler = CefRendering.CefRenderingWithHandler(renderHandler, this)

    /** Binds [browser], so a resize of the panel resizes its view. */
    fun attachBrowser(browser: CefBrowser) {
        this.browser = browser
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        frame?.let { g.drawImage(it, 0, 0, null) }
    }
}
