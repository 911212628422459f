package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/** Video list response. */
@Serializable
data class VideoList(
    val videos: List<Video>,
    val role: String = "viewer",
)
