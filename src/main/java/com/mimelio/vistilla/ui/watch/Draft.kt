/*
 * Holds an editable label, URL and optional icon as Compose state, so readers recompose whenever
 * one changes.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Draft(label: String, url: String, icon: String? = null) {
    var label by mutableStateOf(label)
    var url by mutableStateOf(url)
    var icon by mutableStateOf(icon)
}
