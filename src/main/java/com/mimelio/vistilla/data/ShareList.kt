/*
 * Wraps a list of Share values for kotlinx serialization.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/**
 * A missing shares field decodes as an empty list.
 */
@Serializable data class ShareList(val shares: List<Share> = emptyList())
