package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/** A link shown on a video; [icon] is an optional `data:` image URI. */
@Serializable
data class Cta(
    val label: String,
    val url: String,
    val icon: String? = null,
)
