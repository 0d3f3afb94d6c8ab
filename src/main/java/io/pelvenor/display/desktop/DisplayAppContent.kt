package io.pelvenor.display.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.datlag.kcef.KCEF
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.compose.JbrOsrPanel
import io.pelvenor.host.desktop.localBackendConfig
import java.awt.BorderLayout
import javax.swing.JPanel
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering

/**
 * The JCEF (Java Chromium) content of the display app.
 */

/** Full-screen loading indicator with a message below it. */
@Composable
fun LoadingScreen(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = message,
                color = Color.White,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}

/**
 * Full-screen error message with a button that invokes [onRetry].
 */
@Composable
fun ErrorScreen(message: String, onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "Something went wrong: $message", color = Color.Red)
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onRetry) {
                Text("Retry")
            }
        }
    }
}

/**
 * The JCEF browser screen for the display app.
 *
 *  - On macOS the browser is created from a JBR CEF client and rendered
 *    offscreen into a [JbrOsrPanel]; elsewhere a client from
 *    `KCEF.newClientOrNullBlocking()` is used and the browser's UI component
 *    is embedded directly.
 *  - The bridge's message router, load handler and request handler are
 *    registered on the client before the browser is created.
 *  - Gesture forwarding is installed on the container panel and on the
 *    browser surface.
 *  - The effective backend config is pushed to the bridge, and the bridge is
 *    attached to the browser whenever it changes. The browser is not disposed
 *    here.
 */
@Composable
fun DisplayBrowserScreen(
    bridge: PelvenorNativeBridge,
    url: String,
    outageProbe: OutageProbe,
    backendOverride: String?,
    gesture: ManagerGesture,
) {
    // The router and handlers are remembered so the same instances are registered on the client
    // across recompositions.
    val router = remember { bridge.createMessageRouter() }
    val loadHandler = remember { bridge.createLoadHandler() }
    val requestHandler = remember { bridge.createRequestHandler() }

    // Held as state so the effects keyed on browser rerun once it is created.
    var browser by remember { mutableStateOf<CefBrowser?>(null) }

    if (isMacOs) {
        // macOS: create the client from JBR's CEF and render the browser into an
        // offscreen-rendering panel embedded in the SwingPanel. KCEF is not used
        // on this path.
        //
        // Both the panel and the client are remembered so they are created once,
        // not on every `factory` call.
        val jbrClient = remember { newJbrCefClientOrNull() }
        val osrPanel = remember { JbrOsrPanel() }
        SwingPanel(
            factory = {
                JPanel(BorderLayout()).also { panel ->
                    // Gesture forwarding on both the container and the OSR panel.
                    gesture.install(panel)
                    // The same remembered osrPanel is reused if the factory runs again, so gesture
                    // forwarding may be installed on it more than once.
                    gesture.install(osrPanel)
                    panel.add(osrPanel, BorderLayout.CENTER)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Register the bridge handlers and create the browser over the OSR
        // rendering once the client is available.
        LaunchedEffect(jbrClient) {
            // The browser == null check keeps a relaunch of this effect from registering the
            // handlers twice or creating a second browser on the same client.
            if (jbrClient != null && browser == null) {
                // Handlers must be on the client before createBrowser, so the first page load
                // already goes through the router, load handler and request handler.
                jbrClient.addMessageRouter(router)
                jbrClient.addLoadHandler(loadHandler)
                jbrClient.addRequestHandler(requestHandler)
                // The panel is attached before createImmediately so the offscreen surface is ready
                // to receive frames when the browser starts rendering.
                browser = jbrClient.createBrowser(url, osrPanel.asRendering(), false)
                    .also(osrPanel::attachBrowser)
                    .also(CefBrowser::createImmediately)
                    .also { it.setWindowVisibility(true) }
            }
        }
    } else {
        // This call blocks the composing thread until KCEF yields a client or null; remember keeps
        // it to one call per composition lifetime.
        val kcefClient = remember { KCEF.newClientOrNullBlocking() }

        LaunchedEffect(kcefClient) {
            // As on macOS, the null check on browser prevents duplicate handler registration and a
            // second browser if the effect runs again.
            if (kcefClient != null && browser == null) {
                kcefClient.addMessageRouter(router)
                kcefClient.addLoadHandler(loadHandler)
                kcefClient.addRequestHandler(requestHandler)
                browser = kcefClient.createBrowser(url, CefRendering.DEFAULT, false)
            }
        }

        // The SwingPanel is only composed once the browser exists, because its factory needs the
        // browser's UI component; until then this branch shows nothing.
        browser?.let { kcefBrowser ->
            SwingPanel(
                factory = {
                    JPanel(BorderLayout()).also { panel ->
                        // Gesture forwarding on both the container and the
                        // browser's UI component.
                        gesture.install(panel)
                        gesture.install(kcefBrowser.uiComponent)
                        panel.add(kcefBrowser.uiComponent, BorderLayout.CENTER)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // Each new value from the probe recomposes this screen and restarts the config effect below.
    val probedConfig by outageProbe.config.collectAsState()

    // Push the backend config to the bridge whenever the probed config or the
    // override changes. An override that yields a config takes precedence over
    // the probed one.
    LaunchedEffect(probedConfig, backendOverride) {
        // If localBackendConfig returns null for the override, the probed config is used instead,
        // so an unusable override never blanks the config.
        val effective = backendOverride?.let { localBackendConfig(it) } ?: probedConfig
        // The browser value read here is the one current when the effect starts; a config change
        // before the browser exists passes null, and a later browser gets the bridge only through
        // the attach effect below.
        bridge.updateConfig(effective, browser)
    }

    // Attach the bridge to the browser whenever it changes.
    LaunchedEffect(browser) { bridge.attachBrowser(browser) }
}
