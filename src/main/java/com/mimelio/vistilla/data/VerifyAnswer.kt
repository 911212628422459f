/*
 * Carries a verify flag with an optional email and user.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to false or null through the defaults.
 */
@Serializable
data class VerifyAnswer(
    val verify: Boolean = false,
    val email: String? = null,
    val user: User? = null,
)
