package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mimelio.vistilla.ui.i18n.Text

// Error-coloured while the trim has changed and no cut is running;
// onSurfaceVariant otherwise.
@Composable private fun RowScope.CutButtonLabel(changed: Boolean, busy: Boolean) {
    Text("Cut", color = if (changed && !busy) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
}
