package io.pelvenor.host.server

import kotlinx.serialization.json.Json

/** The JSON the page bridge encodes its config and token with; defaults are written so the page sees every field. */
val bridgeJson: Json = Json { encodeDefaults = true }
