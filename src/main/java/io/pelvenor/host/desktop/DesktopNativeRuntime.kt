/*
 * Gives the outage probe its cloud config and a reachability check. NativeDesktopState holds one
 * HttpClient with a five-second connect timeout, and every isCloudReachable call reuses it. Each
 * check sends a GET to appOrigin with the user agent and, when present, the current bearer token,
 * then discards the body. desktopNativeRuntime builds the runtime, derives the user agent from
 * otaVersion, and ignores displayOrigin.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.DeviceUserAgent
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await
import org.slf4j.LoggerFactory

/**
 * Failed probes are logged only at debug level, so repeated outages do not flood the log.
 */
private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.DesktopNativeRuntime")

/** How long one reachability request may take before the cloud counts as unreachable. */
private val PROBE_TIMEOUT: Duration = Duration.ofSeconds(5)

/** State shared by the native runtime of the app called [name]: the HTTP client its requests go through. */
class NativeDesktopState(val name: String) {
    // PROBE_TIMEOUT caps only the connection here; the request timeout below applies it again to
    // the whole exchange.
    internal val http: HttpClient = HttpClient.newBuilder().connectTimeout(PROBE_TIMEOUT).build()
}

/**
 * What the outage probe calls: the cloud config for [appOrigin], and one request to it carrying the
 * device token that [tokenProvider] gives at that moment.
 */
class DesktopNativeRuntime(
    private val appOrigin: String,
    private val state: NativeDesktopState,
    private val tokenProvider: () -> String?,
    private val userAgent: String,
) {
    /** The cloud config the probe starts from and reports outages in. */
    val cloudConfig: BackendConfig get() = cloudBackendConfig(appOrigin)

    /** True when the API origin answers with any HTTP status; false on an I/O error or timeout. */
    suspend fun isCloudReachable(): Boolean {
        // tokenProvider is called on every probe, so a changed token is used on the next check and
        // a null token sends no Authorization header.
        val request = HttpRequest.newBuilder(URI.create(appOrigin))
            .timeout(PROBE_TIMEOUT)
            .header("User-Agent", userAgent)
            .apply { tokenProvider()?.let { header("Authorization", "Bearer $it") } }
            .GET()
            .build()
        // Any HTTP status counts as reachable, even 401 or 500, since only an exception makes
        // runCatching fail. Connect and request timeouts both surface as exceptions.
        return runCatching { state.http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await() }
            .onFailure { log.debug("{}: cloud probe to {} failed: {}", state.name, appOrigin, it.toString()) }
            .isSuccess
    }
}

/**
 * Builds the runtime the outage probe uses for [appOrigin], the cloud API. [displayOrigin], the
 * display page's origin, is not needed by the probe. The user agent carries [otaVersion].
 */
fun desktopNativeRuntime(
    appOrigin: String,
    displayOrigin: String,
    state: NativeDesktopState,
    tokenProvider: () -> String?,
    otaVersion: String,
): DesktopNativeRuntime =
    DesktopNativeRuntime(appOrigin, state, tokenProvider, DeviceUserAgent.desktopToken(otaVersion))
