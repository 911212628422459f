package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id or name is absent, since only the other three fields have defaults.
 */
@Serializable
data class Collection(
    val id: String,
    val name: String,

    /** Optional in the serialized form; defaults to 0. */
    @SerialName("video_count") val videoCount: Int = 0,

    /** Optional in the serialized form; defaults to false. */
    @SerialName("can_manage") val canManage: Boolean = false,

    /** Optional in the serialized form; null when absent. */
    @SerialName("image_url") val imageUrl: String? = null,
)
