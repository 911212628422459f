/*
 * Holds one video record decoded from JSON by kotlinx.serialization, with SerialName mapping
 * snake_case keys onto Kotlin properties and nesting Person, Cta and Match values.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, teamId, uploader and title lack defaults, so decoding fails when any is absent; every
 * other key may be omitted. The counts default to null rather than zero, keeping an absent count
 * apart from a reported zero.
 */
@Serializable
data class Video(
    val id: String,
    @SerialName("team_id") val teamId: String,
    @SerialName("collection_id") val collectionId: String? = null,
    val uploader: Person,
    val title: String,
    val description: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("uploaded_bytes") val uploadedBytes: Long = 0,
    @SerialName("content_type") val contentType: String = "",
    @SerialName("duration_ms") val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val visibility: String = "team",
    val status: String = "ready",
    @SerialName("created_at") val createdAt: Long = 0,
    val tags: List<String> = emptyList(),
    @SerialName("comment_count") val commentCount: Int? = null,
    @SerialName("view_count") val viewCount: Int? = null,
    @SerialName("media_url") val mediaUrl: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val silences: List<List<Long>> = emptyList(),
    /** A call-to-action popup for this video, or null. */
    val cta: Cta? = null,
    /** Call-to-action popups for this video, or null. */
    val ctas: List<Cta>? = null,
    /** The match this video belongs to, or null. */
    val match: Match? = null,
)
