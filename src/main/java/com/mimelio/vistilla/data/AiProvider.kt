/*
 * Serializable AI vendor setup and status; snake_case JSON keys map to camelCase fields, and
 * absent optional fields decode as null.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiProvider(
    val vendor: String,
    val model: String = "",
    @SerialName("base_url") val baseUrl: String? = null,
    @SerialName("key_hint") val keyHint: String? = null,
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("last_ok_at") val lastOkAt: Long? = null,
)
