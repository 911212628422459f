/*
 * Decodes a JSON record in which video_id, proxy_put_url and content_type must be present, while
 * part_url may be absent and then stays null.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reserved(
    @SerialName("video_id") val videoId: String,
    @SerialName("part_url") val partUrl: String? = null,
    @SerialName("proxy_put_url") val proxyPutUrl: String,
    @SerialName("content_type") val contentType: String,
)
