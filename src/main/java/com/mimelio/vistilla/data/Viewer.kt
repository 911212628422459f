package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single viewer entry; every field is optional when decoding.
 */
@Serializable
data class Viewer(
    @SerialName("viewer_name")     val viewerName: String?  = null,
    @SerialName("viewer_hue")      val viewerHue: Int?      = null,
    @SerialName("viewer_avatar_url") val viewerAvatarUrl: String? = null,
    @SerialName("via_share_link")  val viaShareLink: Boolean = false,
    val invitee: String?     = null,
    @SerialName("watched_ms")      val watchedMs: Long      = 0L,
    val completed: Boolean   = false,
    @SerialName("created_at")      val createdAt: Long      = 0L,
)
