package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/** Envelope wrapping a single [Share]. */
@Serializable
data class ShareEnvelope(val share: Share)
