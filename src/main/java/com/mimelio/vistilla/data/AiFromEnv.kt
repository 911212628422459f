/*
 * Serializable vendor and model pair; model decodes as empty when absent.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class AiFromEnv(
    val vendor: String,
    val model: String = "",
)
