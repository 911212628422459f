/*
 * Serializable team record; decoding fails unless id, name and role are all present.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val id: String,
    val name: String,
    val role: String,
)
