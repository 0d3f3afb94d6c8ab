package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.OutageProbe")

/**
 * Watches whether the cloud API answers, through [runtime], every [interval] in [scope], and publishes
 * the result as [BackendConfig.cloudOutage] in [config].
 */
class OutageProbe(
    private val scope: CoroutineScope,
    private val runtime: DesktopNativeRuntime,
    private val interval: Duration = 30.seconds,
) {
    // Starts with no outage, so readers see none until the first probe returns.
    private val state = MutableStateFlow(runtime.cloudConfig)

    /** The cloud config, with the outage flag as last probed; no outage until a probe fails. */
    val config: StateFlow<BackendConfig> = state.asStateFlow()

    // Read and written under the instance lock in start and stop.
    private var job: Job? = null

    /** Starts probing; later calls do nothing. */
    @Synchronized
    fun start() {
        if (job != null) return
        log.info("Outage probe started")
        job = scope.launch {
            while (isActive) {
                // The first probe runs at once; the delay follows each result.
                val outage = !runtime.isCloudReachable()
                if (outage != state.value.cloudOutage) log.info("Cloud outage: {}", outage)
                // Equal configs don't emit, so collectors see only changes of the outage flag.
                state.value = runtime.cloudConfig.copy(cloudOutage = outage)
                delay(interval)
            }
        }
    }

    /** Ends the probing and waits until the running probe has finished. */
    suspend fun stop() {
        // Reads job under the lock but waits outside it. Job stays set, so start after stop does
        // nothing.
        synchronized(this) { job }?.cancelAndJoin()
        log.info("Outage probe stopped")
    }
}
