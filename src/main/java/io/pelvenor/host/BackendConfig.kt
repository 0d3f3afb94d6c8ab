package io.pelvenor.host

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the backend behind [BackendConfig.apiBaseUrl] lives. */
@Serializable
enum class BackendMode {
    /** The hosted cloud API. */
    @SerialName("cloud") CLOUD,

    /** A venue host on the local network, set by the manager's override. */
    @SerialName("local") LOCAL,
}

/**
 * The backend the signage page talks to, as the page reads it from `window.pelvenorNative`.
 *
 * [cloudOutage] is true while the outage probe gets no answer from the cloud API.
 */
@Serializable
data class BackendConfig(
    val apiBaseUrl: String,
    val mode: BackendMode,
    val cloudOutage: Boolean = false,
)
