package io.pelvenor.host.desktop.compose

import com.sun.net.httpserver.HttpServer
import dev.datlag.kcef.KCEF
import java.awt.Rectangle
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRenderHandlerAdapter
import org.cef.handler.CefRequestHandler
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.compose.RenderVerify")

/** Bounds Chromium's start, which may include KCEF downloading its bundle. */
private const val INIT_TIMEOUT_MS = 300_000L

/** Bounds the page load and its report. */
private const val RENDER_TIMEOUT_MS = 30_000L

/** Prefix of the title through which the verify page reports. */
private const val TITLE_PREFIX = "pelvenor-verify:"

/** The verify page: its title says whether `window.pelvenorNative` appeared within five seconds. */
private val VERIFY_PAGE = """
<!doctype html><html><head><title>pending</title></head><body>Pelvenor verify<script>
var tries = 0;
(function check() {
  if (window.pelvenorNative) document.title = '${TITLE_PREFIX}ok';
  else if (++tries > 50) document.title = '${TITLE_PREFIX}missing';
  else setTimeout(check, 100);
})();
</script></body></html>
""".trimIndent()

/** Factories for the bridge's router, load handler and request handler that the verify client carries. */
class RenderVerifyBridgeHandlers(
    val makeRouter: () -> CefMessageRouter,
    val makeLoad: () -> CefLoadHandler,
    val makeRequest: () -> CefRequestHandler,
)

/**
 * Verify mode: serves a small page on loopback, starts Chromium (JCEF and the JBR client on macOS,
 * KCEF elsewhere), loads the page windowless through a client carrying the handlers from
 * [makeHandlers] and checks that it rendered with `window.pelvenorNative`. Disposes Chromium,
 * prints one line saying OK or FAILED with the reason, and exits the process 0 or 1.
 */
fun runRenderVerify(
    makeHandlers: (origin: String) -> RenderVerifyBridgeHandlers,
    jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    kcefInit: suspend (List<String>, (KcefInitState) -> Unit) -> Unit,
    kcefDispose: () -> Unit,
    jbrCefClientOrNull: () -> CefClient?,
) {
    val page = VERIFY_PAGE.toByteArray()
    val loopback = InetAddress.getLoopbackAddress()
    val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    server.createContext("/") { exchange ->
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, page.size.toLong())
        exchange.responseBody.use { it.write(page) }
    }
    server.start()
    val origin = URI("http", null, loopback.hostAddress, server.address.port, null, null, null).toString()

    val failure = runBlocking {
        // Init runs detached: KCEF's init blocks its thread, so only waiting on the reported state can time out.
        val ready = CompletableDeferred<KcefInitState>()
        val onState: (KcefInitState) -> Unit = { state ->
            log.debug("verify: Chromium {}", state)
            if (state is KcefInitState.Ready || state is KcefInitState.Failed) ready.complete(state)
        }
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { if (isMac) jcefInit(onState) else kcefInit(emptyList(), onState) }
                .onFailure { ready.complete(KcefInitState.Failed(it.message ?: it.toString())) }
        }
        when (val state = withTimeoutOrNull(INIT_TIMEOUT_MS) { ready.await() }) {
            null -> return@runBlocking "Chromium did not start within ${INIT_TIMEOUT_MS / 1000} s"
            is KcefInitState.Failed -> return@runBlocking "Chromium failed to start: ${state.message}"
            else -> {}
        }

        val title = CompletableDeferred<String>()
        val display = object : CefDisplayHandlerAdapter() {
            override fun onTitleChange(browser: CefBrowser?, newTitle: String?) {
                if (newTitle != null && newTitle.startsWith(TITLE_PREFIX)) title.complete(newTitle.removePrefix(TITLE_PREFIX))
            }
        }
        // Windowless: a render handler with a fixed view and no component, so no window opens.
        val rendering = CefRendering.CefRenderingWithHandler(
            object : CefRenderHandlerAdapter() {
                override fun getViewRect(browser: CefBrowser?) = Rectangle(0, 0, 800, 600)
            },
            null,
        )
        val handlers = makeHandlers(origin)
        val url = "$origin/"
        val browser = if (isMac) {
            val client = jbrCefClientOrNull() ?: return@runBlocking "no JBR Chromium client"
            client.addMessageRouter(handlers.makeRouter())
            client.addLoadHandler(handlers.makeLoad())
            client.addRequestHandler(handlers.makeRequest())
            client.addDisplayHandler(display)
            client.createBrowser(url, rendering, false)
        } else {
            val client = KCEF.newClientOrNull() ?: return@runBlocking "no KCEF client"
            client.addMessageRouter(handlers.makeRouter())
            client.addLoadHandler(handlers.makeLoad())
            client.addRequestHandler(handlers.makeRequest())
            client.addDisplayHandler(display)
            client.createBrowser(url, rendering, false)
        }
        browser.createImmediately()
        val result = withTimeoutOrNull(RENDER_TIMEOUT_MS) { title.await() }
        runCatching { browser.close(true) }.onFailure { log.warn("verify: browser close failed: {}", it.message) }
        when (result) {
            null -> "page did not render within ${RENDER_TIMEOUT_MS / 1000} s"
            "ok" -> null
            else -> "page rendered without window.pelvenorNative"
        }
    }

    runCatching { kcefDispose() }.onFailure { log.warn("verify: Chromium dispose failed: {}", it.message) }
    server.stop(0)
    if (failure == null) {
        println("Pelvenor verify: OK (page rendered with window.pelvenorNative)")
        exitProcess(0)
    }
    println("Pelvenor verify: FAILED ($failure)")
    exitProcess(1)
}
