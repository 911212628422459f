/*
 * Serializable emoji tally; mine defaults to false when its key is absent.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val emoji: String,
    val count: Int,
    val mine: Boolean = false,
)
