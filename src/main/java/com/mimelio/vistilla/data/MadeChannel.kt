/*
 * Serializable holder that wraps a single Team value for kotlinx.serialization encoding and
 * decoding.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class MadeChannel(
    val team: Team
)
