/*
 * Connects a JCEF page to native settings and a stored device token. The host registers the load
 * handler, request handler and message router built here. Each load start in an allowed main frame
 * injects a script built from the current config and token. The page's setDeviceToken call comes
 * back through the router's onQuery and is saved through tokenStore. updateConfig changes the
 * config used by later injections and runs a script in the given browser, and
 * clearPairedDeviceToken can only reload a page if attachBrowser was called first.
 */
package io.pelvenor.display.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.desktop.buildBackendChangedDispatch
import io.pelvenor.host.desktop.isForeignOriginNavigation
import io.pelvenor.host.server.bridgeJson
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.encodeToString
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

/**
 * Wires the JCEF page to the native side:
 *  - injects the `window.pelvenorNative` snippet on every allowed main-frame load
 *  - intercepts `setDeviceToken` queries and persists the token through [tokenStore]
 *  - blocks cross-origin main-frame navigations via [isForeignOriginNavigation]
 */
class PelvenorNativeBridge(
  private var currentConfig: BackendConfig,
  private val allowedOrigin: String,
  private val tokenStore: DeviceTokenStore = DeviceTokenStore(deviceTokenFile),
) {
  /**
   * Written by query handling and clearPairedDeviceToken and read during snippet building, so it
   * is marked volatile to make each write visible to other threads.
   */
  @Volatile
  private var pairedDeviceToken: String? = tokenStore.load()

  /**
   * Stays null until attachBrowser is called, and clearPairedDeviceToken then skips the page
   * reload.
   */
  private var attachedBrowser: CefBrowser? = null

  fun attachBrowser(browser: CefBrowser?) {
    attachedBrowser = browser
  }

  fun currentDeviceToken(): String? = pairedDeviceToken

  // Builds the script that installs `window.pelvenorNative` with the current config and token.
  private fun buildSnippet(): String {
    val configJson = bridgeJson.encodeToString(currentConfig)
    // A missing token is encoded as the JSON string "", so the page always gets a string from
    // getDeviceToken.
    val tokenJson = bridgeJson.encodeToString(pairedDeviceToken ?: "")
    return """
(function () {
  if (typeof window === 'undefined') return;
  if (window.pelvenorNative) return;
  var state = {
    backend: $configJson,
    deviceToken: $tokenJson
  };
  window.pelvenorNative = {
    getBackendConfig: function () { return JSON.parse(JSON.stringify(state.backend)); },
    getNfcCapability: function () { return 'none'; },
    getDeviceToken: function () { return state.deviceToken; },
    setDeviceToken: function (token) {
      var value = token || '';
      state.deviceToken = value;
      window.__pelvenorNativeQuery({ request: 'setDeviceToken:' + value, onSuccess: function () {}, onFailure: function () {} });
      return 'ok';
    },
    __setSnapshot: function (s) {
      if (s.backend !== undefined) state.backend = s.backend;
      if (s.deviceToken !== undefined) state.deviceToken = s.deviceToken;
    }
  };
  try {
    window.dispatchEvent(new CustomEvent('pelvenor:backend-changed', { detail: state.backend }));
  } catch (_) {}
})();
        """.trimIndent()
  }

  /**
   * Accepts only main frames. It checks the frame URL first and falls back to the browser URL when
   * the frame URL is null or blank. It denies when neither URL is known.
   */
  private fun isAllowedFrame(browser: CefBrowser?, frame: CefFrame?): Boolean {
    if (frame == null || !frame.isMain) return false
    val frameUrl = frame.url
    if (frameUrl != null && frameUrl.isNotBlank()) {
      return !isForeignOriginNavigation(frameUrl, allowedOrigin)
    }
    val browserUrl = browser?.url ?: return false
    return !isForeignOriginNavigation(browserUrl, allowedOrigin)
  }

  fun createLoadHandler(): CefLoadHandlerAdapter = object : CefLoadHandlerAdapter() {
    override fun onLoadStart(
      browser: CefBrowser?,
      frame: CefFrame?,
      transitionType: CefRequest.TransitionType?,
    ) {
      if (!isAllowedFrame(browser, frame)) return
      // The snippet returns early if window.pelvenorNative already exists, so repeated load starts do
      // not replace state set by the page.
      browser?.executeJavaScript(buildSnippet(), browser.url, 0)
    }
  }

  fun createRequestHandler(): CefRequestHandlerAdapter = object : CefRequestHandlerAdapter() {
    override fun onBeforeBrowse(
      browser: CefBrowser?,
      frame: CefFrame?,
      request: CefRequest?,
      user_gesture: Boolean,
      is_redirect: Boolean,
    ): Boolean {
      // Returning true from onBeforeBrowse cancels the navigation. Subframes and requests without
      // a URL get false, so they are not blocked here.
      if (frame == null || !frame.isMain) return false
      val url = request?.url ?: return false
      return isForeignOriginNavigation(url, allowedOrigin)
    }
  }

  fun createMessageRouter(): CefMessageRouter {
    val config = CefMessageRouter.CefMessageRouterConfig(
      "__pelvenorNativeQuery",
      "__pelvenorNativeQueryCancel",
    )
    val router = CefMessageRouter.create(config)
    router.addHandler(object : CefMessageRouterHandler {
      // Holds the handle CEF passes to setNativeRef and returns it from getNativeRef.
      private val nativeRef = AtomicLong(0L)

      override fun setNativeRef(identifer: String, nativeRef: Long) {
        this.nativeRef.set(nativeRef)
      }

      override fun getNativeRef(identifer: String): Long = nativeRef.get()

      override fun onQuery(
        browser: CefBrowser?,
        frame: CefFrame?,
        queryId: Long,
        request: String,
        persistent: Boolean,
        callback: CefQueryCallback?,
      ): Boolean {
        // A query from a foreign or non-main frame fails with "forbidden", but still returns true
        // so it counts as handled.
        if (!isAllowedFrame(browser, frame)) {
          callback?.failure(-1, "forbidden")
          return true
        }
        when {
          request.startsWith("setDeviceToken:") -> {
            // "setDeviceToken:abc" stores "abc", while "setDeviceToken:" leaves an empty string,
            // which clears the token.
            persistDeviceToken(request.removePrefix("setDeviceToken:"))
            callback?.success("ok")
          }
          else -> callback?.failure(-1, "unknown-method")
        }
        // Every query, known or not, is reported as handled.
        return true
      }

      override fun onQueryCanceled(browser: CefBrowser?, frame: CefFrame?, queryId: Long) {}
    }, false)
    return router
  }

  fun updateConfig(config: BackendConfig, browser: CefBrowser?) {
    // Only injections on later load starts pick up the new config.
    currentConfig = config
    browser?.executeJavaScript(buildBackendChangedDispatch(config), browser.url, 0)
  }

  fun clearPairedDeviceToken() {
    pairedDeviceToken = null
    tokenStore.save(null)
    // Removes the page's own stored token and reloads. The reload gives a fresh window, so the
    // snippet installs again with an empty token.
    attachedBrowser?.executeJavaScript(
      "(function(){try{localStorage.removeItem('jonot:device-token');}catch(_){}location.reload();})();",
      attachedBrowser?.url,
      0,
    )
  }

  // An empty token clears the stored one.
  private fun persistDeviceToken(token: String) {
    // For example, "" becomes null, so the store is cleared and later snippets encode "".
    pairedDeviceToken = token.ifEmpty { null }
    tokenStore.save(pairedDeviceToken)
  }
}
