/*
 * Holds one AI vendor's settings, decoded with kotlinx.serialization, with snake_case JSON keys
 * mapped onto the camelCase properties.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and label are required; an object with just those decodes with an empty base URL, a null
 * keys URL, no models and canTranscribe false.
 */
@Serializable
data class AiVendor(
    val id: String,
    val label: String,
    @SerialName("base_url") val baseUrl: String = "",
    @SerialName("keys_url") val keysUrl: String? = null,
    @SerialName("summary_models") val summaryModels: List<String> = emptyList(),
    @SerialName("transcription_models") val transcriptionModels: List<String> = emptyList(),
    @SerialName("can_transcribe") val canTranscribe: Boolean = false,
)
