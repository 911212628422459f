/*
 * Wraps a list of Collection values; the collections field is required.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionList(
    val collections: List<Collection>
)
