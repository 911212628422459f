package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A share link. */
@Serializable
data class Share(
    val id: String,
    val url: String,
    @SerialName("has_password") val hasPassword: Boolean = false,
    @SerialName("allow_download") val allowDownload: Boolean = false,
    @SerialName("allow_comments") val allowComments: Boolean = true,
    @SerialName("revoked_at") val revokedAt: Long? = null,
    @SerialName("view_count") val viewCount: Int = 0,
    @SerialName("recipient_email") val recipientEmail: String? = null,
)
