/*
 * Exercises the bridge's Chromium load and request handlers against browsers and frames faked with
 * java.lang.reflect.Proxy. Every executeJavaScript call lands in the shared scripts list. Each
 * test then counts and inspects the injected script text, so it can check where the token and the
 * backend config were sent.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.localBackendConfig
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.network.CefPostData
import org.cef.network.CefRequest

class PelvenorNativeBridgeTest {
    private val scripts = mutableListOf<String>()
    /**
     * The proxy records the script argument of executeJavaScript and answers getURL with a fixed
     * URL of the allowed origin. Any other call returns null.
     */
    private val browser = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CefBrowser::class.java)) { _, m, a ->
        if (m.name == "executeJavaScript") scripts += a[0] as String
        if (m.name == "getURL") "https://display.x/" else null
    } as CefBrowser
    private val bridge = PelvenorNativeBridge(
        cloudBackendConfig("https://api.x"),
        "https://display.x",
        DeviceTokenStore(File.createTempFile("token", ".txt").apply { deleteOnExit(); writeText("tok-1") }),
    )

    /**
     * isMain answers with main and every other method answers with url, so getURL returns url. The
     * request tests pass "" because the URL they check comes from the request.
     */
    private fun frame(url: String, main: Boolean = true) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CefFrame::class.java)) { _, m, _ ->
            if (m.name == "isMain") main else url
        } as CefFrame

    @Test
    fun `the load handler injects token and config only into a main frame of the allowed origin`() {
        val handler = bridge.createLoadHandler()
        // Of these three loads, only the first is a main frame of the allowed origin. The size of
        // 1 asserted below proves that the sub-frame and the foreign origin got no script.
        handler.onLoadStart(browser, frame("https://display.x/screen"), null)
        handler.onLoadStart(browser, frame("https://display.x/ad", main = false), null)
        handler.onLoadStart(browser, frame("https://evil.x/"), null)
        assertEquals(1, scripts.size)
        assertTrue("deviceToken: \"tok-1\"" in scripts[0])
        // The config is injected as compact JSON, and a cloud config starts with cloudOutage set
        // to false.
        assertTrue("\"apiBaseUrl\":\"https://api.x\",\"mode\":\"cloud\",\"cloudOutage\":false" in scripts[0])
    }

    @Test
    fun `the request handler cancels only main-frame navigations to another origin`() {
        val handler = bridge.createRequestHandler()
        // true means cancel: a main-frame navigation to evil.x is cancelled, a same-origin one is
        // allowed, and a sub-frame is let through even when it goes to a foreign origin.
        assertTrue(handler.onBeforeBrowse(browser, frame(""), Req("https://evil.x/"), true, false))
        assertFalse(handler.onBeforeBrowse(browser, frame(""), Req("https://display.x/next"), true, false))
        assertFalse(handler.onBeforeBrowse(browser, frame("", main = false), Req("https://evil.x/"), true, false))
    }

    @Test
    fun `updateConfig sends the new config to the page`() {
        // localBackendConfig returns null for a URL it rejects; here the URL is valid, so !! only
        // guards the test.
        bridge.updateConfig(localBackendConfig("http://venue.x:8080")!!, browser)
        // single() fails if updateConfig ran no script or more than one.
        val script = scripts.single()
        assertTrue("__setSnapshot({ backend: backend })" in script)
        assertTrue("'pelvenor:backend-changed'" in script)
        assertTrue("\"apiBaseUrl\":\"http://venue.x:8080\",\"mode\":\"local\"" in script)
    }

    /** CefRequest is abstract with native subclasses; this one only has a URL. */
    private class Req(private val u: String) : CefRequest() {
        /**
         * The request handler gets its URL from here; every other override returns a fixed or
         * empty value so that no native state is needed.
         */
        override fun getURL() = u
        override fun dispose() {}
        override fun getIdentifier() = 0L
        override fun isReadOnly() = true
        override fun setURL(url: String?) {}
        override fun getMethod() = "GET"
        override fun setMethod(method: String?) {}
        override fun setReferrer(url: String?, policy: ReferrerPolicy?) {}
        override fun getReferrerURL(): String? = null
        override fun getReferrerPolicy(): ReferrerPolicy? = null
        override fun getPostData(): CefPostData? = null
        override fun setPostData(postData: CefPostData?) {}
        override fun getHeaderByName(name: String?): String? = null
        override fun setHeaderByName(name: String?, value: String?, overwrite: Boolean) {}
        override fun getHeaderMap(map: MutableMap<String, String>?) {}
        override fun setHeaderMap(map: MutableMap<String, String>?) {}
        override fun set(url: String?, method: String?, data: CefPostData?, map: MutableMap<String, String>?) {}
        override fun getFlags() = 0
        override fun setFlags(flags: Int) {}
        override fun getFirstPartyForCookies(): String? = null
        override fun setFirstPartyForCookies(url: String?) {}
        override fun getResourceType(): ResourceType? = null
        override fun getTransitionType(): TransitionType? = null
    }
}
