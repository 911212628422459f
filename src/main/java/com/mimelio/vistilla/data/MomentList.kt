package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/**
 * The moment catalog.
 *
 * emoji  — the moment icons
 * moments — the moments
 */
@Serializable
data class MomentList(
    val emoji: List<String> = emptyList(),
    val moments: List<Moment> = emptyList()
)
