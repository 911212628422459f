package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in person. Only id and name must be present. */
@Serializable
data class User(
    val id: String,
    val name: String,
    val email: String = "",
    @SerialName("avatar_hue") val avatarHue: Int = 200,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)

/** The answer of sign-in and of the code check: the person now signed in. */
@Serializable
data class UserEnvelope(val user: User)
