/*
 * Renders a row label from a nullable posting state.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.ui.i18n.Text

@Composable
private fun RowScope.PostReplyLabel(posting: MutableState<String?>) {
    val p = posting.value
    // Null state falls back to the fixed caption.
    Text(p ?: "Post reply")
}
