/*
 * Serializable record holding one team identifier, stored under the serialized field name team_id.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MadeTeam(
    @SerialName("team_id")
    val teamId: String
)
