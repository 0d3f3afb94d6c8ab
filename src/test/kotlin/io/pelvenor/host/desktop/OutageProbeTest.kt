/*
 * Covers the outage probe against a local HttpServer that is stopped and then restarted on the
 * same port, along with origin comparison and local backend URL validation. The probe polls every
 * 50 ms and exposes its result as a config flow. The test waits on that flow for the outage flag
 * to turn on and then off again.
 */
package io.pelvenor.host.desktop

import com.sun.net.httpserver.HttpServer
import io.pelvenor.host.BackendConfig
import io.pelvenor.host.BackendMode
import io.pelvenor.host.DeviceUserAgent
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class OutageProbeTest {
    @Test
    fun `the probe turns the outage on while the cloud is down and off again, sending the current token`() {
        val seen = CopyOnWriteArrayList<String>()
        // Each request records its Authorization and User-Agent headers. The reply is a 404 with
        // length -1, meaning no body, and the probe is expected to report no outage while such
        // replies come back.
        fun serve(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") {
                seen += "${it.requestHeaders.getFirst("Authorization")} ${it.requestHeaders.getFirst("User-Agent")}"
                it.sendResponseHeaders(404, -1)
                it.close()
            }
            start()
        }
        // Port 0 picks a free port; the restart reuses the same port so the probe's URL stays
        // valid.
        var server = serve(0)
        val port = server.address.port
        var token = "tok-1"
        // The token lambda is passed in rather than a value, so the later change to "tok-2" shows
        // up in later requests.
        val runtime = desktopNativeRuntime("http://127.0.0.1:$port", "https://display.x", NativeDesktopState("test"), { token }, "1.7.0")
        val probe = OutageProbe(CoroutineScope(Dispatchers.IO), runtime, 50.milliseconds)
        runBlocking {
            probe.start()
            try {
                // The timeout keeps a probe that never flips the flag from hanging the test.
                withTimeout(20.seconds) {
                    while (seen.isEmpty()) delay(20)
                    assertFalse(probe.config.value.cloudOutage)
                    server.stop(0)
                    probe.config.first { it.cloudOutage }
                    token = "tok-2"
                    server = serve(port)
                    probe.config.first { !it.cloudOutage }
                }
            } finally {
                probe.stop()
                server.stop(0)
            }
        }
        assertEquals("Bearer tok-1 ${DeviceUserAgent.desktopToken("1.7.0")}", seen.first())
        assertEquals("Bearer tok-2 ${DeviceUserAgent.desktopToken("1.7.0")}", seen.last())
    }

    @Test
    fun `origins compare scheme, host and port, with default ports`() {
        val allowed = "https://display.x"
        assertFalse(isForeignOriginNavigation("https://DISPLAY.x:443/a?b", allowed))
        assertTrue(isForeignOriginNavigation("http://display.x/", allowed))
        // The text before "@" is userinfo, so the host is evil.x.
        assertTrue(isForeignOriginNavigation("https://display.x@evil.x/", allowed))
        // A space makes the URL unparseable, and such a URL is treated as foreign.
        assertTrue(isForeignOriginNavigation("https://display.x/a b", allowed))
    }

    @Test
    fun `a local config needs an http(s) URL with a host`() {
        assertEquals(BackendConfig("http://venue.x:8080", BackendMode.LOCAL), localBackendConfig("http://venue.x:8080"))
        // Rejected in turn: no scheme, a non-http scheme, no host, and a single-slash form with no
        // host.
        listOf("venue.x:8080", "ftp://venue.x", "http://", "http:/path").forEach { assertNull(localBackendConfig(it), it) }
    }
}
