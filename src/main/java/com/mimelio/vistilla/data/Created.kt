/*
 * Serializable wrapper carrying only a string id, read from the "id" key.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class Created(
    val id: String
)
