/*
 * Describes AI configuration as a serializable data class holding vendors and per-task providers.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to an empty list or null; the two from-env
 * fields read snake_case names.
 */
@Serializable
data class AiSettings(
    val vendors: List<AiVendor> = emptyList(),
    val transcription: AiProvider? = null,
    val summary: AiProvider? = null,
    @SerialName("summary_from_env") val summaryFromEnv: AiFromEnv? = null,
    @SerialName("transcription_from_env") val transcriptionFromEnv: AiFromEnv? = null,
)
