/*
 * Serializable person with an optional id, a name and avatar fields; the avatar fields use
 * snake_case keys, and the hue defaults to 200.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Person(
    val id: String? = null,
    val name: String,
    @SerialName("avatar_hue") val avatarHue: Int = 200,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
