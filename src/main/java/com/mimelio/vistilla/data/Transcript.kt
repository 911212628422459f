/*
 * Holds transcript data decoded by kotlinx.serialization; every field has a default, so JSON
 * lacking any key still decodes.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With no keys given, the result reads as absent: unavailable, no segments, nulls elsewhere.
 */
@Serializable
data class Transcript(
    val status: String = "absent",
    val available: Boolean = false,
    val error: String? = null,
    val segments: List<Segment> = emptyList(),
    @SerialName("captions_url") val captionsUrl: String? = null,
    val lang: String? = null,
    @SerialName("source_lang") val sourceLang: String? = null,
    val translation: String? = null,
)
