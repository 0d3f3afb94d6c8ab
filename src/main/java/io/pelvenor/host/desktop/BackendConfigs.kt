package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.BackendMode
import io.pelvenor.host.server.bridgeJson
import java.net.URI

/** The config for the cloud API at [apiOrigin], with no outage. */
fun cloudBackendConfig(apiOrigin: String): BackendConfig = BackendConfig(apiOrigin, BackendMode.CLOUD)

/** The config for a venue host at [url], or null when [url] is no http(s) URL with a host. */
fun localBackendConfig(url: String): BackendConfig? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    // A relative URI has a null scheme and is rejected. A null host also rejects names URI can't
    // parse as server-based, such as `my_host`.
    if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) return null
    // Keeps the text as given, not a normalized URI.
    return BackendConfig(url, BackendMode.LOCAL)
}

/**
 * The script that hands a loaded page [config]: it updates `window.pelvenorNative`'s snapshot when the
 * bridge snippet is installed, and always sends the `pelvenor:backend-changed` event the snippet sends.
 */
fun buildBackendChangedDispatch(config: BackendConfig): String {
    // The JSON text is inlined as a JS object literal; encoding escapes quotes and backslashes in
    // the URL.
    val configJson = bridgeJson.encodeToString(BackendConfig.serializer(), config)
    return """
(function () {
  var backend = $configJson;
  if (window.pelvenorNative && window.pelvenorNative.__setSnapshot) window.pelvenorNative.__setSnapshot({ backend: backend });
  try {
    window.dispatchEvent(new CustomEvent('pelvenor:backend-changed', { detail: backend }));
  } catch (_) {}
})();
    """.trimIndent()
}

/** Scheme, host and port of [url], with the scheme's default port filled in; null when it has none. */
private fun originOf(url: String): Triple<String, String, Int>? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase() ?: return null
    val host = uri.host?.lowercase() ?: return null
    val port = if (uri.port != -1) uri.port else when (scheme) {
        "http" -> 80
        "https" -> 443
        else -> -1
    }
    return Triple(scheme, host, port)
}

/**
 * True when [url]'s origin (scheme, host, port) is not [allowedOrigin]'s. A URL without a parsable
 * origin (unparsable text, `about:blank`, `data:`) counts as foreign.
 */
fun isForeignOriginNavigation(url: String, allowedOrigin: String): Boolean {
    val target = originOf(url) ?: return true
    // An unparsable allowedOrigin gives null, which no parsed target equals, so every URL counts
    // as foreign.
    return target != originOf(allowedOrigin)
}
