package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/**
 * Missing orgs or unread fields decode as an empty list and zero.
 */
@Serializable
data class Me(
    val user: User,
    val orgs: List<Org> = emptyList(),
    val unread: Int = 0,
)
