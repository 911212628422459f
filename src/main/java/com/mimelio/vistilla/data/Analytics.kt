/*
 * Holds viewing and comment statistics for kotlinx.serialization; every field has a default, so
 * keys absent from the input decode as zero or an empty list.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties marked with SerialName map camelCase names to snake_case keys; the others keep their
 * Kotlin names.
 */
@Serializable
data class Analytics(
    val views: Int = 0,
    @SerialName("identified_viewers") val identifiedViewers: Int = 0,
    val completions: Int = 0,
    @SerialName("avg_watched_ms") val avgWatchedMs: Long = 0,
    @SerialName("duration_ms") val durationMs: Long = 0,
    val comments: Int = 0,
    @SerialName("unresolved_comments") val unresolvedComments: Int = 0,
    @SerialName("comment_heatmap") val commentHeatmap: List<Int> = emptyList(),
    val recent: List<Viewer> = emptyList(),
)
