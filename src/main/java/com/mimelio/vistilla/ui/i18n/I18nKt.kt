package com.mimelio.vistilla.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Translate `text` to the active language. Observes the language so composables recompose on change. */
@Composable
fun tr(text: String): String {
    // Collecting the flow makes callers recompose when set changes the language.
    val lang by I18n.lang.collectAsState()
    return if (lang == "ar") I18n.tr(text) else text
}
