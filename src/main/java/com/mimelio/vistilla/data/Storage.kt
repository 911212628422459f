package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Workspace storage / quota. */
@Serializable
data class Storage(
    @SerialName("workspace_bytes") val workspaceBytes: Long = 0,
    @SerialName("workspace_videos") val workspaceVideos: Int = 0,
    @SerialName("total_bytes") val totalBytes: Long = 0,
    @SerialName("quota_bytes") val quotaBytes: Long? = null,
)
