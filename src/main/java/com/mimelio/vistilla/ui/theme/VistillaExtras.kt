package com.mimelio.vistilla.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Theme values outside Material's roles, exposed to Compose. */
data class VistillaExtras(
    val dark: Boolean,
    val ground: Brush,
    val glow: Brush,
    val brandGradient: Brush,
    val tint: Color? = null, // optional wash; null when unused
)
