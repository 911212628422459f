package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/** An organization. */
@Serializable
data class Org(
    val id: String,
    val name: String,
    val role: String,
    val teams: List<Team> = emptyList(),
    val accent: String? = null,
)
