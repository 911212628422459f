/*
 * Shows a fixed confirm label as text inside a row, such as a dialog's button row.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.mimelio.vistilla.ui.i18n.Text

internal class NameDialogConfirmLabel(private val confirm: String) {
    @Composable
    fun RowScope.Content() {
        Text(confirm)
    }
}
