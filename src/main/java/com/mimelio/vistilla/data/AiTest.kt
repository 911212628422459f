/*
 * Holds a serializable outcome whose ok flag defaults to false and error to null when missing.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class AiTest(val ok: Boolean = false, val error: String? = null)
