/*
 * Holds one decoded summary record, carrying its status, headline, markdown body, highlight,
 * action and topic lists, and language fields.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so missing JSON keys decode to an absent, unavailable and empty
 * summary, while body_md and source_lang map to camelCase properties.
 */
@Serializable
data class Summary(
    val status: String = "absent",
    val available: Boolean = false,
    val headline: String = "",
    @SerialName("body_md") val bodyMd: String = "",
    val error: String? = null,
    val highlights: List<Point> = emptyList(),
    val actions: List<Point> = emptyList(),
    val topics: List<Topic> = emptyList(),
    val lang: String? = null,
    @SerialName("source_lang") val sourceLang: String? = null,
    val translation: String? = null,
)
