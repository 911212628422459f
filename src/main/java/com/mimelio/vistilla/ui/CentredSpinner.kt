package com.mimelio.vistilla.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Progress spinner centred in the GlowBackground box.
internal val centredSpinner: @Composable BoxScope.() -> Unit = {
    CircularProgressIndicator(
        Modifier.align(Alignment.Center)
    )
}
