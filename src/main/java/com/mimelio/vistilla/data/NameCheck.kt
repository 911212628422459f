/*
 * Serializable result saying whether a name is available, and optionally why.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as unavailable with a null reason.
 */
@Serializable
data class NameCheck(
    val available: Boolean = false,
    val reason: String? = null,
)
