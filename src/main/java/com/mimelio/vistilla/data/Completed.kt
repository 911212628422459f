/*
 * Serializable wrapper that holds a single Video under the "video" key.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class Completed(
    val video: Video
)
