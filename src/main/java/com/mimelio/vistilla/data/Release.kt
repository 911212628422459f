/*
 * Maps the JSON keys versionCode and versionName to code and name; missing notes or notes_ar
 * decode as empty strings.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Release(
    @SerialName("versionCode") val code: Int,
    @SerialName("versionName") val name: String,
    val notes: String = "",
    @SerialName("notes_ar") val notesAr: String = "",
)
