/*
 * Serializable wrapper for team members; a missing list decodes as empty.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamMemberList(
    val members: List<TeamMember> = emptyList()
)
