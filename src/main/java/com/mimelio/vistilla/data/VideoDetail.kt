package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Video object with role info. */
@Serializable
data class VideoDetail(
    val video: Video,
    val role: String = "viewer",
    @SerialName("can_edit") val canEdit: Boolean = false,
)
