/*
 * Runs the updater against a loopback HttpServer that serves whatever is in routes: a release
 * manifest, signed package files, or nothing. The launcher lambda records the install command
 * instead of running it. The tests check the update check, the signature check that gates the
 * launch, and that a skipped version stays skipped. Each test builds fresh updaters that share
 * dataDir, which is how persisted state carries over to a "restarted" updater.
 */
package io.pelvenor.host.desktop.updater

import com.sun.net.httpserver.HttpServer
import io.pelvenor.display.desktop.runUpdateCheck
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class UpdaterTest {
    @TempDir
    lateinit var dataDir: File

    private val routes = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 picks a free loopback port; a path with no route gets a 404 with no body.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = routes[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(ex.responseBody::write)
            ex.close()
        }
        start()
    }
    private val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
    private var launched: List<String>? = null
    private var launchedBytes: ByteArray? = null

    /**
     * Every URL points at the local server and the running version is fixed at "1.9.0". The
     * launcher takes the last command argument as the downloaded file's path and reads its bytes.
     */
    private fun updater() = Updater(
        UpdaterConfig(
            manifestUrl = "$base/latest/manifest.json", tagPrefix = "desktop-display-v",
            downloadBaseUrlDeb = "$base/v", downloadBaseUrlRpm = "$base/v", changelogUrl = "",
            userAgent = "test", pubKeyResourceName = "updater-test-key.asc",
            pubKeyFingerprint = "DB81F5144AFE5F170E69D56598ED5470444D4E19",
            linuxDebSourcesPath = "", linuxRpmReposPath = "", windowsAppcastUrl = "",
            displayDataDir = dataDir, updateTmpPrefix = "upd-", installerTmpPrefix = "upd-",
        ),
    ) { cmd -> launched = cmd; launchedBytes = File(cmd.last()).readBytes() }.apply { setRunningVersionFn { "1.9.0" } }

    /** Serves [version] as the latest release; an unrelated product's tag is newer but not ours. */
    private fun serve(version: String) {
        // Only tags with the "desktop-display-v" prefix count, so the kiosk release must be
        // ignored even though it is newer.
        routes["/latest/manifest.json"] = """{"releases":[
            {"tag":"desktop-display-v$version","releaseUrl":"$base/v$version/","assets":[{"name":"p_arm64.deb"}]},
            {"tag":"kiosk-v9.0.0","releaseUrl":"x"}]}""".toByteArray()
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `a newer release is offered with assets still to hydrate`() = runBlocking {
        // 1.10.0 must count as newer than 1.9.0, which only a numeric comparison of the parts
        // gives; compared as strings, "1.10.0" sorts first.
        serve("1.10.0")
        val updater = updater()
        runUpdateCheck(updater)
        assertEquals(
            UpdaterState.Available("1.10.0", "$base/v1.10.0/", listOf(ReleaseAsset("p_arm64.deb")), false),
            updater.state.value,
        )
    }

    @Test
    fun `the running version is up to date`() = runBlocking {
        serve("1.9.0")
        val updater = updater()
        updater.checkForUpdate(false)
        assertEquals(UpdaterState.UpToDate, updater.state.value)
    }

    @Test
    fun `an unreachable manifest fails the check`() = runBlocking<Unit> {
        // With the server stopped, the manifest request cannot connect and the state becomes
        // CheckFailed.
        server.stop(0)
        val updater = updater()
        updater.checkForUpdate(true)
        assertIs<UpdaterState.CheckFailed>(updater.state.value)
    }

    private val payload = "test package".toByteArray()
    /**
     * A detached signature over payload, checked against the key resource whose fingerprint is set
     * in the config.
     */
    private val signature = Base64.getDecoder().decode(
        "iHUEABYIAB0WIQTbgfUUSv5fFw5p1WWY7VRwRE1OGQUCax2WWgAKCRCY7VRwRE1OGde/AP9IlVpP7hQokAZvBdGKHMnyoeMecmJ9" +
            "CtubdqCnKWIglQEA8H7aw8fB7fdzJ1jzHmQfrzYyIgPCoE/Hx1lgo49kcAA=",
    )

    /**
     * Serves file at the release URL plus the asset name, and the signature at the same path with
     * ".sig" added. It returns whether the install went ahead, and asserts that a failed install
     * left the state VerifyFailed.
     */
    private fun downloadServed(file: ByteArray): Boolean = runBlocking {
        serve("1.10.0")
        routes["/v1.10.0/p_arm64.deb"] = file
        routes["/v1.10.0/p_arm64.deb.sig"] = signature
        val updater = updater()
        var result = false
        updater.refreshAndDownload { result = updater.downloadAndInstall(it.latestVersion, it.releaseUrl, it.assets.single()) }
        if (!result) assertIs<UpdaterState.VerifyFailed>(updater.state.value)
        result
    }

    @Test
    fun `a signed installer is downloaded from the hydrated url and launched`() {
        assertTrue(downloadServed(payload))
        // A .deb asset is installed with "pkexec apt-get install -y" followed by the downloaded
        // file's path.
        assertEquals(listOf("pkexec", "apt-get", "install", "-y"), launched!!.dropLast(1))
        assertTrue(payload.contentEquals(launchedBytes))
    }

    @Test
    fun `an installer that does not match its signature is not launched`() {
        // The served bytes differ from the signed payload, so verification fails and the launcher
        // is never called.
        assertTrue(!downloadServed("tampered".toByteArray()))
        assertNull(launched)
    }

    @Test
    fun `a skipped version stays hidden after a restart`() = runBlocking {
        serve("1.10.0")
        // skip is stored under dataDir, so a new Updater on the same directory stays Idle instead
        // of offering 1.10.0.
        updater().skip("1.10.0")
        val restarted = updater()
        restarted.checkForUpdate(false)
        assertEquals(UpdaterState.Idle, restarted.state.value)
    }
}
